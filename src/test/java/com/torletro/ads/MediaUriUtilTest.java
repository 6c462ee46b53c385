package com.torletro.ads;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.torletro.wonton.VideoPositionPreferences;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaUriUtilTest {

    @Test
    public void jsStringIsQuotedAndEscaped() throws Exception {
        String value = "say \"hi\"\\\n\t\u0001\u2028end";
        StringBuilder sb = MediaUriUtil.obtainBuilder(null, 8);
        sb.append('[');
        MediaUriUtil.appendJsString(value, sb);
        sb.append(',');
        MediaUriUtil.appendJsString(null, sb);
        sb.append(']');
        JSONArray parsed = new JSONArray(sb.toString());
        assertEquals(value, parsed.getString(0));
        assertEquals(true, parsed.isNull(1));
    }

    @Test
    public void resumePointSavedUnderFileSizeIsReadBack() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        File video = File.createTempFile("clip", ".mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[1234]);
        }
        String uri = "file://" + video.getPath();
        VideoPositionPreferences prefs = VideoPositionPreferences.getInstance(activity);
        prefs.saveResumeAudioTrackIndex(uri, MediaUriUtil.getFileSize(uri), 2);
        assertEquals(1234, MediaUriUtil.getFileSize(video.getPath()));
        assertEquals(2, prefs.getResumeAudioTrackIndex(uri, MediaUriUtil.getFileSize(uri)));
    }
}
