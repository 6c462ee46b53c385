/*
 * Builds and takes apart the slash-separated remote paths rooted at /PDVD that the cloud APIs use,
 * and maps cloud files to places in the device's public storage. A trailing slash marks a
 * directory and its absence a file; isFilePath sets this rule and the other path helpers rely on
 * it. removeDoubleSlashes collapses the extra slashes left by string concatenation. The local-file
 * helpers rename the legacy folder and check that a built file path stays inside the TorleTro
 * Cloud folder.
 */
package com.torletro.mediacloud.util;

import android.content.Context;
import android.os.Environment;

import com.torletro.ads.MediaUriUtil;
import com.torletro.mediacloud.model.FileItem;
import com.torletro.mediacloud.model.MediaType;

import java.io.File;
import java.io.IOException;

/**
 * Helper class to generate path for Cloud APIs or using local file system.
 */
public final class CloudPaths {

    /**
     * Adds a leading slash if one is missing, then a trailing slash if the path reads as a file.
     * For example, "music" becomes "/music/" and "/a/b.mp3" becomes "/a/b.mp3/".
     */
    public static String toDirectoryPath(String folderOrFullName) {
        // check folder format
        if (folderOrFullName.indexOf("/") != 0) {
            folderOrFullName = "/" + folderOrFullName;
        }

        if (isFilePath(folderOrFullName)) {
            return folderOrFullName + "/";
        } else {
            return folderOrFullName;
        }
    }

    public static String getUploadPath(MediaType mediaType) {
        // Collapsing removes the double slash made by the join, so a media type path such as
        // /PDVD/X/ becomes /PDVD/X/mobile_upload/.
        return removeDoubleSlashes(getMediaTypePath(mediaType) + "/" + "mobile_upload" + "/");
    }

    public static String getMobileThumbnailPath(MediaType mediaType) {
        // The literal double slash after PDVD is collapsed, giving /PDVD/.thumb/, then the type's
        // value, then /mobile_upload/.
        return removeDoubleSlashes("/PDVD//" + ".thumb" + "/" + mediaType.getValue() + "/" + "mobile_upload" + "/");
    }

    public static String getMediaTypePath(MediaType mediaType) {
        // Undefined has no folder and throws IllegalArgumentException. Playlist maps to
        // /PDVD/.playlist/ instead of a folder named by its value.
        if (mediaType == MediaType.Undefined) {
            throw new IllegalArgumentException("MediaType is undefined." +
                    " Please make sure that it should be one of Music, Video, Photo," +
                    "Playlist.");
        }

        if (mediaType == MediaType.Playlist) {
            return getPlaylistPath();
        } else {
            return removeDoubleSlashes("/PDVD//" + mediaType.getValue() + "/");
        }
    }

    public static String getPlaylistPath() {
        return removeDoubleSlashes("/PDVD//" + ".playlist" + "/");
    }

    public static String toThumbnailPath(String http) {
        // Returns null for null input or any path outside /PDVD/. Otherwise the part after /PDVD/
        // moves under /PDVD/.thumb/ with .jpg appended, so /PDVD/P/a.png gives
        // /PDVD/.thumb/P/a.png.jpg. The kept part is not collapsed.
        if (http == null || http.indexOf("/PDVD/") != 0)
            return null;

        String unconv = http.substring("/PDVD/".length());

        return removeDoubleSlashes("/PDVD//" + ".thumb" + "/") + unconv + ".jpg";
    }

    public static String getParentFolderName(String http) {
        // For "/a/b/c.mp3", the last slash is at index 4 and the slash before it is at index 2, so
        // the result is "b". For "/a/b/" the result is also "b", which is that folder's own name.
        int endIndex = http.lastIndexOf("/");
        int startIndex = http.substring(0, endIndex - 1).lastIndexOf("/", endIndex) + 1;

        return http.substring(startIndex, endIndex);
    }

    public static String getParentDirectory(String http) {
        // For a file, the text before the last slash becomes a directory path, so "/a/b/c.mp3"
        // gives "/a/b/". A directory path comes back as itself, not as its parent.
        return isFilePath(http) ?
                toDirectoryPath(http.substring(0, http.lastIndexOf("/"))) :
                toDirectoryPath(http);
    }

    public static String getFileName(String http) {
        // Returns null for directory paths, which end in a slash.
        return !isFilePath(http) ? null : http.substring(http.lastIndexOf("/") + 1);
    }

    public static String removeDoubleSlashes(String urlPath) {
        if (urlPath == null) {
            return null;
        }

        // This loops because one replaceAll pass leaves a pair behind in an odd run of slashes.
        // For example, "///" becomes "//", and only the second pass gives "/".
        while (urlPath.indexOf("//") >= 0) {
            urlPath = urlPath.replaceAll("//", "/");
        }

        return urlPath;
    }

    /**
     * Check path is file type or not.
     *
     * @return true : path type is file, false : path type is folder
     */
    public static boolean isFilePath(String http) {
        // A path is a file when its last character is not a slash. A path with no slash at all
        // counts as a file, and the empty string counts as a folder.
        return http.lastIndexOf("/") != http.length() - 1;
    }

    /**
     * Rename legacy {@code TorleTro Drive} folder to {@code TorleTro Cloud}.
     *
     * @param typeEnv e.g. {@link android.os.Environment#DIRECTORY_PICTURES}
     */
    public static void renameLegacyFolder(String typeEnv) {
        String parentDir = Environment.getExternalStoragePublicDirectory(typeEnv).getPath();
        String legacyPathStr = parentDir + "/TorleTro Drive";
        String targetPathStr = parentDir + "/TorleTro Cloud";
        File legacyDir = new File(legacyPathStr);
        File targetDir = new File(targetPathStr);
        // Runs only when the legacy folder exists as a directory. The result of renameTo is
        // ignored, so a rename that fails passes silently.
        if (legacyDir.exists() && legacyDir.isDirectory()) {
            legacyDir.renameTo(targetDir);
        }
    }

    /**
     * Get local media file.
     *
     * @param fileItem     File item to open.
     * @param rootFileItem Root folder item of the file, may be null.
     * @return Local file.
     */
    public static File getLocalMediaFile(FileItem fileItem, FileItem rootFileItem) {
        String parentDir = null;

        // Music, video and photo items go to their own public folders; every other type falls back
        // to Downloads.
        switch (fileItem.getMediaType()) {
            case Music:
                parentDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
                break;

            case Video:
                parentDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath();
                break;

            case Photo:
                parentDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
                break;

            default:
                parentDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        }
        String dirName = parentDir + "/TorleTro Cloud";
        // With a root item, its path and title name the folders; otherwise the file's parent
        // directory and that directory's last name are used. The result is the public folder, then
        // TorleTro Cloud, then the MediaUriUtil key of that path, then the folder name, then the
        // display name.
        String fullFileKey = rootFileItem != null ?
                rootFileItem.getPath() : getParentDirectory(fileItem.getPath());
        String userFolderName = rootFileItem != null ?
                rootFileItem.getDisplayTitle() : getParentFolderName(fullFileKey);
        String subFolderName = MediaUriUtil.makeKey(new String[]{fullFileKey});

        // The built path is checked because the folder and display names come from the items and
        // could contain .. segments.
        return requireInside(new File(dirName), new File(
                dirName + "/" + subFolderName
                        + "/" + userFolderName + "/"
                        + fileItem.getDisplayName()));
    }

    private static File requireInside(File baseDir, File file) {
        try {
            // The separator is appended so that a sibling such as "TorleTro Cloud2" does not pass
            // the prefix check.
            String basePath = baseDir.getCanonicalPath() + File.separator;
            // Canonical paths resolve .. segments and symbolic links before the prefix test. The
            // File returned is the one passed in, unresolved. The base directory itself fails the
            // test because of the appended separator.
            if (!file.getCanonicalPath().startsWith(basePath)) {
                throw new IllegalArgumentException("File path is outside of " + baseDir.getPath());
            }
        } catch (IOException ex) {
            // An IOException while resolving is also reported as IllegalArgumentException, so
            // callers see one exception type for both cases.
            throw new IllegalArgumentException("Cannot resolve file path: " + file.getPath(), ex);
        }
        return file;
    }

    public static boolean isThumbnailPath(String path) {
        // Matches the paths built by toThumbnailPath and getMobileThumbnailPath, which begin with
        // /PDVD/.thumb. Null gives false.
        return null != path && path.indexOf("/PDVD/.thumb") == 0;
    }

    public static String buildFileKey(Context context, File file) {
        // Joins the key that MediaUriUtil makes from the file path, a "*" argument and the client
        // key with a dot and the file's extension.
        return MediaUriUtil.makeFileKey(file.getPath(), "*", MediaUriUtil.getClientKey(context)) + "." + MediaUriUtil.getExtension(file.getName());
    }
}
