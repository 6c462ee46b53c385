/*
 * Stands in for the media store in tests with a content provider backed by an in-memory SQLite
 * database. install registers it under the media store authority; onCreate builds one table per
 * media collection; each query, insert, update and delete maps its URI to a table and passes the
 * caller's arguments straight to SQLite. The static helpers write a small real file per item and
 * insert rows through the context's content resolver, so they reach this provider only after
 * install. Rows last only as long as this provider's database.
 */
package com.torletro.spark.loader;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Test-side MediaStore: an in-memory SQLite provider registered under the "media" authority, so
 * the handlers' own projections, selections and sort orders run as written.
 */
public class FakeMediaStore extends ContentProvider {

    /**
     * Created in onCreate with a null path, which makes an in-memory database that is gone with
     * the provider.
     */
    private SQLiteDatabase db;

    public static FakeMediaStore install() {
        // setupContentProvider builds the provider, runs onCreate and registers it for the
        // authority, so resolver calls on media URIs land here.
        return Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // Columns shared by the three media tables; the trailing comma lets each table append its
        // own columns.
        String common = "_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, _display_name TEXT, _data TEXT,"
                + " _size INTEGER, mime_type TEXT, description TEXT, datetaken INTEGER,";
        db.execSQL("CREATE TABLE images (" + common
                + " bucket_id INTEGER, bucket_display_name TEXT, orientation INTEGER)");
        db.execSQL("CREATE TABLE video (" + common
                + " bucket_id INTEGER, bucket_display_name TEXT, duration INTEGER, resolution TEXT)");
        db.execSQL("CREATE TABLE audio (" + common + " duration INTEGER, album TEXT, album_id INTEGER,"
                + " artist TEXT, artist_id INTEGER, track INTEGER, is_music INTEGER)");
        // Unlike the media tables, the albums, image_thumbs and video_thumbs keys are not
        // AUTOINCREMENT.
        db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT, album_art TEXT)");
        db.execSQL("CREATE TABLE image_thumbs (_id INTEGER PRIMARY KEY, image_id INTEGER, _data TEXT, kind INTEGER)");
        db.execSQL("CREATE TABLE video_thumbs (_id INTEGER PRIMARY KEY, video_id INTEGER, _data TEXT, kind INTEGER)");
        return true;
    }

    private static String table(Uri uri) {
        List<String> s = uri.getPathSegments();
        if (s.size() < 3) return null;
        String kind = s.get(1), what = s.get(2);
        // Any second part other than "media" under images or video maps to the thumbnail table,
        // for example images/thumbnails gives image_thumbs.
        if (kind.equals("images")) return what.equals("media") ? "images" : "image_thumbs";
        if (kind.equals("video")) return what.equals("media") ? "video" : "video_thumbs";
        // Under audio only "media" and "albums" are known; anything else yields null.
        if (kind.equals("audio")) return what.equals("media") ? "audio" : what.equals("albums") ? "albums" : null;
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String t = table(uri);
        // An unmapped URI answers with a null cursor instead of throwing; grouping and having are
        // never applied.
        return t == null ? null : db.query(t, projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The new row id is appended to the request URI, for example .../audio/media/5; SQLite
        // reports a failed insert as -1, which then becomes the last segment.
        return Uri.withAppendedPath(uri, String.valueOf(db.insert(table(uri), null, values)));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Returns the number of deleted rows, as SQLite counts them.
        return db.delete(table(uri), selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Returns the number of rows changed.
        return db.update(table(uri), values, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** A small real file standing for a media item's data. */
    public static String makeFile(Context context, String name) throws IOException {
        // Files go under a "media" folder in the app's files dir; mkdirs does nothing if it
        // already exists.
        File dir = new File(context.getFilesDir(), "media");
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The content is the name's UTF-8 bytes, so each file is non-empty and differs by
            // name; reusing a name overwrites the earlier file.
            out.write(name.getBytes("UTF-8"));
        }
        return f.getAbsolutePath();
    }

    /** Adds an image or a video (uri picks which) in one bucket; returns its _id. */
    public static long addVisual(Context context, Uri uri, String title, String file, long bucketId,
            String bucket, long taken) throws IOException {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("_display_name", file);
        v.put("_data", makeFile(context, file));
        // The size is always 10, whatever the file actually holds.
        v.put("_size", 10);
        // The MIME type follows the URI: a path containing "video" gives video/mp4, any other
        // gives image/jpeg.
        v.put("mime_type", uri.getPath().contains("video") ? "video/mp4" : "image/jpeg");
        v.put("datetaken", taken);
        v.put("bucket_id", bucketId);
        v.put("bucket_display_name", bucket);
        // The id is read back from the last segment of the URI that insert returns.
        return Long.parseLong(context.getContentResolver().insert(uri, v).getLastPathSegment());
    }

    /** Adds a music track; returns its _id. */
    public static long addSong(Context context, String title, String album, long albumId, String artist,
            long artistId, int track) throws IOException {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("_display_name", title + ".mp3");
        v.put("_data", makeFile(context, title + ".mp3"));
        v.put("_size", 10);
        v.put("mime_type", "audio/mpeg");
        // Each song lasts 61000 ms; is_music 1 keeps it in queries that filter for music.
        v.put("duration", 61000);
        v.put("album", album);
        v.put("album_id", albumId);
        v.put("artist", artist);
        v.put("artist_id", artistId);
        v.put("track", track);
        v.put("is_music", 1);
        // Songs always go to the external audio collection, which table() maps to the audio table.
        return Long.parseLong(context.getContentResolver()
                .insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v).getLastPathSegment());
    }
}
