package com.torletro.media;

/** Which decoder a demuxed sample goes to. */
enum MediaSession2$TrackType {
	Audio,
	Video
}
