/*
 * Wraps Android MediaStore queries for images, audio and video on external storage: listing media,
 * looking up single items by ID, deriving DLNA protocolInfo strings, building JPEG thumbnails and
 * opening content streams. List queries share static selection filters set through the static
 * setters, so one setting applies to every instance. ID lookups parse the ID string as a number
 * and use a per-type projection when none is given. getProtocolInfo maps a row's MIME type and
 * file extension to a four-field protocolInfo string, which getMimeType and getDlnaFeatures split
 * to pick one field. The Activity supplies the ContentResolver for all queries and streams.
 */
package com.torletro.dms.access;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.torletro.dms.spark.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class MediaStoreHelper {

	private static final String LOG_TAG = MediaStoreHelper.class.getSimpleName();

	/**
	 * Static and shared by all instances; null means no filter, so list queries return every row
	 * of that media type.
	 */
	private static String videoSelection = null;
	private static String audioSelection = null;
	private static String imageSelection = null;

	/**
	 * Minimal columns for single-item lookups; it contains MIME_TYPE and DATA, the two columns
	 * getProtocolInfo reads.
	 */
	public static final String[] BASIC_PROJECTION = {
		MediaStore.MediaColumns._ID,
		MediaStore.MediaColumns.DATA,
		MediaStore.MediaColumns.MIME_TYPE,
		MediaStore.MediaColumns.TITLE,
	};

	/**
	 * Default column set for image list queries, and for image ID lookups given a null projection.
	 */
	public static final String[] IMAGE_PROJECTION = {
		MediaStore.Images.ImageColumns._ID,
		MediaStore.Images.ImageColumns.DATA,
		MediaStore.Images.ImageColumns.MIME_TYPE,
		MediaStore.Images.ImageColumns.TITLE,
		MediaStore.Images.ImageColumns.DATE_ADDED,
		MediaStore.Images.ImageColumns.SIZE,
		MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
		MediaStore.Images.ImageColumns.DESCRIPTION,
		MediaStore.Images.ImageColumns.MINI_THUMB_MAGIC,
	};

	public static final String[] AUDIO_PROJECTION = {
		MediaStore.Audio.AudioColumns._ID,
		MediaStore.Audio.AudioColumns.DATA,
		MediaStore.Audio.AudioColumns.MIME_TYPE,
		MediaStore.Audio.AudioColumns.TITLE,
		MediaStore.Audio.AudioColumns.DATE_ADDED,
		MediaStore.Audio.AudioColumns.SIZE,
		MediaStore.Audio.AudioColumns.DURATION,
		MediaStore.Audio.AudioColumns.ALBUM,
		MediaStore.Audio.AudioColumns.ARTIST,
		MediaStore.Audio.AudioColumns.ALBUM_ID,
	};

	public static final String[] VIDEO_PROJECTION = {
		MediaStore.Video.VideoColumns._ID,
		MediaStore.Video.VideoColumns.DATA,
		MediaStore.Video.VideoColumns.MIME_TYPE,
		MediaStore.Video.VideoColumns.TITLE,
		MediaStore.Video.VideoColumns.DATE_ADDED,
		MediaStore.Video.VideoColumns.SIZE,
		MediaStore.Video.VideoColumns.DURATION,
		MediaStore.Video.VideoColumns.ALBUM,
		MediaStore.Video.VideoColumns.ARTIST,
		MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
		MediaStore.Video.VideoColumns.DESCRIPTION,
		MediaStore.Video.VideoColumns.LANGUAGE,
		MediaStore.Video.VideoColumns.RESOLUTION,
		MediaStore.Video.VideoColumns.MINI_THUMB_MAGIC,
	};

	/**
	 * Used only for its ContentResolver; it must be non-null before any query, thumbnail or stream
	 * method is called.
	 */
	private Activity activity = null;

	public MediaStoreHelper(Activity activity) {
		this.activity = activity;
	}

	public static void setVideoSelection(String videoSelection) {
		MediaStoreHelper.videoSelection = videoSelection;
	}

	public static void setAudioSelection(String audioSelection) {
		MediaStoreHelper.audioSelection = audioSelection;
	}

	public static void setImageSelection(String imageSelection) {
		MediaStoreHelper.imageSelection = imageSelection;
	}

	/**
	 * Moves the cursor to row index and reads the named column as a string. Returns null for a
	 * null cursor or field, a negative index, a row past the end, or a column absent from the
	 * projection. The cursor is left positioned at index.
	 */
	public static String getColumnString(Cursor cursor, int index, String field) {
		String rtStr = null;

		if (cursor != null && index >= 0 && field != null) {
			if (cursor.moveToPosition(index) == true) {
				int columnId = cursor.getColumnIndex(field);

				if (columnId >= 0) {
					rtStr = cursor.getString(columnId);
				}
			}
		}

		return rtStr;
	}

	// *********************************************************************************************
	// Query method
	// *********************************************************************************************
	public final Cursor queryAudio() {
		return queryMediaObject("Audio", AUDIO_PROJECTION, audioSelection, null);
	}
	/**
	 * A null projection makes queryMediaObject return null without querying.
	 */
	public final Cursor queryAudio(String[] projection, String sortOrder) {
		return queryMediaObject("Audio", projection, audioSelection, sortOrder);
	}

	public final Cursor queryImages() {
		return queryMediaObject("Image", IMAGE_PROJECTION, imageSelection, null);
	}

	public final Cursor queryImages(String[] projection, String sortOrder) {
		return queryMediaObject("Image", projection, imageSelection, sortOrder);
	}

	public final Cursor queryVideos() {
		return queryMediaObject("Video", VIDEO_PROJECTION, videoSelection, null);
	}

	public final Cursor queryVideos(String[] projection, String sortOrder) {
		return queryMediaObject("Video", projection, videoSelection, sortOrder);
	}

	/**
	 * origId must be a decimal int: Integer.parseInt throws NumberFormatException otherwise,
	 * including for values beyond int range such as "3000000000". The returned cursor belongs to
	 * the caller, who must close it.
	 */
	public final Cursor queryImageById(String origId, String[] projection) {
		Uri baseUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.parseInt(origId));
		projection = (projection != null) ? projection : IMAGE_PROJECTION;
		return activity.getContentResolver().query(baseUri, projection, null, null, null);
	}

	public final Cursor queryAudioById(String origId, String[] projection) {
		Uri baseUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Integer.parseInt(origId));
		projection = (projection != null) ? projection : AUDIO_PROJECTION;
		return activity.getContentResolver().query(baseUri, projection, null, null, null);
	}

	public final Cursor queryVideoById(String origId, String[] projection) {
		Uri baseUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Integer.parseInt(origId));
		projection = (projection != null) ? projection : VIDEO_PROJECTION;
		return activity.getContentResolver().query(baseUri, projection, null, null, null);
	}

	/**
	 * objectType is matched case-insensitively, so "video" also works; an unrecognised type or a
	 * null projection gives a null cursor.
	 */
	private Cursor queryMediaObject(String objectType, String[] projection, String selection, String sortOrder) {
		Cursor cursor = null;

		if (projection != null) {
			if (objectType.equalsIgnoreCase("Image")) {
				cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, null, sortOrder);

			} else if (objectType.equalsIgnoreCase("Video")) {
				cursor = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, null, sortOrder);

			} else if (objectType.equalsIgnoreCase("Audio")) {
				cursor = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, sortOrder);

			} else {
				Logger.debug(LOG_TAG, "[queryMediaObject] Query Type is not correct !");
			}
		}

		return cursor;
	}

	// *********************************************************************************************
	// Metadata method
	// *********************************************************************************************
	public static String getProtocolInfo(Cursor cursor, int index) {
		// Both values come from the same row, and each call repositions the cursor to index.
		String mimeType = getColumnString(cursor, index, MediaStore.MediaColumns.MIME_TYPE);
		String objPath = getColumnString(cursor, index, MediaStore.MediaColumns.DATA);
		// The extension is the text after the last dot, lower-cased. For example,
		// "/sdcard/clip.MTS" gives "mts", while "/sdcard/clip." or a path with no dot gives "".
		int objPOS = objPath.lastIndexOf(".");
		String objectEx = (objPOS >= 0 && objPOS + 1 < objPath.length()) ? objPath.substring(objPOS + 1) : "";
		objectEx = objectEx.toLowerCase();
		String rtStr = null;

		// Video
		if (mimeType.equalsIgnoreCase("video/x-divx")) {
			rtStr = "http-get:*:video/x-divx:DLNA.ORG_OP=01";

		} else if (mimeType.equalsIgnoreCase("video/3gpp") || mimeType.equalsIgnoreCase("video/3gpp2")) {
			// 3GPP and 3GPP2 files are advertised under the video/mp4 content format.
			rtStr = "http-get:*:video/mp4:DLNA.ORG_OP=01";

		} else if (mimeType.equalsIgnoreCase("video/x-flv")) {
			rtStr = "http-get:*:video/x-flv:DLNA.ORG_OP=01";

		} else if (mimeType.equalsIgnoreCase("video/mkv") || mimeType.equalsIgnoreCase("video/x-mkv") ||
			mimeType.equalsIgnoreCase("video/x-matroska")) {
			rtStr = "http-get:*:video/x-mkv:DLNA.ORG_OP=01";

		} else if (mimeType.equalsIgnoreCase("video/mpeg") || mimeType.equalsIgnoreCase("video/mpeg2")) {
			rtStr = "http-get:*:video/mpeg:DLNA.ORG_OP=01";

		} else if (mimeType.equalsIgnoreCase("video/x-msvideo") || mimeType.equalsIgnoreCase("video/avi")) {
			rtStr = "http-get:*:video/avi:DLNA.ORG_OP=01;DLNA.ORG_CI=0";

		} else if (mimeType.equalsIgnoreCase("video/x-ms-wmv")) {
			rtStr = "http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVMED_BASE;DLNA.ORG_OP=01";

		} else if (mimeType.equalsIgnoreCase("video/x-ms-asf")) {
			rtStr = "http-get:*:video/x-ms-asf:DLNA.ORG_PN=ASF;DLNA.ORG_OP=01";

		} else if (mimeType.equalsIgnoreCase("video/mp4")) {
			// MP4-typed rows are reclassified by extension: mod, tod, vob, mts, m2ts and ts are
			// advertised as video/mpeg, and any other extension as video/mp4.
			if (objectEx.equalsIgnoreCase("mod")) {
				rtStr = "http-get:*:video/mpeg:DLNA.ORG_OP=01";

			} else if (objectEx.equalsIgnoreCase("tod")) {
				rtStr = "http-get:*:video/mpeg:DLNA.ORG_OP=01";

			} else if (objectEx.equalsIgnoreCase("vob")) {
				rtStr = "http-get:*:video/mpeg:DLNA.ORG_OP=01";

			} else if (objectEx.equalsIgnoreCase("mts")) {
				rtStr = "http-get:*:video/mpeg:DLNA.ORG_OP=01";

			} else if (objectEx.equalsIgnoreCase("m2ts")) {
				rtStr = "http-get:*:video/mpeg:DLNA.ORG_OP=01";

			} else if (objectEx.equalsIgnoreCase("ts")) {
				rtStr = "http-get:*:video/mpeg:DLNA.ORG_OP=01";

			} else {
				rtStr = "http-get:*:video/mp4:DLNA.ORG_OP=01";
			}

			// Image
		} else if (mimeType.equalsIgnoreCase("image/png")) {
			rtStr = "http-get:*:image/png:DLNA.ORG_PN=PNG_LRG";

		} else if (mimeType.equalsIgnoreCase("image/bmp") || mimeType.equalsIgnoreCase("image/x-ms-bmp")) {
			rtStr = "http-get:*:image/bmp:DLNA.ORG_PN=BMP_LRG";

		} else if (mimeType.equalsIgnoreCase("image/jpeg")) {
			rtStr = "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG";

		} else if (mimeType.equalsIgnoreCase("image/gif")) {
			rtStr = "http-get:*:image/gif:*";

			// Audio
		} else if (mimeType.equalsIgnoreCase("audio/mp4")) {
			rtStr = "http-get:*:audio/mp4:DLNA.ORG_PN=AAC_ISO_320;DLNA.ORG_OP=01";

		} else if (mimeType.equalsIgnoreCase("audio/amr")) {
			rtStr = "http-get:*:audio/amr:DLNA.ORG_OP=01";

		} else if (mimeType.equalsIgnoreCase("audio/mpeg")) {
			// An audio/mpeg row whose file ends in ".mpeg" is advertised as video/mpeg; all other
			// audio/mpeg rows are advertised as MP3.
			if (objectEx.equalsIgnoreCase("mpeg"))
				rtStr = "http-get:*:video/mpeg:DLNA.ORG_OP=01";
			else
				rtStr = "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01";

		} else if (mimeType.equalsIgnoreCase("audio/x-ms-wma")) {
			rtStr = "http-get:*:audio/x-ms-wma:DLNA.ORG_PN=WMABASE;DLNA.ORG_OP=01";

		} else if (mimeType.equalsIgnoreCase("audio/x-wav")) {
			rtStr = "http-get:*:audio/x-wav:DLNA.ORG_OP=01";

		} else if (mimeType.equalsIgnoreCase("audio/aac")) {
			rtStr = "http-get:*:audio/aac:DLNA.ORG_OP=01";

		} else if (mimeType.equalsIgnoreCase("audio/x-wav")) {
			rtStr = "http-get:*:audio/x-wav:DLNA.ORG_OP=01";

		} else if (mimeType.equalsIgnoreCase("application/ogg")) {
			// An Ogg container is advertised with the audio/ogg content format.
			rtStr = "http-get:*:audio/ogg:DLNA.ORG_OP=01";

		} else if (mimeType.equalsIgnoreCase("audio/mid") || mimeType.equalsIgnoreCase("audio/midi")) {
			rtStr = "http-get:*:audio/midi:DLNA.ORG_OP=01";

		} else {
			Logger.debug(LOG_TAG, "[getProtocolInfo] Not support (mimetype, ext): (" + mimeType + ", " + objectEx + ")");

			// Unlisted types pass their MIME type through. For example, "video/webm" gives
			// "http-get:*:video/webm:DLNA.ORG_OP=01" and "text/plain" gives
			// "http-get:*:text/plain:*". The test is a substring match, so any MIME type
			// containing "video" or "audio" gets the OP field.
			if (mimeType.indexOf("video") >= 0 || mimeType.indexOf("audio") >= 0) {
				rtStr = "http-get:*:" + mimeType + ":DLNA.ORG_OP=01";

			} else {
				rtStr = "http-get:*:" + mimeType + ":*";
			}
		}

		return rtStr;
	}

	// Returns one colon-separated field of the object's protocol info
	private String getProtocolField(String objectType, String origId, int field) {
		String rtStr = "";

		if (objectType != null && Long.parseLong(origId) >= 0) {
			Cursor cursor = null;

			if (objectType.equalsIgnoreCase("Image"))
				cursor = queryImageById(origId, BASIC_PROJECTION);

			else if (objectType.equalsIgnoreCase("Video"))
				cursor = queryVideoById(origId, BASIC_PROJECTION);

			else if (objectType.equalsIgnoreCase("Audio"))
				cursor = queryAudioById(origId, BASIC_PROJECTION);

			if (cursor == null) {
				rtStr = "";

			} else {
				// Reads row 0 with BASIC_PROJECTION, which contains both MIME_TYPE and DATA as
				// getProtocolInfo requires. An empty cursor gives no protocol info.
				String protocolInfo;

				try {
					protocolInfo = (cursor.getCount() > 0) ? getProtocolInfo(cursor, 0) : null;
				} finally {
					// Closed in finally, so the cursor is released even if getProtocolInfo throws.
					cursor.close();
				}

				if (protocolInfo == null) {
					rtStr = "";

				} else {
					String[] fields = protocolInfo.split(":");

					// This check keeps the index in range. For example, "http-get:*:image/gif:*"
					// splits into four parts, but a passed-through MIME type containing a colon
					// would not, and gives "".
					if (fields.length != 4)
						rtStr = "";

					else
						rtStr = fields[field];
				}
			}

		} else {
			rtStr = "";
		}

		return rtStr;
	}

	/**
	 * For example, a JPEG row gives "image/jpeg", and a 3GPP video gives "video/mp4" because
	 * getProtocolInfo rewrites it.
	 */
	public final String getMimeType(String objectType, String origId) {
		return getProtocolField(objectType, origId, 2);
	}

	/**
	 * For example, a PNG row gives "DLNA.ORG_PN=PNG_LRG" and a GIF row gives "*".
	 */
	public final String getDlnaFeatures(String objectType, String origId) {
		return getProtocolField(objectType, origId, 3);
	}

	// *********************************************************************************************
	// Thumbnail method
	// *********************************************************************************************
	private ByteArrayOutputStream getThumbnailBytes(String objectType, long origId) {
		ByteArrayOutputStream bout = null;

		if (objectType != null && origId >= 0) {
			Bitmap thumb = null;

			if (objectType.equalsIgnoreCase("Image")) {
				thumb = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), origId, MediaStore.Images.Thumbnails.MINI_KIND, null);

				// Images fall back from the MINI_KIND thumbnail to the smaller MICRO_KIND one;
				// videos try only MINI_KIND.
				if (thumb == null) {
					Logger.debug(LOG_TAG, "[getThumbnailByteArray] Cannot get MINI_KIND thumbnail: " + origId);
					thumb = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), origId, MediaStore.Images.Thumbnails.MICRO_KIND, null);

					if (thumb == null)
						Logger.debug(LOG_TAG, "[getThumbnailByteArray] Cannot get MICRO_KIND thumbnail: " + origId);
				}

			} else if (objectType.equalsIgnoreCase("Video")) {
				thumb = MediaStore.Video.Thumbnails.getThumbnail(activity.getContentResolver(), origId, MediaStore.Video.Thumbnails.MINI_KIND, null);
			}

			Logger.debug(LOG_TAG, "[getThumbnailByteArray] thumb = " + thumb);

			if (thumb != null) {
				bout = new ByteArrayOutputStream();

				// Quality 80 on the 0 to 100 JPEG scale.
				if (thumb.compress(Bitmap.CompressFormat.JPEG, 80, bout)) {
					Logger.debug(LOG_TAG, "[getThumbnailByteArray] Thumbnail size = " + bout.size() + " byte(s)");

					try {
						// Closing a ByteArrayOutputStream keeps its contents, so loadThumbnail can
						// still call toByteArray afterwards.
						bout.close();

					} catch (IOException ex) {
						ex.printStackTrace();
					}

					// The bitmap is recycled only after a successful compression.
					thumb.recycle();
					thumb = null;

				} else {
					bout = null;
					Logger.debug(LOG_TAG, "[getThumbnailByteArray] cannot generate thumbnail");
				}

			} else {
				bout = null;
				Logger.debug(LOG_TAG, "[getThumbnailByteArray] thumb = null");
			}

		} else {
			Logger.debug(LOG_TAG, "[getThumbnailByteArray] canot query thumbnail, type == " + objectType + ", origId = " + origId);
		}

		return bout;
	}

	/**
	 * Never returns null: a missing thumbnail becomes an empty array. origId must parse as a long,
	 * or NumberFormatException propagates to the caller.
	 */
	public final byte[] loadThumbnail(String objectType, String origId) {
		ByteArrayOutputStream bout = getThumbnailBytes(objectType, Long.parseLong(origId));
		byte[] thumbBytes = null;

		if (bout == null) {
			Logger.debug(LOG_TAG, "[loadThumbnail] bout == null");
			thumbBytes = new byte[0];

		} else {
			thumbBytes = bout.toByteArray();
		}

		return thumbBytes;
	}

	// *********************************************************************************************
	// Streaming method
	// *********************************************************************************************
	public final InputStream getAudioAlbumArt(String albumId) {
		InputStream istream = null;

		if (Long.parseLong(albumId) < 0) {
			Logger.error(LOG_TAG, "[getAudioAlbumArt] Illegal Argument: mediaId=" + albumId);
			return null;
		}

		Uri uri = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString() + "/" + albumId + "/albumart");

		try {
			istream = activity.getContentResolver().openInputStream(uri);

		} catch (FileNotFoundException fex) {
			Logger.debug(LOG_TAG, "[getAudioAlbumArt] FileNotFoundException = " + fex.getMessage());

		} catch (IllegalStateException ise) {
			Logger.debug(LOG_TAG, "[getAudioAlbumArt] IllegalStateException = " + ise.getMessage());
		}

		return istream;
	}

	/**
	 * FileNotFoundException and IllegalStateException are logged and turn into a null result; any
	 * other exception reaches the caller.
	 */
	private InputStream openImageStream(String origId) {
		InputStream istream = null;
		Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(origId));

		if (uri != null) {
			try {
				istream = activity.getContentResolver().openInputStream(uri);

			} catch (FileNotFoundException fex) {
				Logger.debug(LOG_TAG, "[getImageStream] FileNotFoundException = " + fex.getMessage());

			} catch (IllegalStateException ise) {
				Logger.debug(LOG_TAG, "[getImageStream] IllegalStateException = " + ise.getMessage());
			}
		}

		return istream;
	}

	/**
	 * Works like openImageStream, but against the audio content URI.
	 */
	private InputStream openAudioStream(String origId) {
		InputStream istream = null;
		Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.parseLong(origId));

		if (uri != null) {
			try {
				istream = activity.getContentResolver().openInputStream(uri);

			} catch (FileNotFoundException fex) {
				Logger.debug(LOG_TAG, "[getAudioStream] FileNotFoundException = " + fex.getMessage());

			} catch (IllegalStateException ise) {
				Logger.debug(LOG_TAG, "[getAudioStream] IllegalStateException = " + ise.getMessage());
			}
		}

		return istream;
	}

	/**
	 * Works like openImageStream, but against the video content URI.
	 */
	private InputStream openVideoStream(String origId) {
		InputStream istream = null;
		Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Long.parseLong(origId));

		if (uri != null) {
			try {
				istream = activity.getContentResolver().openInputStream(uri);

			} catch (FileNotFoundException fex) {
				Logger.debug(LOG_TAG, "[getVideoStream] FileNotFoundException = " + fex.getMessage());

			} catch (IllegalStateException ise) {
				Logger.debug(LOG_TAG, "[getVideoStream] IllegalStateException = " + ise.getMessage());
			}
		}

		return istream;
	}

	/**
	 * Passes a null projection, so each type's full default projection is used. An unknown type is
	 * logged and gives null; a returned cursor must be closed by the caller.
	 */
	public final Cursor getMediaCursor(String objectType, String origId) {
		Cursor cursor = null;

		if (objectType.equalsIgnoreCase("Image"))
			cursor = queryImageById(origId, null);

		else if (objectType.equalsIgnoreCase("Audio"))
			cursor = queryAudioById(origId, null);

		else if (objectType.equalsIgnoreCase("Video"))
			cursor = queryVideoById(origId, null);

		else {
			Logger.debug(LOG_TAG, "[getMediaCursor] Query Type is not correct !");
		}

		return cursor;
	}

	/**
	 * An unknown type gives null without logging. A returned stream is owned by the caller, who
	 * must close it.
	 */
	public final InputStream openMediaStream(String objectType, String origId) {
		InputStream istream = null;

		if (objectType.equalsIgnoreCase("Image")) {
			istream = openImageStream(origId);

		} else if (objectType.equalsIgnoreCase("Audio")) {
			istream = openAudioStream(origId);

		} else if (objectType.equalsIgnoreCase("Video")) {
			istream = openVideoStream(origId);
		}

		return istream;
	}

	/**
	 * Uses the same /albumart URI form as getAudioAlbumArt. Art counts as present only when the
	 * stream opens and available() reports more than zero bytes; available() is only an estimate,
	 * so a stream reporting 0 counts as absent.
	 */
	public final boolean hasAudioAlbumArt(long objId) {
		boolean isValid = false;

		if (objId < 0) {
			Logger.error(LOG_TAG, "[hasAudioAlbumArt] Illegal Argument: mediaId=" + objId);
			return false;
		}

		InputStream istream = null;
		long size = 0;

		try {
			Uri uri = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString() + "/" + objId + "/albumart");
			istream = activity.getContentResolver().openInputStream(uri);

			if (istream != null) {
				try {
					size = istream.available();

				} catch (IOException ioe) {
					Logger.debug(LOG_TAG, "[hasAudioAlbumArt] IOException = " + ioe.getMessage());
				}
			}

		} catch (FileNotFoundException fex) {
			Logger.debug(LOG_TAG, "[hasAudioAlbumArt] FileNotFoundException = " + fex.getMessage());

		} catch (IllegalStateException ise) {
			Logger.debug(LOG_TAG, "[hasAudioAlbumArt] IllegalStateException = " + ise.getMessage());
		}

		// The stream is only probed and never returned, so it is closed here once art has been
		// found.
		if (istream != null && size > 0) {
			isValid = true;

			try {
				istream.close();

			} catch (IOException ioe) {
				// Do nothing
			}
		}

		return isValid;
	}
}
