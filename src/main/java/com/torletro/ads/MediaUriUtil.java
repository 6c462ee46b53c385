package com.torletro.ads;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/** Static helpers shared by the bridges, loaders and transfers: quoting, paths, keys and files. */
public final class MediaUriUtil {

    /**
     * Lower-case digits, so toHexString and md5 give lower-case hex; hashIds upper-cases its
     * result afterwards.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private MediaUriUtil() {
    }

    /**
     * The pages run script and use DOM storage, and file access lets them load local files.
     */
    public static void configureWebSettings(WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setDefaultTextEncodingName("utf-8");
    }

    /** The shared builder emptied for reuse, or a new one when there is none yet. */
    public static StringBuilder obtainBuilder(StringBuilder builder, int capacity) {
        // Without a shared builder a new one is made with a capacity of at least 16.
        if (builder == null) {
            return new StringBuilder(Math.max(16, capacity));
        }
        // setLength(0) keeps the allocated array, so reusing the builder does not allocate again
        // for the same size.
        builder.setLength(0);
        builder.ensureCapacity(capacity);
        return builder;
    }

    /** Appends {@code value} as a quoted string literal that is valid both in JavaScript and in JSON. */
    public static void appendJsString(String value, StringBuilder out) {
        if (value == null) {
            out.append("null");
            return;
        }
        out.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        out.append(String.format(Locale.US, "\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }

    /** The file path behind a file: or content: uri (or a plain path). */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        // A uri with no scheme is read as a plain path.
        if (scheme == null || "file".equals(scheme)) {
            return uri.getPath();
        }
        if ("content".equals(scheme)) {
            Cursor cursor = null;
            try {
                // Providers without a _data column may throw; that and an empty cursor both give
                // null.
                cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } catch (RuntimeException e) {
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /** The size of a local file given by path or file: uri; 0 when there is none. It keys resume data. */
    public static long getFileSize(String pathOrUri) {
        if (TextUtils.isEmpty(pathOrUri)) {
            return 0;
        }
        // A file: uri is parsed so getPath returns its path with percent-escapes decoded.
        String path = pathOrUri.startsWith("file:") ? Uri.parse(pathOrUri).getPath() : pathOrUri;
        File file = new File(path);
        // A directory or a missing path counts as 0.
        return file.isFile() ? file.length() : 0;
    }

    /** The name under which the frame of a media item is captured. */
    public static String getFrameName(String[] parts) {
        return makeKey(parts);
    }

    public static File getStorageDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        return dir != null ? dir : context.getFilesDir();
    }

    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        int slash = path.lastIndexOf('/');
        return slash < 0 ? path : path.substring(slash + 1);
    }

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** An upper-case MD5 of the ids, as the ad service names a test device. */
    public static String hashIds(String[] ids) {
        // Joined with no separator, so {"ab","c"} and {"a","bc"} give the same hash.
        return md5(TextUtils.join("", ids)).toUpperCase(Locale.US);
    }

    /** A stable key made of the parts. */
    public static String makeKey(String[] parts) {
        // For example {"a","b"} hashes "a|b"; parts that contain '|' can collide with a different
        // split.
        return md5(TextUtils.join("|", parts));
    }

    public static String makeFileKey(String path, String separator, String clientKey) {
        // The path, separator and client key form one part, so no '|' is added between them.
        return makeKey(new String[]{path + separator + clientKey});
    }

    public static String getClientKey(Context context) {
        return makeKey(new String[]{getDeviceId(context), context.getPackageName()});
    }

    /** The part after the last dot; the whole text when it has no dot. */
    public static String getExtension(String name) {
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        // "a.tar.gz" gives "gz" and "README" gives "README"; callers that need a real extension
        // check for a dot first.
        return dot < 0 ? name : name.substring(dot + 1);
    }

    /** Degrees of rotation, as the page reads them, of an EXIF orientation code. */
    public static String formatOrientation(int exifOrientation) {
        return String.valueOf(parseRotation(exifOrientation));
    }

    /** The EXIF orientation code of a rotation in degrees, as the cloud stores it. */
    public static int convertOrientation(int degrees) {
        // Normalised to 0..359 first, so -90 gives 270 and then code 8; angles that are not
        // multiples of 90 give 1.
        switch (((degrees % 360) + 360) % 360) {
            case 90: return 6;
            case 180: return 3;
            case 270: return 8;
            default: return 1;
        }
    }

    /** Degrees of rotation of an EXIF orientation code. */
    public static int parseRotation(int exifOrientation) {
        // The inverse of convertOrientation for codes 1, 3, 6 and 8; every other code gives 0.
        switch (exifOrientation) {
            case 6: return 90;
            case 3: return 180;
            case 8: return 270;
            default: return 0;
        }
    }

    /** A video's title: its file name without the extension. */
    public static String formatVideoTitle(String title) {
        if (title == null) {
            return "";
        }
        int dot = title.lastIndexOf('.');
        // dot > 0 keeps a name with only a leading dot, such as ".mp4", whole; "clip.v2.mp4" gives
        // "clip.v2".
        return dot > 0 ? title.substring(0, dot) : title;
    }

    public static boolean isValidUri(String uri) {
        return isNotEmpty(uri) && Uri.parse(uri) != null;
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean isNotEmpty(String text) {
        return text != null && text.length() > 0;
    }

    public static String getExternalCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        return (dir != null ? dir : context.getCacheDir()).getPath();
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static String toHexString(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // High nibble first. The & 0xf masks off the sign extension of negative bytes, so byte
            // 0xAB (-85) gives "ab".
            out[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            out[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(out);
    }

    public static String getMimeType(Context context, File file) {
        String ext = getExtension(file.getName()).toLowerCase(Locale.US);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        // Falls back when MimeTypeMap has no entry for the extension; the result can still be
        // null.
        return type != null ? type : URLConnection.guessContentTypeFromName(file.getName());
    }

    /** Copies {@code src} over {@code dst}; false when it could not. */
    public static boolean copyFile(File src, File dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[8192];
            int n;
            // FileOutputStream truncates dst, so a failed copy can leave a partial dst behind.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            // Both streams are closed even when opening dst failed after src was opened.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /** The name with the characters that file systems refuse replaced by '_'. */
    public static String toSafeName(String name) {
        // Replaces \ / : * ? " < > | and 0x00–0x1f; for example "a/b:c" gives "a_b_c".
        return name == null ? null : name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
    }

    /** A name from a URL (percent-escapes decoded) made safe to store. */
    public static String encodeFileName(String name) {
        // Decoding comes before sanitising, so an escaped "%2F" becomes '/' and then '_'.
        return toSafeName(Uri.decode(name));
    }

    /** A one-time token made of the parts. */
    public static String createToken(String[] parts) {
        // nanoTime makes calls with the same parts give different tokens.
        return makeKey(new String[]{TextUtils.join("|", parts), String.valueOf(System.nanoTime())});
    }

    /** A view visibility for a configured flag: non-zero shows. */
    public static int toVisibility(int flag) {
        return flag != 0 ? View.VISIBLE : View.GONE;
    }

    private static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // MD5 and UTF-8 are required on every Java platform, so these exceptions are not
            // expected in practice.
            return toHexString(digest.digest(text.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
