/*
 * Keeps two integer pipe ids in static fields, so every instance shares them. Each setter parses a
 * string and stores -1 when it is not an integer, and -1 is also the value before any set. release
 * has nothing to free.
 */
package com.torletro.huf4android;

import android.util.Log;

import com.torletro.jsbridge.JavaScriptBridge;

public class PipeIdHolder implements JavaScriptBridge
{
    private final static String TAG = PipeIdHolder.class.getSimpleName();
    private static int videoPipeId = -1;
    private static int mainPipeId = -1;
    
    @Override
    public void release() {}

    /**
     * For example, "7" stores 7, while "abc" or null both store -1.
     */
    public void setMainPipeId(String mainPipeID)
    {
    	try
    	{
    	    mainPipeId = Integer.parseInt(mainPipeID);
    	}
    	catch(NumberFormatException e)
    	{
    		Log.e(TAG, "setMainPipeId with invalid mainPipeID");
    		mainPipeId = -1;
    	}
        Log.d(TAG, "setVideoPipeId: " + mainPipeId);

    }

    public int getMainPipeId()
    {
    	Log.d(TAG, "setVideoPipeId: " + videoPipeId);
        return mainPipeId;
    }

    public void setVideoPipeId(String pipeId)
    {
    	try
    	{
    	    videoPipeId = Integer.parseInt(pipeId);
    	}
    	catch(NumberFormatException e)
    	{
    		Log.e(TAG, "setVideoPipeId with invalid videoPipeID");
    		videoPipeId = -1;
    	}
        Log.d(TAG, "setVideoPipeId: " + videoPipeId);

    }

    public int getVideoPipeId()
    {
    	Log.d(TAG, "getVideoPipeId: " + videoPipeId);
        return videoPipeId;
    }
}
