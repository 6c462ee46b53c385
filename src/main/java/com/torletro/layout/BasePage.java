/*
 * Common base for layout pages. It holds the HufHost and page type, and reaches the layout manager
 * through the host's JavaScript interface to find the page's root view and to leave the page. On
 * resume it reloads the body and header backgrounds from the drawable ids that subclasses return,
 * where -1 hides the view. Media keys become calls to the music player controller's JavaScript
 * handlers. After release clears the host, getLayoutManager, getRootView, exitPage and
 * loadBackground return null or do nothing.
 */
package com.torletro.layout;

import android.view.View;

import com.torletro.huf4android.HufHost;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

// Referenced classes of package com.torletro.layout:
//            Page, ViewLayoutManager, PageType

public abstract class BasePage
    implements Page
{

    public BasePage(HufHost host, PageType pageType)
    {
        mHufHost = host;
        type = pageType;
    }

    protected static void applyBackground(View view, int resId)
    {
        if(view != null)
        {
            // Any id of zero or below becomes 0, which Android treats as removing the background.
            if(resId <= 0)
                resId = 0;
            view.setBackgroundResource(resId);
        }
    }

    public final ViewLayoutManager getLayoutManager()
    {
        if(mHufHost != null)
            return (ViewLayoutManager)mHufHost.getJavaScriptInterface("HUFLAYOUTMANAGER");
        else
            return null;
    }

    @Override
    public void onMediaKeyNext()
    {
    	HufHost.callJSFunction(mHufHost, "huf.MusicPlayerController.onNextButtonClick", null);
    }

    @Override
    public void onMediaKeyPlayPause()
    {
    	HufHost.callJSFunction(mHufHost, "huf.MusicPlayerController.onPlayPauseButtonClick", null);
    }

    @Override
    public void onMediaKeyPrevious()
    {
    	HufHost.callJSFunction(mHufHost, "huf.MusicPlayerController.onPreviousButtonClick", null);
    }
    
    @Override
    public void release()
    {
        mHufHost = null;
    }

    @Override
    public void activate()
    {
    }

    @Override
    public void deactivate()
    {
    }

    @Override
    public final void exitPage()
    {
        ViewLayoutManager mgr = getLayoutManager();
        if(mgr != null)
            mgr.popView(null);
    }

    @Override
    public int getHeadBGDrawable()
    {
        // Returns -1 unless a subclass overrides it, so loadBackground hides the header view by
        // default.
        return -1;
    }

    @Override
    public View getRootView()
    {
        // The view is looked up by this page's type, so it is null when there is no host or no
        // layout manager.
        ViewLayoutManager mgr = getLayoutManager();
        if(mgr != null)
            return mgr.getPageView(type);
        else
            return null;
    }

    @Override
    public void loadBackground(boolean force)
    {
        View rootView = getRootView();
        if(mHufHost != null && rootView != null)
        {
            View bodyBGView = rootView.findViewById(R.id.PageBodyBG);
            if(bodyBGView != null)
            {
                int bodyBG = getBGDrawable();
                // Only -1 hides the view. Any other value, for example 0, goes through
                // applyBackground and leaves the view visible, possibly with no background.
                if(bodyBG == -1)
                {
                    bodyBGView.setVisibility(View.GONE);
                } else
                {
                    applyBackground(bodyBGView, bodyBG);
                    bodyBGView.setVisibility(View.VISIBLE);
                }
            }
            View headerBGView = rootView.findViewById(R.id.PageHeadBG);
            if(headerBGView != null)
            {
                int headerBG = getHeadBGDrawable();
                if(headerBG == -1)
                {
                    headerBGView.setVisibility(View.GONE);
                } else
                {
                    applyBackground(headerBGView, headerBG);
                    headerBGView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onPause()
    {
    }

    @Override
    public void onResume()
    {
        loadBackground(false);
    }

    @Override
    public void postConfigChanged()
    {
    }

    @Override
    public void preConfigChanged()
    {
    }

    @Override
    public void setDomVisibility(String s, boolean flag)
    {
    }

    /**
     * Public so that subclasses and their listener classes can reach the host; release sets it to
     * null.
     */
    public HufHost mHufHost;
    private PageType type;
}
