/*
 * Loads a thumbnail-sized image for a key on the thumbnail executor and installs it in the shared
 * cache, unless a holder past STATE_LOCAL is already there. Before the new holder is put in place,
 * the old holder's bitmap is cleared. The controller then reinitialises effects and redraws, and
 * JS is sent resetNeedReload for the key.
 */
package com.torletro.huf4android;

final class LoadThumbTask implements Runnable
{
	final PhotoPlayerView outer;
    final String key;
    final String sizeText;
    final String sourcePath;

    LoadThumbTask(PhotoPlayerView outer, String key, String sizeText, String sourcePath)
    {
        this.outer = outer;
        this.key = key;
        this.sizeText = sizeText;
        this.sourcePath = sourcePath;
    }

    @Override
    public final void run()
    {
    	// An entry already beyond STATE_LOCAL is left untouched, and no callback is sent.
    	boolean isExisted = outer.imageCache.get(key) != null && ((BitmapHolder) outer.imageCache.get(key)).loadState > BitmapHolder.STATE_LOCAL;        
        if (!isExisted)
        {
            int thumbMaxSize = 0;
            try
            {
            	// Size text that is not numeric gives 0 as the holder's size argument.
            	thumbMaxSize = Integer.parseInt(sizeText);
            }

            catch (NumberFormatException e)
            {
            }
            final BitmapHolder holder = new BitmapHolder(sourcePath, outer.displayWidth, outer.displayHeight, thumbMaxSize);
            holder.load(outer.hufHost, false);
            if (outer.imageCache.get(key) != null) {
                ((BitmapHolder) outer.imageCache.get(key)).clearBitmap();
                outer.imageCache.remove(key);
            }
            outer.imageCache.put(key, holder);
            if (outer.photoPlayerController != null)
            {
                outer.photoPlayerController.reinitImageEffect();
                outer.photoPlayerController.startDrawPhotoCanvas(true);
            }
        	final String[] param = new String[1];
            param[0] = key;
            outer.hufHost.CallJSFunction("huf.pal.PhotoPlayer.resetNeedReload", param);
        }
    }
}
