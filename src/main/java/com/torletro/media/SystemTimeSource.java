package com.torletro.media;

import com.torletro.media.utility.CLUtility;

/**
 * A clock that runs on the monotonic system time from the last seekTo.
 */
final class SystemTimeSource implements TimeSource {
    private long mStartTimeUs;
    private long mStartRealTimeUs = CLUtility.monotonicTimeUS();

    @Override
    public synchronized long getCurrentPosition() {
        return mStartTimeUs + (CLUtility.monotonicTimeUS() - mStartRealTimeUs);
    }

    @Override
    public synchronized void seekTo(long timeUs) {
        mStartTimeUs = timeUs;
        mStartRealTimeUs = CLUtility.monotonicTimeUS();
    }
}
