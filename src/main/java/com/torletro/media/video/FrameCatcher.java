/*
 * Declares a single hook that returns a captured frame as a Bitmap.
 */
package com.torletro.media.video;

import android.graphics.Bitmap;

interface FrameCatcher {
    Bitmap captureFrame();
}
