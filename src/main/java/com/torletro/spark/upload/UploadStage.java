/*
 * Orders the upload stages; next() returns the following stage, or null after FINAL.
 */
package com.torletro.spark.upload;

/**
 * The enumeration of upload stages.
 */
enum UploadStage {
    INIT, THUMB, MAIN, FINAL;
    final UploadStage next() {
        UploadStage[] stages = values();
        int next = this.ordinal() + 1;
        return next >= stages.length ? null : stages[next];
    }
}
