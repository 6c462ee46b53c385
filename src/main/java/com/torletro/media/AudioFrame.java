/*
 * Pairs a PCM chunk with its own copy of the codec buffer metadata, so later reuse of the caller's
 * BufferInfo cannot change it.
 */
package com.torletro.media;

import android.media.MediaCodec.BufferInfo;

class AudioFrame {

	public final BufferInfo info;
	public final byte[] chunk;
	
	AudioFrame(BufferInfo info, byte[] chunk) {
		this.info = new BufferInfo();
		this.info.set(info.offset, info.size, info.presentationTimeUs, info.flags);
		
		this.chunk = chunk;
	};
	
}
