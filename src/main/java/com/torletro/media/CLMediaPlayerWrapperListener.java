package com.torletro.media;

/**
 * One listener for every wrapper event, for the deprecated CLMediaPlayerWrapper.setMediaPlayerListener.
 */
public interface CLMediaPlayerWrapperListener extends CLMediaPlayerWrapper.OnBufferingUpdateListener,
        CLMediaPlayerWrapper.OnCompletionListener, CLMediaPlayerWrapper.OnErrorListener,
        CLMediaPlayerWrapper.OnInfoListener, CLMediaPlayerWrapper.OnPreparedListener,
        CLMediaPlayerWrapper.OnSeekCompleteListener, CLMediaPlayerWrapper.OnVideoSizeChangedListener,
        CLTimedTextDriver.OnTimedTextListener {
}
