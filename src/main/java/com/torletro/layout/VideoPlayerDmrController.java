package com.torletro.layout;

import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import com.torletro.huf4android.HufHost;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

/**
 * The page shown while this device renders a video for a media controller (DMR): it shows the
 * title and cover image it is given; the back button leaves the page.
 */
public class VideoPlayerDmrController extends BasePage {
    private PageImageLoader imageLoader = null;

    public VideoPlayerDmrController(HufHost host) {
        super(host, PageType.VideoPlayerDMR);
    }

    @Override
    public int getBGDrawable() {
        return R.drawable.bg;
    }

    @Override
    public void activate() {
        super.activate();
        View root = getRootView();
        // Without a root view nothing is wired up, and a later activate tries again.
        if (root == null) {
            return;
        }
        View back = root.findViewById(R.id.TopBackButton);
        if (back != null) {
            // A new listener is set on each activate and replaces any earlier one, so repeated
            // activation adds no duplicates.
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitPage();
                }
            });
        }
        // Created once per activation and recycled and cleared in deactivate. Without a host no
        // loader exists, and covers are not loaded.
        if (imageLoader == null && mHufHost != null) {
            imageLoader = new PageImageLoader(mHufHost, this, R.id.dmrCoverLayout, R.id.dmrCover);
        }
    }

    @Override
    public void deactivate() {
        super.deactivate();
        if (imageLoader != null) {
            imageLoader.recycle();
            imageLoader = null;
        }
    }

    /** Called by the page: the title and cover (content://, http, assets "images/..." or a file). */
    @JavascriptInterface
    public void setMediaInfo(final String title, final String coverUri) {
        // JavaScript interface methods run on a WebView background thread, so all view work is
        // posted to the UI thread.
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            @Override
            public void run() {
                View root = getRootView();
                if (root == null) {
                    return;
                }
                TextView titleView = (TextView) root.findViewById(R.id.dmrTitle);
                if (titleView != null) {
                    // A null title clears the text rather than leaving the previous title.
                    titleView.setText(title == null ? "" : title);
                }
                // Read once on the UI thread. The worker keeps this reference even if deactivate
                // clears the field afterwards.
                final PageImageLoader loader = imageLoader;
                // A null or empty cover starts no load, so the previous image stays in place.
                if (loader != null && coverUri != null && coverUri.length() > 0) {
                    // loading may block on the network, so it runs off the UI thread
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            loader.loadImage(coverUri);
                        }
                    }).start();
                }
            }
        });
    }
}
