/*
 * Abstract router for a MediaHandler subtree whose items can be deleted. destroyObject takes a
 * list of object ids and looks each one up through the owner's queryItems to learn its file path.
 * It then removes the MediaStore row and deletes the backing file. Subclasses supply browsing.
 * After the loop, a single change notification goes out for the media authority.
 */
package com.torletro.spark.loader;

import android.net.Uri;
import android.provider.BaseColumns;

import com.torletro.ads.LogHelper;
import com.torletro.spark.didl.BrowseRequest;
import com.torletro.spark.didl.BrowseResult;
import com.torletro.spark.didl.ContainerObject;
import com.torletro.spark.didl.ObjectRouter;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class DeletableHandler extends ObjectRouter
{
    // factory method
    public final ContainerObject containerFor(String name)
    {
        // Builds the container from this router's rootId and rootName together with the given
        // name.
        return new ContainerObject(rootId, name, rootName);
    }
        
    final MediaHandler owner;
    
    public DeletableHandler(MediaHandler handler, String name)
    {
        // The two-argument constructor always uses the fixed router id "localmedia".
        super("localmedia", name);
        owner = handler;
    }

    public DeletableHandler(MediaHandler handler, String id, String name)
    {
        super(id, name);
        owner = handler;
    }
    
    @Override
    public final void destroyObject(
            BrowseRequest request,
            JSONArray deletedItems,
            BrowseResult result)
    {
        // With an empty or null path, nothing is deleted and no change notification is sent.
        if (request.path == null || request.path.length() == 0)
            return;
        
        for (int vLoop=0; vLoop<deletedItems.length(); vLoop++)
        {
            String deletedItem = "";
            try
            {
                deletedItem = deletedItems.getString(vLoop);
            }
            catch(JSONException e)
            {
                e.printStackTrace();
                // A list entry that is not a string is skipped, and the remaining entries are
                // still processed.
                continue;
            }
            // The media id is the text after the last underscore, e.g. "music_album_42" gives
            // "42". Without an underscore, lastIndexOf returns -1 and the whole string is used.
            String itemId = deletedItem.substring(deletedItem.lastIndexOf("_") + 1);
            String[] whereArgs = new String[]
            {
                    itemId
            };
            
            BrowseResult tmpResult = new BrowseResult();
            // The item is looked up before deletion so its file path can still be read. Ids that
            // match no row are skipped.
            owner.queryItems(BaseColumns._ID + "=?", whereArgs, null, request, tmpResult);
            
            if (tmpResult.size() == 0)
                continue;
            
            //delete the record in the media database
            owner.resolver.delete(owner.getContentUri(), BaseColumns._ID + "=?", whereArgs);
            
            //file path of the item
            String image = tmpResult.getResult(0).metadata.getFirstResource().getAttribute("filepath");
            String filePath = image; 
            
            //delete the file in the local system
            File filetodel = new File(image);
            try
            {
                LogHelper.logMessage("d", MediaHandler.TAG,
                        "To delete file " + filePath);

                boolean deleted = filetodel.delete();
                if (deleted == false)
                {
                    LogHelper.logMessage("w", MediaHandler.TAG,
                            "Failed to delete file " + filePath);
                }
            }
            catch(SecurityException e)
            {
                LogHelper.logMessage("w", MediaHandler.TAG,
                        "Security Exception thrown when deleting file " + filePath);
            }
            
        }
        //Notify the observers of the Uri
        owner.resolver.notifyChange(Uri.parse("content://media"), null);
    }
}
