package com.torletro.spark.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.torletro.ads.LogHelper;
import com.torletro.ads.MediaUriUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the list of apps that can receive a share and launches the send intent. It keeps the
 * Context given to the constructor and that context's PackageManager.
 */
public class ShareHelper {
    //////////////////////////////////////////////////////////////
    // private data member
    //////////////////////////////////////////////////////////////

    private static String TAG = ShareHelper.class.getSimpleName();
    private Context context = null;
    private PackageManager packageManager = null;
    //////////////////////////////////////////////////////////////
    // constructor and destructor
    //////////////////////////////////////////////////////////////

    /**
     * Creates a share helper.
     */
    public ShareHelper(Context context) {
        super();
        this.context = context;
        packageManager = context.getPackageManager();
    }

    //////////////////////////////////////////////////////////////
    // 3-rd party applications query
    //////////////////////////////////////////////////////////////

    /**
     * Query 3-rd party share target applications.
     * @param mimeType to announce the target apps to know what type of this intent.
     * @param mediaCount the number of media to share; more than one uses a multiple send action.
     * @param ticket encapsulates a request ID for the query, to distinguish a request.
     * @return encapsulate each ResolveInfo as JSON format.
     */
    public final String queryShareTargets(String mimeType, int mediaCount, String ticket) {
        LogHelper.logMessage("d", TAG, "queryIntentActivities mimetype="+mimeType+" mediaCount="+mediaCount + " ticket="+ticket);
        String action = null;
        if (mediaCount > 1)
            action = android.content.Intent.ACTION_SEND_MULTIPLE;
        else
            action = android.content.Intent.ACTION_SEND;

        Intent intent = new Intent();
        intent.setType(mimeType);
        intent.setAction(action);

        // MATCH_DEFAULT_ONLY keeps only activities that declare CATEGORY_DEFAULT, which are the
        // ones an implicit start would reach.
        int flags = PackageManager.MATCH_DEFAULT_ONLY;
        List<ResolveInfo> resolveInfoList;

        resolveInfoList = packageManager.queryIntentActivities(intent, flags);
        // Sorted by display label so the caller gets a stable, readable order.
        Collections.sort(resolveInfoList, new ResolveInfo.DisplayNameComparator(packageManager));

        // {"ticket":"ticket","launchables":[ {"label":"label","icon":"icon","packageName":"packageName", "className":"className"} , ...]}
        StringBuilder sb = new StringBuilder(1024);
        // The ticket, label and names are appended as they are, with no JSON escaping.
        sb.append("{\"ticket\":\"").append(ticket).append("\",");
        // The space after "[" is what the final replace overwrites when no app matches, giving
        // "launchables":[]}. Otherwise the replace overwrites the last entry's trailing comma.
        sb.append("\"launchables\":[ ");
        for (ResolveInfo resolveInfo : resolveInfoList) {
            ActivityInfo activity = resolveInfo.activityInfo;

            // get label
            String label = resolveInfo.loadLabel(packageManager).toString();
            sb.append("{\"label\":\"").append(label).append("\",");

            // get file path of the cached icon. If there isn't a cached one, than create one.
            String iconPath = cacheIcon(resolveInfo, label);
            sb.append("\"icon\":\"").append(iconPath).append("\",");

            sb.append("\"packageName\":\"").append(activity.packageName).append("\",");
            sb.append("\"className\":\"").append(activity.name).append("\"},");
        }
        // replace the last comma
        sb.replace(sb.length()-1, sb.length(), "]}");
        LogHelper.logMessage("d", TAG, sb.toString());
        return sb.toString();
    }

    /**
     * Start the send to intent.
     * @param packageName identifies the application.
     * @param className identifies the sub application component.
     * @param mimeType the intent type.
     * @param urlStr the media URIs, separated by ";".
     */
    public final void startSendToIntent(final String packageName, final String className, final String mimeType, final String urlStr) {
        // Splitting an empty string yields one empty element, so uriList always has at least one
        // entry for get(0).
        String[] urlParts = urlStr.split(";"); // private convenient separator ";"
        ArrayList<Uri> uriList = new ArrayList<Uri>(urlParts.length);
        for (int i=0;i<urlParts.length; i++) {
            LogHelper.logMessage("d", TAG, "startSendToIntent: url="+urlParts[i]);
            Uri uri = Uri.parse(urlParts[i]);
            uriList.add(uri);
        }
        Intent intent = new Intent();
        intent.setType(mimeType);
        // The explicit component bypasses the system chooser and sends straight to the selected
        // app.
        intent.setClassName(packageName, className);
        if (uriList.size() > 1) {
            intent.setAction(android.content.Intent.ACTION_SEND_MULTIPLE);
            // With several URIs, EXTRA_STREAM carries the whole ArrayList. With one URI it carries
            // that single Uri.
            intent.putExtra(android.content.Intent.EXTRA_STREAM, uriList);
        } else {
            intent.setAction(android.content.Intent.ACTION_SEND);
            intent.putExtra(android.content.Intent.EXTRA_STREAM, uriList.get(0));
        }

        context.startActivity(intent);
    }

    //////////////////////////////////////////////////////////////
    // utilities
    //////////////////////////////////////////////////////////////
    private String cacheIcon(ResolveInfo resolveInfo, String label) {
        Bitmap bitmap = null;
        FileOutputStream fos = null;
        String iconPath = null;
        final String EXT = ".png";
        // Replaces \ / ? : * " > < | and ' with "_" so the label can be used as a file name, e.g.
        // "A/B" becomes "A_B.png". Labels that map to the same name share one cached icon file.
        String iconName = label.replaceAll("\\\\|/|\\?|:|\\*|\"|>|<|\\||\'", "_");
        iconName = iconName + EXT;

        // Icons are cached in the app's private files directory, keyed by label only. An existing
        // file is reused as it is and never regenerated.
        File iconFile = context.getFileStreamPath(iconName);
        if (iconFile.exists()) {
            iconPath = iconFile.getAbsolutePath();
        } else {
            Drawable icon = resolveInfo.loadIcon(packageManager);
            if (icon instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) icon).getBitmap();
            } else {
                // Adaptive and vector icons are drawn into a bitmap of their own size.
                bitmap = Bitmap.createBitmap(Math.max(1, icon.getIntrinsicWidth()), Math.max(1, icon.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
                icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                icon.draw(new Canvas(bitmap));
            }
            try {
                if (!bitmap.isRecycled()) {
                    fos = context.openFileOutput(iconName, Context.MODE_PRIVATE);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                }
            } catch (Exception ex) {
                LogHelper.logMessage("d", TAG, "Cannot get icon =" + label);
            } finally {
                MediaUriUtil.closeQuietly(fos);
                // Recycles the bitmap taken from the loaded drawable once it has been written.
                if (bitmap != null && !bitmap.isRecycled())
                    bitmap.recycle();
            }
            // The path is returned even when writing failed, so the file at that path may not
            // exist.
            iconPath = iconFile.getAbsolutePath();
        }
        return iconPath;
    }
}
