/*
 * Holds one seek request shared by the master, audio and video threads: the requested time in
 * microseconds, the video frame time it was adjusted to, and one completion flag per stream. Each
 * mark method returns whether both streams are now done, so the stream that finishes last posts
 * SEEK_DONE.
 */
package com.torletro.media;

class StreamingSeekCommand {
	private final long mRequestedTimeUs;
	private boolean mAudioDone;
	private boolean mVideoDone;
	private long mAdjustedTimeUs = -1;
	/**
	 * Retries used by the video thread when the first frame after a seek lies far from the target.
	 */
	int mSeekWorkaroundAttempts;

	StreamingSeekCommand(long requestedTimeInUs) {
		mRequestedTimeUs = requestedTimeInUs;
	}

	long getRequestedTimeUs() {
		return mRequestedTimeUs;
	}

	/**
	 * Returns the requested time until video sets an adjusted time. An adjusted time of 0 counts
	 * as set; only the initial -1 does not.
	 */
	synchronized long getTimeUs() {
		return mAdjustedTimeUs >= 0 ? mAdjustedTimeUs : getRequestedTimeUs();
	}

	synchronized void setAdjustedTimeUs(long adjustedTimeUs) {
		mAdjustedTimeUs = adjustedTimeUs;
	}

	synchronized boolean markAudioDone() {
		mAudioDone = true;
		return isDone();
	}

	synchronized boolean markVideoDone() {
		mVideoDone = true;
		return isDone();
	}

	synchronized boolean isAudioDone() {
		return mAudioDone;
	}

	synchronized boolean isVideoDone() {
		return mVideoDone;
	}

	synchronized boolean isDone() {
		return mAudioDone && mVideoDone;
	}
}
