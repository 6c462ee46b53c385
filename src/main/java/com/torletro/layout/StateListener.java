package com.torletro.layout;

/**
 * The StateListener is an interface which defines the streaming state callbacks.
 */
public interface StateListener {
    /**
     * Occurred when streaming is started.
     */
    public void onStart();

    /**
     * Occurred when streaming progresses.
     * 
     * @param handledSegments the handled segments.
     * @param evenHandledSegnments the segments handled since the last notification.
     * @param handledSize the handled size.
     */
    public void onProgress(int handledSegments, int evenHandledSegnments, double handledSize);
    
    /**
    * Occurred with the final streaming progress.
    * 
    * @param handledBytes the total number of content bytes handled 
    * @param evenHandledBytes the bytes handled since the last notification 
    * @param downloadSpeed content download speed
    * @param ready whether the content is ready
    */
	public void onProgressFinal(int handledBytes, int evenHandledBytes, double downloadSpeed, boolean ready);

    
    /**
     * Occurred when streaming is stopped.
     */
    public void onStop();

    /**
     * Occurred when buffering progresses.
     * 
     * @param bufferedSegments the total number of segments buffered 
     * @param eventHandledNumberSegnments the segments buffered since the last notification 
     * @param bufferedSize the total size buffered 
     */
    public void onBuffer(int bufferedSegments, int eventHandledNumberSegnments, double bufferedSize);
    
    /**
    * Occurred with the final buffering progress.
    * 
    * @param handledBytes the total number of content bytes buffered 
    * @param eventHandledBytes the bytes buffered since the last notification 
    * @param downloadSpeed content download speed
    * @param ready whether the content is ready
    */
	public void onBufferFinal(int handledBytes, int eventHandledBytes, double downloadSpeed, boolean ready);

    
    /**
     * Occurred when streaming is paused.
     */
    public void onPause();
    
    /**
     * Occurred when streaming is resumed.
     */
    public void onResume();

    /**
     * Occurred when streaming is released.
     */
    public void onRelease();
}
