/*
 * Holds what one upload stage needs: file, cloud key, modification time, metadata, media type and
 * part count, filled during INIT.
 */
package com.torletro.spark.upload;

import com.torletro.mediacloud.model.MediaTags;
import com.torletro.mediacloud.model.MediaType;

import java.io.File;

/**
 * structure about stage data
 */
final class StageData {
    File file;
    String key;
    long lastModified;
    MediaTags info;
    MediaType mediaType;
    int partCount;
    StageData() {}
}
