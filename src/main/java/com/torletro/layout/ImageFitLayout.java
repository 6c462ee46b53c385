/*
 * Works out how an image identified by imageId is scaled, rotated, faded and shifted inside the
 * controller's display, with each property held as an AnimatedValue. Image size and readiness come
 * from the PhotoPlayerView that the controller holds weakly, so every query tolerates the view
 * being gone. computeScale derives one scale that fits the image upright and one for a
 * quarter-turned image by swapping its sides, and currentScale picks between them from the
 * rotation target. refresh recomputes the scales when the display or image changes and can snap
 * the zoom to the matching scale.
 */
package com.torletro.layout;

import com.torletro.huf4android.PhotoPlayerView;

final class ImageFitLayout {

    final PhotoPlayerController  owner;

    AnimatedValue   fadeValue;
    
    AnimatedValue   zoomValue;
    
    AnimatedValue   rotation;
    
    AnimatedValue   shiftX;
    
    AnimatedValue   shiftY;
    
    float           fitScale;
    
    float           fillScale;
    
    int             imageId;     

    ImageFitLayout(PhotoPlayerController owner, int iImgId) {
        super();
        
        this.owner = owner;
        
        fadeValue  = new AnimatedValue(owner, 0.f);
        zoomValue  = new AnimatedValue(owner, 1.f);
        rotation   = new AnimatedValue(owner, 0.f);
        shiftX     = new AnimatedValue(owner, 0.f);
        shiftY     = new AnimatedValue(owner, 0.f);

        fitScale   = 1.f;
        fillScale  = 1.f;
        imageId    = iImgId;
        
        // Without a ready image the zoom stays at 1 until a later refresh(true) sets it.
        if (isImageReady()) {
            computeScale();
            zoomValue.setValue(currentScale());
        }
    }

    final boolean isAnimating() {
        return fadeValue.running | zoomValue.running | rotation.running | shiftX.running | shiftY.running;
    }

    final void refresh(boolean bResetScale) {
        // Compute the fitScale and fillScale parameters
        computeScale();

        if (isImageReady() && bResetScale)
            zoomValue.setValue(currentScale());
    }

    final int getImageWidth() {
        PhotoPlayerView iv = (PhotoPlayerView)owner.canvasRef.imageRef.get();
        // -1 signals that the view has been collected.
        return (iv == null) ? -1 : iv.getImageWidth(String.valueOf(imageId));
    }

    final int getImageHeight() {
        PhotoPlayerView iv = (PhotoPlayerView)owner.canvasRef.imageRef.get();
        return (iv == null) ? -1 : iv.getImageHeight(String.valueOf(imageId));
    }

    final boolean isImageReady() {
        PhotoPlayerView iv = (PhotoPlayerView)owner.canvasRef.imageRef.get();
        return (iv == null) ? false : iv.isImageComplete(String.valueOf(imageId));
    }
    
    private void computeScale() {
        float w = (float)getImageWidth();
        float h = (float)getImageHeight();

        float cw = owner.getDisplayWidth();
        float ch = owner.getDisplayHeight();
        
        // Zero sizes keep the previous scales and avoid dividing by zero.
        if (w != 0.f && h != 0.f) {
            this.fitScale = Math.min(cw / w, ch / h);
            // Uses the image's sides swapped; e.g. a 400x300 image in an 800x600 display gives
            // fitScale min(2, 2) = 2 and fillScale min(2.67, 1.5) = 1.5.
            this.fillScale = Math.min(cw / h, ch / w);
        }
    }
    
    final float currentScale() {
        // A whole-number rotation target selects fitScale, and any fractional target selects the
        // swapped-side fillScale.
        return ((rotation.targetValue % 1.0f) == 0.f) ? fitScale : fillScale;
    }
    
    final ImageOffset computeOffset() {
        // Uses the zoom target, not the animated value, so the offset reflects where the zoom is
        // heading.
        float iw = getImageWidth() * zoomValue.targetValue;
        float cw = owner.getDisplayWidth();

        if ((rotation.targetValue % 1.f) != 0.f)
            cw = owner.getDisplayHeight();
        
        if (iw <= cw)
            return new ImageOffset(owner, 0, 0);
        else
            return new ImageOffset(owner, (cw-iw)/2, (iw-cw)/2);
    }
    
}
