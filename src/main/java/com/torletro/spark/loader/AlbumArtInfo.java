/*
 * Immutable pair of an album-art URI and an orientation string, both stored as passed in.
 */
package com.torletro.spark.loader;

final class AlbumArtInfo {
    final String albumArtUri;
    final String orientation;
    AlbumArtInfo (final String albumArtUri, final String orientation) {
        this.albumArtUri = albumArtUri; 
        this.orientation = orientation;
    } 
}
