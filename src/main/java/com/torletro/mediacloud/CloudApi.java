/*
 * Declares the asynchronous operations of a media cloud service: init, authorization, change
 * polling, folder creation, multipart upload, metadata, download and delete. Each method returns a
 * raw Future, so callers must cast the value get() yields to the type the implementation produces.
 */
package com.torletro.mediacloud;

import com.torletro.mediacloud.model.MediaTags;
import com.torletro.mediacloud.model.MediaType;

import java.util.concurrent.Future;

public interface CloudApi {
    Future startInit();

    Future heartBeat(int revision);

    Future getChanges(int revisionFrom, int revisionTo, int pageIndex);

    Future authorize(String token);

    Future completeUpload(String uploadUrl, int totalPartAmount);

    Future createFolder(String path, long clientModified);

    Future requestUpload(String path, long clientModified, MediaType mediaType, MediaTags tags, int totalPartAmount, long size);

    Future getMetadata(final String[] paths);

    Future signOut();

    Future listUploadedParts(String uploadUrl);

    Future abortUpload(String uploadUrl);

    Future getDownloadRequest(String path);

    Future delete(String path);
}
