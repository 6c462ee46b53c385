/*
 * Collects the objects found by a browse or search, along with paging and callback details, and
 * renders them as one JSON response. Objects are written in insertion order. The JSON text is
 * built while holding a single lock that all instances share.
 */
package com.torletro.spark.didl;

import java.util.ArrayList;
import java.util.Date;

import com.torletro.ads.MediaUriUtil;

public class BrowseResult {

    private static final String TAG = BrowseResult.class.getSimpleName();
    /**
     * Shared by every instance and passed to the builder helper only while lock is held.
     */
    private static StringBuilder buffer = null;
    private static Object lock = new Object();

    public String ticket;
    public String errorCode;
    public int remainingCount = 0;
    public String callerId = "0";
    public boolean thumbnailUpdate = false;

    private int totalMatches;
    private ArrayList<DidlObject> results = new ArrayList<DidlObject>();


    public final void addResult(DidlObject object) {
        this.results.add(object);
    }
    public final int size() {
        return this.results.size();
    }
    public final DidlObject getResult(int i) {
        return results.get(i);
    }

    public final int getTotalMatches() {
        return this.totalMatches;
    }
    public final void setTotalMatches(int totalMatches) {
        this.totalMatches = totalMatches;
    }

    public final void prefixIds(String prefix) {
        for (DidlObject item : results) {
            // Example: prefix "music", id "12" and empty parent give id "music_12" and parent
            // "music"; parent "3" gives "music_3".
            item.setId(prefix + "_" + item.getId());
            String parentId = item.getParentId();
            item.setParentId((prefix + ((parentId == null || parentId.length() == 0) ? "" : ("_" + item.getParentId()))));
        }
    }

    private String buildJson(String errorCode) {
        //prepare
        int size = this.results.size();
        // A rough capacity guess of 2048 characters per object, e.g. three results start with
        // 6144.
        int initialLength = size * 2048;

        synchronized (lock) {
            //prepare
            StringBuilder sb = MediaUriUtil.obtainBuilder(buffer, initialLength);

            //build
            sb.append("{\"errCode\":");
            // An error code already set on the result takes precedence over the argument.
            MediaUriUtil.appendJsString(this.errorCode != null ? this.errorCode : errorCode, sb);
            sb.append(",");
            sb.append("\"result\":[");
            for (int i = 0; i < size; i++) {
                if (i > 0) {
                    sb.append(",");
                }
                this.getResult(i).write(sb);
            }
            sb.append("],");
            // Counts, ticket and timestamp are written as quoted strings; only bThumbnailUpdate is
            // a bare JSON boolean.
            sb.append("\"numberReturned\":\"").append(size).append("\",")
                    .append("\"totalMatches\":\"").append(this.totalMatches).append("\",")
                    .append("\"updateId\":\"").append(0).append("\",")
                    .append("\"ticket\":\"").append(this.ticket).append("\",")
                    .append("\"remainingCallbackCount\":\"").append(this.remainingCount).append("\",")
                    .append("\"timestamp\":\"").append((new Date()).getTime()).append("\",")
                    .append("\"callerId\":\"").append(callerId).append("\",")
                    .append("\"bThumbnailUpdate\":").append(thumbnailUpdate);

            //return
            sb.append("}");
            return sb.toString();
        }

    }


    public final String toJson(String errorCode) {
        try {
            return buildJson(errorCode);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception during building records the error on this result and returns a fixed
            // response with an empty result list.
            this.errorCode = "INTERNAL_ERROR";
            return "{errCode: \"INTERNAL_ERROR\", result:[]}";
        }
    }
    @Override
    public String toString() {
        // Uses "DEBUG" as the error code unless one is already set.
        return toJson("DEBUG");
    }
}
