/*
 * Builds the home page: three thumbnail sections (photo, music, video) and buttons that push
 * browser or About pages. The first activate creates each BitmapSwitcher with its container,
 * button, two image views, border drawable, clip rectangle and default drawable. preConfigChanged
 * detaches the sections, and a later activate detaches them again and binds each to its container
 * in the current root view. setIcon shows a path in one section, and release recycles whichever
 * sections exist.
 */
package com.torletro.layout;

import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.torletro.ads.FlurryAnalytics;
import com.torletro.huf4android.HufHost;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

import java.util.HashMap;

public class HomeLayout extends BasePage {
	private static final String LOG_TAG = HomeLayout.class.getSimpleName();

	/**
	 * Stays null until the first activate; setIcon and unloadSections need it set.
	 */
	private BitmapSwitcher photoSection = null;
	private BitmapSwitcher videoSection = null;
	private BitmapSwitcher musicSection = null;

	public HomeLayout(HufHost hufHost) {
		super(hufHost, PageType.Home);
	}

	@Override
	public int getBGDrawable() {
		return R.drawable.home_bg;
	}

	/**
	 * Sends the "[Home]NavigateTo" analytics event with the destination page name under "Target".
	 */
	private static void logNavigation(String target) {
		HashMap<String, String> params = new HashMap<>();
		params.put("Target", target);
		FlurryAnalytics.logEvent("[Home]NavigateTo", params);
	}

	/**
	 * Calls detachView on every argument with no null check, so callers pass sections only after
	 * activate has created them.
	 */
	private static void unloadSections(BitmapSwitcher... sections) {
		if (sections != null && sections.length > 0) {
			for (BitmapSwitcher s : sections)
				s.detachView();
		}
	}

	private void bindSection(BitmapSwitcher viewSwitcher) {
		// getViewIndex serves as the container view id; the ViewGroup found under the current root
		// becomes the section's host.
		ViewGroup vg = (ViewGroup)getRootView().findViewById(viewSwitcher.getViewIndex());
		viewSwitcher.attachTo(vg);
	}

	@Override
	public void preConfigChanged() {
		Log.v(LOG_TAG, "preConfigChanged");
		// Detaches all three sections before the configuration change; the next activate binds
		// them into the new views.
		unloadSections(photoSection, musicSection, videoSection);
	}

	@Override
	public void activate() {
		final HufHost hufHost = mHufHost;

		// The first call builds the section and shows its default drawable. Later calls keep the
		// same object and move it into the current root's container.
		if (photoSection == null) {
			photoSection = new BitmapSwitcher(hufHost, this,
					R.id.layoutPhoto,
					R.id.buttonPhoto,
					R.id.ImageViewPhoto1,
					R.id.ImageViewPhoto2);
			photoSection.setEffectLevel(R.drawable.home_img_border_photo);
			// The clip rectangle comes from an int array resource for each section, so the three
			// can be tuned separately.
			photoSection.setClipRect(hufHost.getResources().getIntArray(R.array.home_thumbnail_rect_photo));
			photoSection.showResource(R.drawable.home_img_default_photo);
		} else {
			unloadSections(photoSection);
			bindSection(photoSection);
		}

		if (musicSection == null) {

			musicSection = new BitmapSwitcher(hufHost, this,
					R.id.layoutMusic,
					R.id.buttonMusic,
					R.id.ImageViewMusic1,
					R.id.ImageViewMusic2);
			musicSection.setEffectLevel(R.drawable.home_img_border_music);
			musicSection.setClipRect(hufHost.getResources().getIntArray(R.array.home_thumbnail_rect_music));
			musicSection.showResource(R.drawable.home_img_default_music);
		} else {
			unloadSections(musicSection);
			bindSection(musicSection);
		}

		if (videoSection == null) {
			videoSection = new BitmapSwitcher(hufHost, this,
					R.id.layoutVideo,
					R.id.buttonVideo,
					R.id.ImageViewVideo1,
					R.id.ImageViewVideo2);
			videoSection.setEffectLevel(R.drawable.home_img_border_video);
			videoSection.setClipRect(hufHost.getResources().getIntArray(R.array.home_thumbnail_rect_video));
			videoSection.showResource(R.drawable.home_img_default_video);
		} else {
			unloadSections(videoSection);
			bindSection(videoSection);
		}

		Log.v(LOG_TAG, "initButton");
		getRootView().findViewById(R.id.buttonMusic).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener removes itself on the first tap, so repeated taps cannot push the
				// browser twice. The next activate installs it again.
				getRootView().findViewById(R.id.buttonMusic).setOnClickListener(null);
				logNavigation(PageType.MusicBrowser.getName());
				ViewLayoutManager v_mgr = getLayoutManager();
				if (v_mgr != null)
					v_mgr.pushView(PageType.MusicBrowser.getName());
			}
		});
		getRootView().findViewById(R.id.buttonPhoto).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getRootView().findViewById(R.id.buttonPhoto).setOnClickListener(null);
				logNavigation(PageType.PhotoBrowser.getName());
				ViewLayoutManager v_mgr = getLayoutManager();
				if (v_mgr != null)
					v_mgr.pushView(PageType.PhotoBrowser.getName());
			}
		});
		getRootView().findViewById(R.id.buttonVideo).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getRootView().findViewById(R.id.buttonVideo).setOnClickListener(null);
				logNavigation(PageType.VideoBrowser.getName());
				ViewLayoutManager v_mgr = getLayoutManager();
				if (v_mgr != null)
					v_mgr.pushView(PageType.VideoBrowser.getName());
			}
		});
		getRootView().findViewById(R.id.imageButtonAbout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same single-use listener, but About navigation is not logged to analytics.
				getRootView().findViewById(R.id.imageButtonAbout).setOnClickListener(null);
				ViewLayoutManager v_mgr = getLayoutManager();
				if (v_mgr != null)
					v_mgr.pushView(PageType.About.getName());
			}
		});
	}

	@Override
	public void postConfigChanged() {
		Log.v(LOG_TAG, "postConfigChanged");
	}

	@Override
	public void release() {
		// Sections never created are null and skipped; only existing ones are recycled after the
		// base class release.
		super.release();

		BitmapSwitcher[] bg_sections = {
				photoSection,
				musicSection,
				videoSection,
		};

		if (bg_sections.length > 0) {
			for (BitmapSwitcher s : bg_sections) {
				if (s != null)
					s.recycle();
			}
		}
	}

	public void setIcon(String type, String path) {
		Log.v(LOG_TAG, "setIcon: " + type + " " + path);
		// Types are matched exactly and case-sensitively by compareTo; any other string is
		// ignored. For example, "video" changes nothing while "Video" updates the video section.
		if (type.compareTo("Video") == 0) {
			videoSection.showPath(path);
		} else if (type.compareTo("Music") == 0) {
			musicSection.showPath(path);
		} else if (type.compareTo("Photo") == 0) {
			photoSection.showPath(path);
		}
	}

	public void resetTabbarHightlight() {
		// Delegates to the bottom bar's static reset of its selected view id.
		com.torletro.widget.BottomBar.resetSelectedViewId();
	}
}
