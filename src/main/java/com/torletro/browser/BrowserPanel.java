package com.torletro.browser;

import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.torletro.huf4android.HufHost;
import com.torletro.layout.BasePage;
import com.torletro.layout.PageType;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;
import com.torletro.widget.BottomBar;
import com.torletro.widget.ModuleConfig;
import com.torletro.widget.TopBar;

/**
 * Base of the browser pages: the top bar (which is also the media bar choosing the source's media
 * type), the bottom bar with its actions on the checked items, and the selection state shown in
 * the bottom bar.
 */
public abstract class BrowserPanel extends BasePage {
    static final String TAG_PANEL = BrowserPanel.class.getSimpleName();

    protected TopBar topBar;
    /** The top bar under the names the pages use for its media-type part. */
    protected TopBar mediaBar;
    protected TopBar mediaController;
    protected BottomBar bottomBar;

    /** Shows the selection in the bottom bar's select-all button. */
    SelectionListener selectionListener = new SelectionListener() {
        @Override
        public void onSelectionChanged(boolean emptySelection, int selectionCount) {
            if (bottomBar != null) {
                bottomBar.setSelectAllState(emptySelection, selectionCount);
            }
        }
    };

    public BrowserPanel(HufHost host, PageType type) {
        super(host, type);
        topBar = new TopBar(host);
        mediaBar = topBar;
        mediaController = topBar;
        bottomBar = new BottomBar(host);
    }

    /** The JS module of this browser; the top bar and the item callbacks call into it. */
    public abstract ModuleConfig getTopBarSpec();

    /** Tells the page whether the bottom bar is shown and with which style. */
    protected abstract void onBottomBarEvent(boolean visible, String barStyle);

    @Override
    public int getBGDrawable() {
        return R.drawable.bg;
    }

    protected final boolean isBottomBarActive() {
        return bottomBar != null && bottomBar.isVisible();
    }

    protected final String getBottomBarStyle() {
        return BottomBar.getBottomBarStyle();
    }

    /** After an action on the checked items: the top bar leaves select mode. */
    protected final void resetBottomBar() {
        // Needs a root view; this guards calls made before activate has attached the bar or after
        // the root is gone.
        if (topBar != null && getRootView() != null) {
            topBar.exitSelectMode();
        }
    }

    @Override
    public void activate() {
        super.activate();
        View root = getRootView();
        if (topBar != null && root != null) {
            // Set on every activation so the top bar calls into this page's module.
            topBar.setModuleConfig(getTopBarSpec());
            topBar.setRootView(root);
        }
    }

    /** Called by the page: shows or hides the bottom bar in the given style. */
    @JavascriptInterface
    public void showBottomBar(final String show, final String style) {
        // JavascriptInterface calls arrive on a WebView background thread, so the view work is
        // posted to the UI thread.
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            @Override
            public void run() {
                View root = getRootView();
                if (bottomBar == null || root == null) {
                    return;
                }
                // Only "true" (ignoring case) shows the bar; null or any other text hides it.
                boolean visible = Boolean.parseBoolean(show);
                Log.v(TAG_PANEL, "showBottomBar " + visible + " " + style);
                // An empty or null style keeps the previous style, which BottomBar holds
                // statically for all pages.
                if (style != null && style.length() > 0) {
                    BottomBar.setBottomBarStyle(style);
                }
                bottomBar.showBottomBar(visible, root, getTopBarSpec().moduleName);
                // The page is given the style actually in effect, which may be the earlier one.
                onBottomBarEvent(visible, BottomBar.getBottomBarStyle());
            }
        });
    }

    /** Called by the page: the title of the top bar. */
    @JavascriptInterface
    public void setTitle(final String title) {
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            @Override
            public void run() {
                if (topBar != null && getRootView() != null) {
                    topBar.setTitle(title);
                }
            }
        });
    }

    @Override
    public void release() {
        // Popups are closed before the bars and the base page are released.
        if (topBar != null) {
            topBar.closeAllPopups();
        }
        if (bottomBar != null) {
            bottomBar.release();
        }
        super.release();
    }
}
