/*
 * Narrows a directory listing to directories whose names do not begin with a dot; null entries and
 * plain files are rejected.
 */
package com.torletro.spark.upload;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts non-hidden directories.
 */
final class DirectoryFilter implements FileFilter {
    final AutoUploadWatcher manager;
    DirectoryFilter(AutoUploadWatcher manager) {
        this.manager = manager;
    }
    @Override public final boolean accept(File file) {
        return file != null
                && file.isDirectory()
                && !file.getName().startsWith(".");
    }
}
