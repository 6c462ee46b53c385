package com.torletro.ads;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AlbumArtHelper {
	private static final String tag = AlbumArtHelper.class.getSimpleName();
	
	private static final String audioContentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString();
	private static final Uri albumArtBaseUri = Uri.parse("content://media/external/audio/albumart");
	private static final String genresContentUri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI.toString();
	
	/**
	 * This method will take the media ID and album ID to return the local URI of the associated
	 * album art. At least one of the IDs must be non-negative; the album ID is used when it is non-negative.
	 * 
	 * @param contentResolver Android ContentResolver
	 * @param mediaId mediaId
	 * @param albumId albumId
	 * @return album art local URI, or null if it cannot be opened
	 */
	public static Uri getAlbumArtUri(ContentResolver contentResolver, long mediaId, long albumId) {
		Uri albumArtUri = null;
		// With both IDs negative, only an error is logged and null is returned.
		if (albumId < 0 && mediaId < 0) {
			LogHelper.logMessage("e", tag, "Illegal Argument: mediaId=" + mediaId + " albumId=" + albumId);
		}
		else {
	        ParcelFileDescriptor pfd = null;
	        
	        try {
	        	// A negative album ID falls back to the per-track art path, e.g. mediaId 42 gives
	        	// ".../audio/media/42/albumart".
	        	if (albumId < 0) {
		            Uri uri = Uri.parse(audioContentUri + "/" + mediaId + "/albumart");
		            // Opening the descriptor only proves the art exists; it is always closed in
		            // finally, and only the URI is returned.
		            pfd = contentResolver.openFileDescriptor(uri, "r");
		            if (pfd != null)
		                albumArtUri = uri;
	        	}
	        	else {
	        		Uri uri = ContentUris.withAppendedId(albumArtBaseUri, albumId);
            		pfd = contentResolver.openFileDescriptor(uri, "r");
            		if (pfd != null)
		                albumArtUri = uri;
	        	}
	        } catch (FileNotFoundException ex) {
	            albumArtUri = null;
	        } finally {
	            try {
	                if (pfd != null)
	                    pfd.close();
	            } catch (IOException ex) {
	            }
	        }
		}
        
        return albumArtUri;
	}
	
}
