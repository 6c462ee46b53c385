package com.torletro.media;

/** Which decoder a demuxed sample goes to. */
enum StreamingTrackType {
	/**
	 * Declaration order fixes the ordinals: Audio is 0 and Video is 1.
	 */
	Audio,
	Video
}
