/*
 * Carries an x/y offset pair, as produced by ImageFitLayout.computeOffset, together with the
 * owning controller.
 */
package com.torletro.layout;

final class ImageOffset {

    final PhotoPlayerController  owner;
    
    float   offsetX;
    
    float   offsetY;
    
    ImageOffset(PhotoPlayerController owner, float x, float y) {
        super();
        
        this.owner = owner;
        
        this.offsetX = 0;
        this.offsetY = 0;

        this.offsetY = y;
        this.offsetX = x;
    }

}
