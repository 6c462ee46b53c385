/*
 * Plays decoded 16-bit PCM through a streaming AudioTrack and also acts as the playback clock.
 * InitAudioOutput builds the track from a MediaFormat; render copies each decoded buffer into an
 * AudioFrameHolder and queues one task on a single worker thread, where doRenderAudioFrame writes
 * the chunk and updates the timing counters. getCurrentPosition combines the media time of the
 * last written chunk, the estimated latency of unplayed frames and the real time elapsed since
 * that write. seekTo pauses and flushes, finishSeeking restarts playback, and the object's monitor
 * guards the shared counters.
 */
package com.torletro.media;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.torletro.media.utility.CLUtility;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
final class AudioRenderer implements AudioTrack.OnPlaybackPositionUpdateListener, TimeSource {

	private static final String TAG = "AudioRenderer";

	private static final boolean DEBUG = false;
	
	/**
	 * Starting size only; InitAudioOutput resizes the holder to twice the track's minimum buffer.
	 */
	private static final int DEFAULT_CAPACITY = 8 * 1024;  // 8k capacity.

	private AudioTrack mAudioTrack = null;
	
	//----------------------------------------------//

	private final int mEncodeFormat = AudioFormat.ENCODING_PCM_16BIT;
	
	/**
	 * Bytes per PCM frame (channels times bytes per sample), used to turn written bytes into
	 * frames.
	 */
	private int mFrameSize = 0;
	
	private int mSampleRate = 0;
	
	private long mNumBufferedFramesSinceLastFlush = 0;

	private long mLastBufferedTimeUs = -1;		// The latest time write to AudioTrack.
	
	/**
	 * Advanced by a fixed step on each periodic notification rather than read back from the track.
	 */
	private long mNumPlayedFramesSinceLastFlush = 0;
	
	/**
	 * Divisor for the notification period: sampleRate / 50 frames, e.g. 44100 / 50 = 882 frames,
	 * or 20 ms.
	 */
	private final int mPositionUpdateDuration = 50;
	
	// Compensation
	private long mLatencyUs = 0;
	
	/**
	 * Clock time captured by pause; while it is set, getRealTimeOffset stops advancing. -1 means
	 * not paused.
	 */
	private long mPinnedTimeUs = -1;

    // For seeking
	
    private long mPositionTimeMediaUs = -1;
    
    private long mPositionTimeRealUs = -1;

    private boolean mSeeking = false;

    /**
     * Target of a pending seek, -1 when none; the first counted write after seeking clears it.
     */
    private long mSeekTimeUs = -1;

    private long mStartSeekingTime;

	private final int mStreamType;
	
	/**
	 * One thread, so queued chunks are written in the order render received them.
	 */
	private final ScheduledExecutorService mExService;
	
	private final Runnable mRenderAudioFrameRunnable;
	
	/**
	 * Reused by poll for every frame and touched only on the worker thread.
	 */
	private final MediaCodec.BufferInfo mBufferInfo;
	
	private AudioFrameHolder mAudioFrameHolder;
	
	
	AudioRenderer(int streamType) {
		mExService = Executors.newScheduledThreadPool(1);
		mRenderAudioFrameRunnable = new Runnable() {
			@Override
			public void run() {
				doRenderAudioFrame();
			}
		};
		mBufferInfo = new MediaCodec.BufferInfo();
		mAudioFrameHolder = new AudioFrameHolder(DEFAULT_CAPACITY);
		
		mStreamType = streamType;
	}
	
	/**
	 * Releases the track and clears format and seek state, then clears the counters through flush.
	 */
	private synchronized void reset() {
		if (mAudioTrack != null) {
			mAudioTrack.stop();
			mAudioTrack.release();
			mAudioTrack = null;
		}
		
		mFrameSize = 0;
		mSampleRate = 0;
		mSeeking = false;
		mSeekTimeUs = -1;
		
		flush();
	}
	
	private synchronized void flush() {
		if (mAudioTrack != null) {
			mAudioTrack.stop();
			mAudioTrack.flush();  // Discard any PCM data waiting in the shipper.
			mAudioTrack.setPlaybackPositionUpdateListener(this);
			// The listener and notification period are registered again on the flushed track.
			mAudioTrack.setPositionNotificationPeriod(mSampleRate / mPositionUpdateDuration);
		}

		mAudioFrameHolder.clear();

		mNumBufferedFramesSinceLastFlush = 0;
		mLastBufferedTimeUs = -1;
		mNumPlayedFramesSinceLastFlush = 0;
		mLatencyUs = 0;
		mPinnedTimeUs = -1;
		mPositionTimeMediaUs = -1;
		mPositionTimeRealUs = -1;
	}
	
	@Override
	public final void onMarkerReached(AudioTrack track) { }

	@Override
	public final void onPeriodicNotification(AudioTrack track) {
		synchronized (this) {
			mNumPlayedFramesSinceLastFlush += (mSampleRate / mPositionUpdateDuration);
		}
	}
	
	/**
	 * Needs a successful InitAudioOutput first, since the track is used without a null check;
	 * clearing mLastBufferedTimeUs makes the clock wait for the next write.
	 */
	public final synchronized void start() {
		Log.d(TAG, "start in");
		mAudioTrack.play();
		mPinnedTimeUs = -1;
		mLastBufferedTimeUs = -1;
		
		Log.d(TAG, "start out");
	}
	
	public final synchronized void pause() {
		Log.d(TAG, "stop in");
		if (mAudioTrack != null) {
			mAudioTrack.pause();
		}
		mPinnedTimeUs = CLUtility.monotonicTimeUS();
		Log.d(TAG, "stop out");
	}
	
	public final synchronized void release() {
		Log.d(TAG, "release in");
		reset();
		mExService.shutdown();
		Log.d(TAG, "release out");
	}
	
	private long getRealTimeOffset() {
		long offset = 0;
		
		if (mLastBufferedTimeUs >= 0) {
			// E.g. last write at 10,000,000 us and now 10,030,000 us gives an offset of 30,000 us.
			long now = (mPinnedTimeUs >= 0) ? mPinnedTimeUs : CLUtility.monotonicTimeUS();
			offset = now - mLastBufferedTimeUs;
		} else if (mSeekTimeUs >= 0) {
			long now = CLUtility.monotonicTimeUS();
			offset = now - mStartSeekingTime;
		}
		
		return offset;
	}

	public final synchronized long getMediaTimeUs() {
		long time = 0;
		
		// Prefers the media time of the last written chunk, then the seek target, else 0.
		if (mPositionTimeMediaUs >= 0 && mPositionTimeRealUs >= 0) {
			time = mPositionTimeMediaUs;
		} else if (mSeekTimeUs >= 0) {
			time = mSeekTimeUs;
		}
		
		return time;
	}
	
    /**
     * Lets writes update the clock again; start throws if there is no track.
     */
    public final synchronized void finishSeeking() {
        mSeeking = false;
        start();
    }
    
	@Override
    public final synchronized void seekTo(long timeUs) {
		// Repeating a seek to the same target while still seeking is ignored, so the track is not
		// flushed again.
		if (!mSeeking || (mSeekTimeUs != timeUs)) {
			pause();
			flush();
	        mSeeking = true;
	        mSeekTimeUs = timeUs;
	        mStartSeekingTime = CLUtility.monotonicTimeUS();
		}
    }

    /**
     * Return CurrentPosition in unit of microseconds.
     */
	@Override
	public final synchronized long getCurrentPosition() {
	    long mediaTimeUs = getMediaTimeUs();
	    long realTimeOffset = getRealTimeOffset();
		// E.g. media 5,000,000 us, latency 200,000 us and offset 30,000 us give 4,830,000 us.
		return mediaTimeUs - mLatencyUs + realTimeOffset;
	}
	
	public final synchronized MediaFormat InitAudioOutput(MediaFormat output, boolean bStartPlayer) {
		reset();
		
		// E.g. stereo at 2 bytes per sample gives 4 bytes per frame.
		mFrameSize = output.getInteger(MediaFormat.KEY_CHANNEL_COUNT) * CLUtility.AudioBytesPerSample(mEncodeFormat);
		Log.d(TAG, "mFrameSize: " + mFrameSize);
		int outputConfig = CLUtility.AudioChannelOutFromCount(output.getInteger(MediaFormat.KEY_CHANNEL_COUNT));

		// Override outputConfig if a channel mask is specified in the output format.
		if (output.containsKey(MediaFormat.KEY_CHANNEL_MASK)) {
			outputConfig = output.getInteger(MediaFormat.KEY_CHANNEL_MASK);
			Log.d(TAG, String.format("Has channel mask: 0x%x", outputConfig));
		}

		mSampleRate = output.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		int minBufSize = AudioTrack.getMinBufferSize(mSampleRate, outputConfig, mEncodeFormat);
		
		Log.d(TAG, String.format("Format change! AudioTrack bufSize: %d, outputConfig: 0x%x, sampleRarte: %d channelCount: %d",
				minBufSize, outputConfig, mSampleRate, output.getInteger(MediaFormat.KEY_CHANNEL_COUNT)));

		mAudioTrack = new AudioTrack(mStreamType, mSampleRate, outputConfig,
				mEncodeFormat, minBufSize, AudioTrack.MODE_STREAM);
		
		if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
			mAudioTrack.release();
			mAudioTrack = null;
			// A null return tells the caller the track could not be created.
			output = null;
		} else {
			mAudioTrack.setPlaybackPositionUpdateListener(this);
			mAudioTrack.setPositionNotificationPeriod(mSampleRate / mPositionUpdateDuration);
			
			// Make mAudioFrameHolder's capacity as twice as AudioTrack's buffer.
			mAudioFrameHolder.changeCapapcity(minBufSize * 2);
			
			// If the player not in the playing state, the written (input) frame will never save.
			if (bStartPlayer)
				mAudioTrack.play();
		}
		
		return output;
	}
	
	public final void render(final MediaCodec.BufferInfo bufferInfo, final ByteBuffer buffer) {
		int position = buffer.position();
		// Copies the data because the ByteBuffer belongs to the codec; the position is restored so
		// the caller's view of it is unchanged.
		byte byteChunk[] = new byte[bufferInfo.size];
		buffer.get(byteChunk);
		((Buffer) buffer).position(position); // Reset position.
		mAudioFrameHolder.add(bufferInfo, byteChunk);
		// Each render queues exactly one poll, so chunks are written one by one, in order, on the
		// single worker. A render that comes after release() is dropped.
		synchronized (this) {
			// Holding the monitor keeps release() from shutting the executor between the check and
			// the submit.
			if (!mExService.isShutdown())
				mExService.submit(mRenderAudioFrameRunnable);
		}
	}

	final void doRenderAudioFrame() {
		byte[] chunk = mAudioFrameHolder.poll(mBufferInfo);
		
		if (chunk != null && mBufferInfo.size > 0) {
			// The chunk is already taken from the holder, so on a track that is not playing it is
			// dropped.
			if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
				Log.d(TAG, "[render] AudioTrack not in PLAYSTATE_PLAYING");
				return;
			} else {				
				final int size = chunk.length;
		
				// Blocking write, and it's MODE_STREAM, so the given PCM data is
				// directly copy to AudioTrack's internal buffer.
				final int written = mAudioTrack.write(chunk, 0, size);
				if (written < 0) {
					// If it's error, just clear our buffer and then wait for
					// another loop
					mAudioTrack.flush();
					Log.d(TAG, "[render] write error: " + written);
				}
				
				synchronized (this) {
					// While seeking, data is written but not counted, so the clock keeps reporting
					// the seek target.
					if (!mSeeking) {
						// Since it's MODE_STREAM, and it's blocking call,
						// we assume that "written" fully
						mNumBufferedFramesSinceLastFlush += size / mFrameSize;
						mLastBufferedTimeUs = CLUtility.monotonicTimeUS();
						
						mPositionTimeMediaUs = mBufferInfo.presentationTimeUs;
						mPositionTimeRealUs = (mNumBufferedFramesSinceLastFlush + size / mFrameSize) * 1000000L / mSampleRate;
						
						// Unplayed frames as time, e.g. 4,410 frames queued at 44,100 Hz give
						// 100,000 us.
						mLatencyUs = ((mNumBufferedFramesSinceLastFlush - mNumPlayedFramesSinceLastFlush) * 1000000L) / mSampleRate;
						
						mSeekTimeUs = -1;
					}
				}
			}
		}
	}
	
	private void dump() {
		Log.v(TAG, "[render] mNumBufferedFrames: " + mNumBufferedFramesSinceLastFlush);
		Log.v(TAG, "[render] mLastBufferedTimeUs: " + mLastBufferedTimeUs);
		Log.v(TAG, "[render] mNumPlayedFrames: " + mNumPlayedFramesSinceLastFlush);
		Log.v(TAG, "[render] mLatencyUS: " + mLatencyUs);
		Log.v(TAG, "[render] mPositionTimeMediaUs: " + mPositionTimeMediaUs);
		Log.v(TAG, "[render] mPositionTimeRealUs: " + mPositionTimeRealUs);
	}

    public final void setRate(int ratePercent) {
        if (mAudioTrack == null) throw new IllegalStateException();
        if (ratePercent == 0) throw new IllegalArgumentException();
        
        int sampleRate = mAudioTrack.getSampleRate();
        // ratePercent is scaled by 1000, so 1000 keeps the rate; e.g. 44,100 Hz at 1500 gives
        // 66,150 Hz.
        int newRate = (int) ((float) sampleRate * ratePercent / 1000.f);

        // The new rate must be positive and at most twice the device's native output rate for this
        // stream type.
        if (newRate <= 0 || newRate > AudioTrack.getNativeOutputSampleRate(mStreamType) * 2) {
            throw new IllegalArgumentException();
        }
        mAudioTrack.setPlaybackRate(newRate);
        Log.d(TAG, "setRate() sampleRate: " + sampleRate + ", newRate: " + newRate);
    }

    public final int getRate() {
        if (mAudioTrack == null) throw new IllegalStateException();
        
        int sampleRate = mAudioTrack.getSampleRate();
        int playbackRate = mAudioTrack.getPlaybackRate();
        
        // Inverse of setRate on the same 1000 scale, e.g. 66,150 over 44,100 gives 1500.
        int ratePercent = (playbackRate * 1000) / sampleRate;
        Log.d(TAG, "getRate() sampleRate: " + sampleRate + ", playbackRate: " + playbackRate);
        return ratePercent;
    }

    public final int[] getRateChangeCaps() {
        if (mAudioTrack == null) throw new IllegalStateException();
        
        int caps[] = new int[2];
        // Fixed bounds on the 1000 scale: 100 to 2000, that is 0.1x to 2x.
        caps[0] = 100;
        caps[1] = 2000;
        return caps;
    }
}
