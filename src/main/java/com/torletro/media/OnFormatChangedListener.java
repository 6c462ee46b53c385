package com.torletro.media;

import android.media.MediaFormat;

/** Told when a decoder's output format changes. */
public interface OnFormatChangedListener {
    void onFormatChanged(MediaFormat format);
}
