package com.torletro.spark.upload;

/**
 * The upload queue: files the user picked, or camera files found by auto-upload.
 */
public enum UploadMode {
    MANUAL, AUTO
}
