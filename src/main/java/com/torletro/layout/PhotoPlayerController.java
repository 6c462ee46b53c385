/*
 * Drives the photo viewer page. It inflates and attaches the player controls and the drawing
 * surface, and forwards button and media-key events to script functions through HufHost. Script
 * calls toggle popups, buttons and the loading layer by setting a flag and posting a UI-thread
 * task. A SparseArray holds per-image layouts whose animated alpha, angle, scale and shift are set
 * by script commands and changed by the touch and gesture handlers. A 10 ms timer renders frames
 * on its own thread, but only after startDrawPhotoCanvas marks a frame pending, so changes to
 * those values need that call to appear.
 */
package com.torletro.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;

import com.torletro.media.MediaSource;
import com.torletro.huf4android.GestureListener;
import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.PhotoPlayerView;
import com.torletro.huf4android.TouchGestureDetector;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;
import com.torletro.widget.ControlBar;
import com.torletro.widget.SingleLineTextView;

import java.util.Timer;

/**
 * Page of type PhotoPlayer; most UI paths read playerView, which activate inflates, so activate
 * comes before them.
 */
public class PhotoPlayerController extends BasePage {
	static final String logTag = PhotoPlayerController.class.getSimpleName();

	// Cached views; these will be "shared" with player pop-up.
	private Handler uiHandler = null;
	/**
	 * Supplied by the constructor and moved into the photoDisplay container on activation; the
	 * same instance is reused across configuration changes.
	 */
	private SurfaceView surfaceView = null;
	/**
	 * Created lazily by ShowEnhancePopupTask and kept for reuse; null until the popup is first
	 * shown.
	 */
	PopupWindow photoEnhancePopup = null;
	/**
	 * Inflated once in activate and kept across deactivate, so later activations rewire listeners
	 * on the same view.
	 */
	View playerView = null;
	/**
	 * Used only before Honeycomb, where the controls are shown in this popup instead of being
	 * added to the layout.
	 */
	private PopupWindow playerPopup = null;
	/**
	 * True between gesture start and end or any unknown gesture state; while true,
	 * PhotoTouchListener skips the single-touch handlers.
	 */
	boolean gestureActive = false;
	/**
	 * These flags hold the desired UI state read by posted tasks; their setters change a flag
	 * first and post a task only when the value actually changes.
	 */
	boolean loading = false;
	boolean magicButtonVisible = true;
	boolean magicButtonEnabled = false;
	boolean saveEnabled = false;
	boolean saveAsEnabled = false;
	boolean resetEnabled = false;
	/**
	 * Compared against "Stop" exactly; any other string selects the pause icon.
	 */
	String playState = "Stop";

	/**
	 * Last known size of photoDisplay, kept so getDisplayWidth and getDisplayHeight still return a
	 * value when the root view is gone; 0 before any measurement.
	 */
	private int displayWidth = 0;
	private int displayHeight = 0;	
	/**
	 * True between activate and deactivate; postConfigChanged restores views and the timer only
	 * while this is set.
	 */
	private boolean active = false;
	
	// PowerDVD misc dialogs
	PopupWindow deletePopup = null;

	// Delete dialog ScriptInterface
	@JavascriptInterface
	public void showHideDeletePopup(final boolean bShow) {
		// Show and dismiss both run on the UI thread; the dismiss task checks isShowing, so a
		// repeated hide does nothing.
		HufHost.runOnUiThread(mHufHost, bShow ? showDeletePopupTask : dismissDeletePopupTask);
		// Passes the same flag to setAnimatedVisible on both bars, on the calling thread.
		setControlBarVisible(bShow);
	}

	@JavascriptInterface
	public boolean isDeletePopupShowing() {
		// False until ShowDeletePopupTask has created the popup.
		return deletePopup != null && deletePopup.isShowing();
	}

	@JavascriptInterface
	public void setupDeleteButtonVisibility(final boolean visible) {
		// The lookup happens on the calling thread, but the visibility change is posted to the UI
		// thread; the layout may lack this button, hence the null check.
		View view = playerView.findViewById(R.id.btnDelete);
		if (view != null) {
			HufHost.runOnUiThread(mHufHost, new SetViewVisibilityTask(this, view, visible));
		}
	}

	/**
	 * Construct PhotoPlayerController on given activity
	 */
	public PhotoPlayerController(HufHost hufHost, PhotoPlayerView canvas, SurfaceView surfaceView) {
		super(hufHost, PageType.PhotoPlayer);
		// Handler bound to the constructing thread's looper; it posts and cancels the delayed
		// single-tap task.
		uiHandler = new Handler();
		// The canvas is held only weakly; draw paths read it through imageRef.get() and skip
		// canvas calls once that returns null.
		this.canvasRef = new WeakImageRef(this, canvas);
		// Gives the canvas a back reference to this controller.
		canvas.setPhotoPlayerController(this);
		this.surfaceView = surfaceView;
		// gestureListener is a field initialiser, and field initialisers run before the
		// constructor body, so it is already set here.
		gestureDetector = new TouchGestureDetector(gestureListener);
	}

	@Override
	public void release() {
		// Draw paths dereference canvasRef, so drawing should be stopped with
		// cancelDrawPhotoCanvas before this runs.
		canvasRef = null;
	}

	@Override
	public int getBGDrawable() {
		return -1;
	}

	@Override
	public void preConfigChanged() {
		super.preConfigChanged();

		// detach view
		cancelDrawPhotoCanvas();
		detachSurfaceView();
		detachPlayerUi();
	}

	@Override
	public void activate() {
		// Inflated only once; later activations reuse the view and rewire the same listeners.
		if (playerView == null) {
			Log.v(logTag, "init PlayerUiView");
			playerView = ((LayoutInflater) mHufHost.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.photo_player_ui, null, false);
		}
		if (playerView != null) {
			playerView.findViewById(R.id.TopBackButton).setOnClickListener(backClickListener);
			playerView.findViewById(R.id.btnPrevious).setOnClickListener(previousClickListener);
			playerView.findViewById(R.id.btnPlayPause).setOnClickListener(playPauseClickListener);
			playerView.findViewById(R.id.btnNext).setOnClickListener(nextClickListener);
			playerView.findViewById(R.id.btnMagic).setOnClickListener(magicClickListener);
			playerView.findViewById(R.id.photoPlayerUI).setOnTouchListener(photoTouchListener);

			// With exactly one photo both navigation buttons are disabled; photoCount starts at 0,
			// which leaves them enabled until updatePhotoCount sets it.
			playerView.findViewById(R.id.btnNext).setEnabled(photoCount != 1);
			playerView.findViewById(R.id.btnPrevious).setEnabled(photoCount != 1);
			// Passing true still hides the button unless the photo browser page shows Local media.
			showMagicButton(true);

			// The layout may lack a delete button, so it is wired only when found.
			View btnDelete = playerView.findViewById(R.id.btnDelete);
			if (btnDelete != null) {
				btnDelete.setOnClickListener(deleteClickListener);
			}
		}
		// Before Honeycomb the controls are hosted in a popup sized to the display; from Honeycomb
		// on they are added to the layerPhotoPlayerUI container.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			if (this.playerPopup == null) {
				Log.v(logTag, "init PlayerUIViewPW");
				this.playerPopup = new PopupWindow(playerView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, false);
			}
		}
		active = true;
        // Controls go in first, then the surface is moved into photoDisplay, then the draw timer
        // starts if none is running.
        attachPlayerUi();
        attachSurfaceView();
        initDrawPhotoCanvas();
	}

	@Override
	public void postConfigChanged() {
		super.postConfigChanged();
		// Reapplies the cached play state, magic enabled flag and loading flag to the views
		// directly, giving the same result the posted tasks would.
		if (active) {
			if (playerView != null) {
				ImageButton playPause = (ImageButton) playerView.findViewById(R.id.btnPlayPause);
				playPause.setImageResource((playState.compareTo("Stop") == 0) ? R.drawable.state_controller_play : R.drawable.state_controller_pause);
				ImageButton magic = (ImageButton) playerView.findViewById(R.id.btnMagic);
				magic.setEnabled(magicButtonEnabled);
				View layerLoading = playerView.findViewById(R.id.layerLoading);
				layerLoading.setVisibility(loading ? View.VISIBLE : View.GONE);
			}
			attachSurfaceView();
			initDrawPhotoCanvas();
		}
	}

	@Override
	public void deactivate() {
		super.deactivate();

		active = false;

		((ControlBar)playerView.findViewById(R.id.layerTopUI)).resetState();
		((ControlBar)playerView.findViewById(R.id.layerBottomUI)).resetState();
		
		// Tells the script side to stop, then removes the controls, stops the timer, drops all
		// image layouts and removes the surface.
		stopPlayback();
		
		detachPlayerUi();
		cancelDrawPhotoCanvas();
		// Clearing the array restarts effect handles at 0; currentEffect and the other slots keep
		// their old layouts until setCurrImageEffect is called again.
		imageEffects.clear();
		detachSurfaceView();
	}

	/** Attach player UI to it's default host view */
	private void attachPlayerUi() {
		// Looked up on every platform; before Honeycomb the container only serves as the popup's
		// anchor.
		RelativeLayout parent = (RelativeLayout) getRootView().findViewById(R.id.layerPhotoPlayerUI);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			if (playerPopup != null) {
				// The popup is sized to the full display size reported by the host and placed at
				// the top-left corner.
				final Point displaySize = mHufHost.getHufPalCore().getDisplaySize();
				playerPopup.setWidth(displaySize.x);
				playerPopup.setHeight(displaySize.y);
				playerPopup.showAtLocation(parent, Gravity.TOP | Gravity.LEFT, 0, 0);
			}
		} else {
			// Adding only when the view has no parent keeps repeated calls from activate and
			// onResume from adding it twice, which would throw.
			if (playerView != null && playerView.getParent() == null) {
				parent.addView(playerView);
			}
		}
	}

	/** Detach player UI from host */
	private void detachPlayerUi() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			if (playerPopup != null) {
				playerPopup.dismiss();
			}
		} else {
			if (playerView != null && playerView.getParent() != null) {
				((RelativeLayout) playerView.getParent()).removeView(playerView);
			}
		}
	}

    private void attachSurfaceView() {
    	// Detaching first and then clearing photoDisplay leaves the surface without a parent and
    	// as the container's only child, filling it.
    	detachSurfaceView();
    	RelativeLayout parent = (RelativeLayout)getRootView().findViewById(R.id.photoDisplay);
    	parent.removeAllViews();
    	parent.addView(surfaceView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }
    
    private void detachSurfaceView() {
    	if (surfaceView != null && surfaceView.getParent() != null) {
    		ViewGroup parent = (ViewGroup)surfaceView.getParent();
    		parent.removeView(surfaceView);
    	}
    }
	
	/**
	 * Builds a new popup on each call; ShowEnhancePopupTask calls it only while the popup field is
	 * null.
	 */
	protected final PopupWindow createPhotoEnhancePopup() {
		LayoutInflater inflater = (LayoutInflater) mHufHost.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.popup_photoenhance, null, false);
		popupView.findViewById(R.id.btnAutoFix).setOnClickListener(autoFixClickListener);
		popupView.findViewById(R.id.btnAutoLighting).setOnClickListener(autoLightingClickListener);
		popupView.findViewById(R.id.btnAutoContrast).setOnClickListener(autoContrastClickListener);
		popupView.findViewById(R.id.btnAutoBalance).setOnClickListener(autoBalanceClickListener);
		popupView.findViewById(R.id.btnReset).setOnClickListener(resetClickListener);
		popupView.findViewById(R.id.btnSave).setOnClickListener(saveClickListener);
		popupView.findViewById(R.id.btnSaveAs).setOnClickListener(saveAsClickListener);
		popupView.findViewById(R.id.btnReset).setEnabled(resetEnabled);
		popupView.findViewById(R.id.btnSave).setEnabled(saveEnabled);
		popupView.findViewById(R.id.btnSaveAs).setEnabled(saveAsEnabled);
		// At creation all three labels take their colour from saveAsEnabled; EnhanceButtonsTask
		// later colours each label from its own flag.
		int color = saveAsEnabled ? Color.BLACK : Color.GRAY;
		((SingleLineTextView) popupView.findViewById(R.id.btnResetText)).setTextColor(color);
		((SingleLineTextView) popupView.findViewById(R.id.btnSaveText)).setTextColor(color);
		((SingleLineTextView) popupView.findViewById(R.id.btnSaveAsText)).setTextColor(color);

		// Creating the PopupWindow
		PopupWindow photoEnhancePopup = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		// Focusable, outside-touchable and given a background, so a touch outside closes the popup
		// and runs enhancePopupDismissListener.
		photoEnhancePopup.setBackgroundDrawable(new BitmapDrawable(mHufHost.getResources()));
		photoEnhancePopup.setOutsideTouchable(true);
		photoEnhancePopup.setOnDismissListener(enhancePopupDismissListener);
		return photoEnhancePopup;
	}

	private View getPhotoDisplayView() {
		final View rootView = getRootView();
		// Null while no root view exists.
		return (rootView == null) ? null : rootView.findViewById(R.id.photoDisplay);
	}

	final int getDisplayWidth() {
		final View display = getPhotoDisplayView();
		// Refreshes the cache only when the display view exists; otherwise returns the last width
		// seen.
		if (display != null)
			displayWidth = display.getWidth();
		return displayWidth;
	}

	final int getDisplayHeight() {
		final View display = getPhotoDisplayView();
		if (display != null)
			displayHeight = display.getHeight();
		return displayHeight;
	}

	// Bottom control bar ScriptInterface
	@JavascriptInterface
	public void showHideControlBar(final boolean bHide) {
		// True shows the bars, which hide again on their timer (setAnimatedVisible(false));
		// false calls hideBar() on both bars.
		if (bHide) {
			setControlBarVisible(false);
		} else {
			((ControlBar) playerView.findViewById(R.id.layerTopUI)).hideBar();
			((ControlBar) playerView.findViewById(R.id.layerBottomUI)).hideBar();
		}
	}
	
	/**
	 * Applies the same flag to the top and bottom bars.
	 */
	void setControlBarVisible(boolean bVisible) {
		((ControlBar) playerView.findViewById(R.id.layerTopUI)).setAnimatedVisible(bVisible);
		((ControlBar) playerView.findViewById(R.id.layerBottomUI)).setAnimatedVisible(bVisible);
	}

	// ScriptInterface
	public void showHideLoading(boolean show) {
		// Posting only on a change avoids redundant UI work; LoadingUpdater reads the flag when it
		// runs, so rapid toggles end in the latest value.
		if (loading != show) {
			loading = show;
			mHufHost.runOnUiThread(loadingUpdater);
		}
	}

	// Photo Enhance ScriptInterface
	@JavascriptInterface
	public boolean isPhotoEhancePopupShowed() {
		return photoEnhancePopup != null && photoEnhancePopup.isShowing();
	}

	@JavascriptInterface
	public void showHidePhotoEnhancePopup(final boolean bShow) {
		// Show or dismiss runs on the UI thread, while the bars get the same flag on the calling
		// thread.
		if (bShow)
			mHufHost.runOnUiThread(showEnhancePopupTask);
		else
			mHufHost.runOnUiThread(dismissEnhancePopupTask);

		setControlBarVisible(bShow);
	}

	// ScriptInterface
	@JavascriptInterface
	public void showMagicButton(boolean visible) {
		// The button may be visible only when the photo browser page exists and its media source
		// is Local; otherwise the request is forced to false.
		ViewLayoutManager layoutManager = getLayoutManager();
		int isLocalPhoto = 0;
		PhotoBrowserPage pbPage = null;
		if (layoutManager != null) {
			pbPage = (PhotoBrowserPage) layoutManager.getController(PageType.PhotoBrowser);
			if (pbPage != null && pbPage.getMediaSource() == MediaSource.Local)
				isLocalPhoto = 1;
		}
		if (isLocalPhoto == 0)
			visible = false;
		// magicButtonVisible starts true, so the call in activate posts a task only when the
		// request resolves to false.
		if (magicButtonVisible != visible) {
			magicButtonVisible = visible;
			mHufHost.runOnUiThread(magicVisibilityTask);
		}
	}

	public void enableMagicButton(boolean enable) {
		if (magicButtonEnabled != enable) {
			magicButtonEnabled = enable;
			mHufHost.runOnUiThread(magicEnabledTask);
		}
	}

	/**
	 * Each of these three setters updates its own flag and, only on a change, posts the shared
	 * EnhanceButtonsTask, which reapplies all three flags.
	 */
	public void enablePhotoEnhanceSaveButton(boolean enable) {
		if (saveEnabled != enable) {
			saveEnabled = enable;
			mHufHost.runOnUiThread(enhanceButtonsTask);
		}
	}

	public void enablePhotoEnhanceSaveAsButton(boolean enable) {
		if (saveAsEnabled != enable) {
			saveAsEnabled = enable;
			mHufHost.runOnUiThread(enhanceButtonsTask);
		}
	}

	public void enablePhotoEnhanceResetButton(boolean enable) {
		if (resetEnabled != enable) {
			resetEnabled = enable;
			mHufHost.runOnUiThread(enhanceButtonsTask);
		}
	}

	public void setPlayPauseButton(String state) {
		// state must be non-null; the match is exact and case-sensitive.
		if (playState.compareTo(state) != 0) {
			playState = state;
			mHufHost.runOnUiThread(playPauseIconTask);
		}
	}

	/**
	 * Numeric play state used by the touch and media-key handlers; only updatePlayState changes
	 * it.
	 */
	private int playStateCode = PLAY_STATE_STOP;
	private int photoCount = 0;

	public void updatePlayState(String playState) {
		// Only "Play" and "Stop" are recognised; any other string leaves the code unchanged.
		if ("Play".compareTo(playState) == 0)
			playStateCode = PLAY_STATE_PLAY;
		else if ("Stop".compareTo(playState) == 0)
			playStateCode = PLAY_STATE_STOP;
	}

	public void updatePhotoCount(int count) {
		photoCount = count;
	}

	public static final int PLAY_STATE_STOP = 0;
	public static final int PLAY_STATE_PLAY = 1;

	// Draw photo
	SparseArray imageEffects = new SparseArray();

	public int createImageEffect(int imageId) {
		ImageFitLayout imageLayout = new ImageFitLayout(this, imageId);
		// A new handle is one more than the largest key, since SparseArray keys are sorted; after
		// pruning to keys 3, 4, 5 and 7 the next is 8, and an empty array starts at 0.
		int effectHandle = imageEffects.size() > 0 ? (imageEffects.keyAt(imageEffects.size() - 1) + 1) : 0;
		imageEffects.append(effectHandle, (Object) imageLayout);
		return effectHandle;
	}

	/**
	 * Set the effects of the current, previous, overlay and next images to be displayed.
	 * 
	 * @param current id of current effect
	 * @param prev id of previous effect
	 * @param next id of next effect
	 * @param overlay id of overlay effect
	 */
	public void setCurrImageEffect(int current, int prev, int next, int overlay) {
		// effects are already defined
		currentEffect = (ImageFitLayout) imageEffects.get(current);
		// Unknown handles yield null, which the draw and touch code treat as an empty slot.
		previousEffect = (ImageFitLayout) imageEffects.get(prev);
		overlayEffect = (ImageFitLayout) imageEffects.get(overlay);
		nextEffect = (ImageFitLayout) imageEffects.get(next);

		// clean sparse array
		for (int i = 0; i < imageEffects.size();) {
			int index = imageEffects.keyAt(i);
			if (index != current && index != prev && index != overlay && index != next)
				imageEffects.remove(index);
			else
				i++;
		}
	}

	/**
	 * Callback for image effect command
	 * 
	 * @param effectHandle the effect id
	 * @param key key of the value to be changed
	 * @param operation reset/assign
	 * @param timeInterval effect duration
	 * @param value target value
	 */
	public void procImageEffectCommand(int effectHandle, String key, String operation, long timeInterval, String value) {
		// Commands for unknown or already pruned handles are ignored.
		ImageFitLayout imageLayout = (ImageFitLayout) imageEffects.get(effectHandle);
		if (imageLayout == null)
			return;

		AnimatedValue targetValue = null;
		// determine the target value
		if ("alpha".compareTo(key) == 0)
			targetValue = imageLayout.fadeValue;
		else if ("angle".compareTo(key) == 0)
			targetValue = imageLayout.rotation;
		else if ("scale".compareTo(key) == 0)
			targetValue = imageLayout.zoomValue;
		else if ("moveX".compareTo(key) == 0)
			targetValue = imageLayout.shiftX;
		else if ("moveY".compareTo(key) == 0)
			targetValue = imageLayout.shiftY;
		else if ("updateBasicScale".compareTo(key) == 0) {
			// Here the operation string carries a flag: "true" passes true to refresh, and
			// anything else passes false.
			imageLayout.refresh(operation.compareTo("true") == 0);
			return;
		}
		else if ("ResetToDefault".compareTo(key) == 0) {
			// Resets alpha, angle and shifts to 0 and scale to the fitted scale; targetValue stays
			// null, so the method returns right after this.
			imageLayout.fadeValue.setValue(0f);
			imageLayout.rotation.setValue(0f);
			imageLayout.shiftX.setValue(0f);
			imageLayout.shiftY.setValue(0f);
			imageLayout.zoomValue.setValue(imageLayout.currentScale());
		}
		// From here on, value must be "BasicScale", meaning the layout's fitted scale, or a
		// number, since Float.valueOf throws on anything else; Reset animates over timeInterval,
		// Assign sets at once, and any other operation changes nothing.
		if (targetValue == null)
			return;

		// determine the target value
		float actualVal = ("BasicScale".compareTo(value) == 0) ? imageLayout.currentScale() : Float.valueOf(value);

		// determine the operation on the target value
		if ("Reset".compareTo(operation) == 0)
			targetValue.animateTo(timeInterval, actualVal, null);
		else if ("Assign".compareTo(operation) == 0)
			targetValue.setValue(actualVal);
	}

	public void reinitImageEffect() {
		if (currentEffect != null) {
			// The photo counts as fitted only when its zoom equals the fitted scale exactly; that
			// flag goes to each refresh, and a zoomed photo is re-clamped by fitPhotoToScreen
			// afterwards.
			boolean fitToScreen = currentEffect.currentScale() == currentEffect.zoomValue.getValue();
			if (nextEffect != null)
				nextEffect.refresh(fitToScreen);
			currentEffect.refresh(fitToScreen);
			if (previousEffect != null)
				previousEffect.refresh(fitToScreen);
			if (!fitToScreen) {
				fitPhotoToScreen();
			}
		}
	}

	private ImageFitLayout currentEffect = null;
	private ImageFitLayout overlayEffect = null;
	private ImageFitLayout previousEffect = null;
	private ImageFitLayout nextEffect = null;
	private Timer drawTimer = null;
	/**
	 * Set by startDrawPhotoCanvas and read on the timer thread; doDrawPhotoCanvas keeps it true
	 * while an animation runs, so frames continue until animations finish.
	 */
	private Boolean drawPending = false;
	/**
	 * Requests one extra draw of the current image with the preview flag off, after animations
	 * settle.
	 */
	private boolean forceRedraw = false;

	TouchGestureDetector gestureDetector;

	/**
	 * Weak holder of the canvas view; imageRef.get() returns null once the view is gone.
	 */
	WeakImageRef canvasRef = null;

	// Touch handling
	private boolean pinchInProgress = false;
	private boolean dragging = false;
	boolean tapPending = false;
	private boolean zooming = false;
	private boolean swipeDetected = false;
	private PointF touchDownPoint = null;
	private PointF lastTouchPoint = null;
	private PointF previousTouchPoint = null;
	private Bounds gestureState = null;
	private float gestureScale = 0f;
	private float previousScale = 0f;
	private PointF zoomFocus = null;
	private PointF pinchStartPosition = null;

	/**
	 * Zoom limits relative to the fitted scale, from 1x to 20x.
	 */
	protected static final float[] zoomRange = { 1.0f, 20f };

	/** Touching photo to show/hide UI events */
	private Runnable singleTapTask = new SingleTapTask(this);

	public void onPhotoDisplayTouchStart(float x, float y) {
		// Touches are ignored while a frame is pending, so touchDownPoint stays null and the move
		// and tap paths skip that touch; each accepted touch tells the script to stop playback.
		if (!drawPending) {
			stopPlayback();
			touchDownPoint = new PointF(x, y);
			lastTouchPoint = touchDownPoint;
		}
	}

	/**
	 * Time of the previous drag step; the gap to the next step becomes that step's shiftX
	 * animation duration.
	 */
	private long lastMoveTime = 0;

	public void onPhotoDisplayTouchMove(float x, float y) {
		if (!pinchInProgress && touchDownPoint != null) {
			PointF motion = new PointF(x - touchDownPoint.x, y - touchDownPoint.y);
			// A drag starts once the finger moves more than 5 pixels from the down point on either
			// axis; a move of (4, 6) qualifies, while (5, 5) does not.
			if (!dragging && (Math.abs(motion.x) > 5 || Math.abs(motion.y) > 5))
				dragging = true;
			if (dragging) {
				previousTouchPoint = lastTouchPoint;
				lastTouchPoint = new PointF(x, y);
				if (currentEffect != null && lastTouchPoint != null && previousTouchPoint != null) {
					long curTime = System.currentTimeMillis();
					long timeInterval = curTime - lastMoveTime;
					lastMoveTime = curTime;
					PointF motionDelta = new PointF(lastTouchPoint.x - previousTouchPoint.x, lastTouchPoint.y - previousTouchPoint.y);
					// When the target zoom equals the fitted scale, vertical motion is dropped, so
					// a fitted photo only slides sideways.
					if (currentEffect.zoomValue.targetValue == currentEffect.currentScale())
						motionDelta.y = 0f;
					// The screen delta is turned into image axes by the current angle; x is
					// animated over the time since the last move, while y is set immediately.
					PointF rotated = rotatePoint(currentEffect.rotation.getValue(), motionDelta.x, motionDelta.y);
					currentEffect.shiftX.animateTo(timeInterval, currentEffect.shiftX.getValue() + rotated.x, null);
					currentEffect.shiftY.setValue(currentEffect.shiftY.getValue() + rotated.y);
					startDrawPhotoCanvas(false);
				}
			}
		}
	}

	public void onPhotoDisplayTouchEnd(float x, float y) {
		if (currentEffect != null) {
			if (dragging) {
				float shiftDx = 0f;
				// Angles count in half-turns, so (rotation % 2) * 2 gives a quarter-turn step from
				// 0 to 3, e.g. 2.5 gives 1; each case picks the shift component lying along the
				// screen's x axis.
				switch ((int) ((currentEffect.rotation.targetValue % 2) * 2)) {
				case 0:
					shiftDx = currentEffect.shiftX.getValue();
					break;
				case 1:
					shiftDx = -currentEffect.shiftY.getValue();
					break;
				case 2:
					shiftDx = -currentEffect.shiftX.getValue();
					break;
				case 3:
					shiftDx = currentEffect.shiftY.getValue();
					break;
				}
				// A drag ending more than 30 pixels past the offset asks the script for the next
				// (+1) or previous (-1) photo, e.g. offsetX 0 and shiftDx -40 gives 40 > 30, so
				// next; otherwise the photo is clamped back into view.
				ImageOffset offset = currentEffect.computeOffset();
				if (offset.offsetX - shiftDx > 30)
					scrollToPhoto(1);
				else if (shiftDx - offset.offsetY > 30)
					scrollToPhoto(-1);
				else
					fitPhotoToScreen();
			}
			else if (playStateCode == PLAY_STATE_STOP && !pinchInProgress && touchDownPoint != null) {
				// Only while stopped: a first tap schedules SingleTapTask after 300 ms, and a
				// second tap inside that window cancels it and toggles double-tap zoom instead.
				if (!tapPending) {
					uiHandler.postDelayed(singleTapTask, 300);
					tapPending = true;
				}
				else {
					uiHandler.removeCallbacks(singleTapTask);
					tapPending = false;
					dbClickZoomPhoto();
					fitPhotoToScreen();
				}
			}
			// Clears per-touch state for the next touch.
			touchDownPoint = null;
			dragging = false;
			swipeDetected = false;
			zooming = false;
			pinchInProgress = false;
		}
	}

	public void onPhotoDisplayGestureStart(float scale, float rotation, float x, float y) {
		if (currentEffect != null) {
			stopPlayback();
			pinchInProgress = true;
			// Bounds captures the gesture's starting values; its top field is later compared with
			// the rotation argument to detect a swipe.
			gestureState = new Bounds(this, scale, rotation, x, y);
			gestureScale = scale;
			// The shift at gesture start anchors the focus correction applied while zooming.
			pinchStartPosition = new PointF(currentEffect.shiftX.getValue(), currentEffect.shiftY.getValue());
		}
	}

	public void onPhotoDisplayGestureChange(float scale, float rotation, float x, float y) {
		if (dragging || gestureState == null)
			return;

		if (!zooming && !swipeDetected) {
			// Until classified, a scale above 1.08 or below 0.92 makes the gesture a zoom;
			// otherwise a rotation more than 10 away from the start makes it a swipe, and it stays
			// whichever it first becomes.
			if (scale > 1.08 || scale < 0.92) {
				zooming = true;
				// Reset to 1 so the first zoom step applies the whole reported scale, e.g. 1.10 /
				// 1 = 1.10.
				gestureScale = 1f;
				zoomFocus = new PointF(x, y);
			}
			else {
				if (Math.abs(rotation - gestureState.top) > 10)
					swipeDetected = true;
			}
		}
		if (zooming) {
			previousScale = gestureScale;
			gestureScale = scale;
			if (currentEffect != null) {
				// The new relative zoom is scale / previous scale times the current relative zoom,
				// clamped to zoomRange; e.g. 1.2 / 1.1 × 2.0 ≈ 2.18.
				float newZoom = gestureScale / previousScale * (currentEffect.zoomValue.getValue() / currentEffect.currentScale());
				newZoom = Math.max(zoomRange[0], Math.min(newZoom, zoomRange[1]));
				currentEffect.zoomValue.setValue(newZoom * currentEffect.currentScale());
				// While zoomed in, the shift moves by the scale change times the focus offset,
				// rotated into image axes, so the pinch centre stays roughly in place; at the
				// fitted scale the photo is recentred.
				if (currentEffect.zoomValue.getValue() != currentEffect.currentScale()) {
					float delta = gestureScale - previousScale;
					float diffx = zoomFocus.x - getDisplayWidth() / 2;
					float diffy = zoomFocus.y - getDisplayHeight() / 2;
					PointF rotated = rotatePoint(currentEffect.rotation.targetValue, diffx, diffy);
					currentEffect.shiftX.setValue(currentEffect.shiftX.getValue() - (rotated.x - pinchStartPosition.x) * delta);
					currentEffect.shiftY.setValue(currentEffect.shiftY.getValue() - (rotated.y - pinchStartPosition.y) * delta);
				}
				else {
					currentEffect.shiftX.setValue(0f);
					currentEffect.shiftY.setValue(0f);
				}
				startDrawPhotoCanvas(false);
			}
		}
	}

	public void onPhotoDisplayGestureEnd(float scale, float rotation, float x, float y) {
		if (swipeDetected && gestureState != null) {
			// A swipe turns the photo only when the final rotation differs from the start by more
			// than 30, e.g. +35 turns one step forward and -35 one step back; zoom gestures just
			// request a redraw.
			float rotationDelta = rotation - gestureState.top;
			if (Math.abs(rotationDelta) > 30) {
				if (rotationDelta > 0)
					rotatePhoto(1);
				else if (rotationDelta < 0)
					rotatePhoto(-1);
			}
		}
		else
			startDrawPhotoCanvas(false);
		// Cleared so later change events are ignored until the next gesture start.
		gestureState = null;
	}

	/** Doube click the photo to zoom in/ zoom out */
	public void dbClickZoomPhoto() {
		if (currentEffect != null) {
			float factor = 1f;
			// At the fitted scale a double tap zooms to 2x toward the tapped point; otherwise it
			// animates back to fitted and centred, both over 200 ms.
			if (currentEffect.zoomValue.getValue() == currentEffect.currentScale()) {
				float targetScale = currentEffect.zoomValue.getValue();
				float restrictX, restrictY;
				// At whole-unit angles (0 or a half-turn) image width lies along the screen width;
				// at quarter turns the axes swap.
				if (currentEffect.rotation.targetValue % 1.0f == 0) {
					// This is how far a 2x image can shift before an edge enters the view, e.g. a
					// 1000-px width at scale 1 on an 800-px display gives (2000 - 800) / 2 = 600.
					restrictX = Math.max((currentEffect.getImageWidth() * 2 * targetScale - getDisplayWidth()) / 2, 0);
					restrictY = Math.max((currentEffect.getImageHeight() * 2 * targetScale - getDisplayHeight()) / 2, 0);
				}
				else {
					restrictX = Math.max((currentEffect.getImageHeight() * 2 * targetScale - getDisplayWidth()) / 2, 0);
					restrictY = Math.max((currentEffect.getImageWidth() * 2 * targetScale - getDisplayHeight()) / 2, 0);
				}
				// The tap's distance from the display centre, doubled to match 2x and clamped to
				// plus or minus the limit; a tap 100 px right of centre gives 200.
				float shiftInitX = (touchDownPoint.x - getDisplayWidth() / 2) * 2;
				float shiftInitY = (touchDownPoint.y - getDisplayHeight() / 2) * 2;
				shiftInitX = (shiftInitX > 0) ? Math.min(shiftInitX, restrictX) : Math.max(shiftInitX, -restrictX);
				shiftInitY = (shiftInitY > 0) ? Math.min(shiftInitY, restrictY) : Math.max(shiftInitY, -restrictY);
				PointF rotated = rotatePoint(currentEffect.rotation.targetValue, shiftInitX, shiftInitY);
				// Negated so the tapped point moves toward the centre.
				currentEffect.shiftX.animateTo(200, -rotated.x, null);
				currentEffect.shiftY.animateTo(200, -rotated.y, null);
				factor = 2f;
			}
			else {
				currentEffect.shiftX.animateTo(200, 0, null);
				currentEffect.shiftY.animateTo(200, 0, null);
			}
			currentEffect.zoomValue.animateTo(200, factor * currentEffect.currentScale(), null);
			startDrawPhotoCanvas(true);
		}
	}

	/** Rotate photo with swipe and rotate effect */
	public void rotatePhoto(int turns) {
		// A rotate request is ignored while a rotation animation is still running.
		if (currentEffect != null && !currentEffect.rotation.running) {
			if (currentEffect != null) {
				if (playStateCode != 0)
					stopPlayback();
				boolean fitToScreen = (currentEffect.zoomValue.targetValue == currentEffect.currentScale());
				// Normalises the angle into 1.5 to 4, e.g. 0.5 becomes 2.5, so adding plus or
				// minus 0.5 stays positive and the quarter-turn switches hit their cases.
				float currentRotation = (currentEffect.rotation.getValue() % 2) + 2;
				currentEffect.rotation.setValue(currentRotation);
				// The 150 ms turn calls fitPhotoToScreen when it ends, re-clamping the shifts for
				// the new orientation.
				currentEffect.rotation.animateTo(150, currentRotation + 0.5f * turns, new FitPhotoToScreenTask(this));
				if (fitToScreen)
					currentEffect.zoomValue.animateTo(150, currentEffect.currentScale(), null);
				startDrawPhotoCanvas(true);
			}
		}
	}

	public void fitPhotoToScreen() {
		// There is nothing to fit until the current image is ready.
		if (currentEffect == null || !currentEffect.isImageReady())
			return;
		if (currentEffect != null) {
			boolean update = false;

			// current zoom value should be in a limited
			// range
			float relativeZoomVal = currentEffect.zoomValue.targetValue / currentEffect.currentScale();
			// Relative zoom is clamped to 1 to 20, e.g. 0.8 animates up to 1 and 25 down to 20;
			// any zoom above 1 also forces a redraw even when unchanged.
			float newZoom = Math.max(zoomRange[0], Math.min(relativeZoomVal, zoomRange[1]));

			if (relativeZoomVal > 1.0f) {
				update = true;
			}
			if (relativeZoomVal != newZoom) {
				currentEffect.zoomValue.animateTo(100, currentEffect.currentScale() * newZoom, null);
				update = true;
			}

			// check offsets
			float currentWidth = currentEffect.getImageWidth() * currentEffect.zoomValue.targetValue;
			float currentHeight = currentEffect.getImageHeight() * currentEffect.zoomValue.targetValue;
			float displayWidth = getDisplayWidth();
			float displayHeight = getDisplayHeight();

			// At quarter-turn angles the display axes swap before they are compared with the image
			// size.
			if (currentEffect.rotation.targetValue % 1.0f != 0) {
				float tmp = displayHeight;
				displayHeight = displayWidth;
				displayWidth = tmp;
			}

			// horizontal
			float newShiftX = currentEffect.shiftX.targetValue;
			// An image no wider than the display is centred at 0; a wider one is clamped to plus
			// or minus half the excess, e.g. width 1600 on 1000 allows -300 to 300, so 450
			// animates to 300.
			newShiftX = (currentWidth <= displayWidth) ? 0f : Math.min(Math.max(newShiftX, (displayWidth - currentWidth) / 2), (currentWidth - displayWidth) / 2);
			if (newShiftX != currentEffect.shiftX.targetValue) {
				currentEffect.shiftX.animateTo(100, newShiftX, null);
				update = true;
			}

			// vertical
			float newShiftY = currentEffect.shiftY.targetValue;
			newShiftY = (currentHeight <= displayHeight) ? 0f : Math.min(Math.max(newShiftY, (displayHeight - currentHeight) / 2), (currentHeight - displayHeight) / 2);
			if (newShiftY != currentEffect.shiftY.targetValue) {
				currentEffect.shiftY.animateTo(100, newShiftY, null);
				update = true;
			}

			// picture has changed, do redraw
			if (update)
			{
				startDrawPhotoCanvas(true);
			}
		}
	}

	/**
	 * delta +1 requests the next photo and -1 the previous one; it reaches the script as a string.
	 */
	private void scrollToPhoto(int delta) {
		// Notify Javascript to go to next photo
		HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onScrollToNextPhoto", new String[] { String.valueOf(delta) });
	}

	private void stopPlayback() {
		// Notify Javascript to stop
		HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onStop", null);
	}

	public void initDrawPhotoCanvas() {
		Log.d(logTag, "initDrawPhotoCanvas() ");
		// Starts at most one timer; DrawTimerTask fires every 10 ms after a 10 ms delay, on the
		// timer's own thread, until cancelDrawPhotoCanvas.
		if (drawTimer == null) {
			drawTimer = new Timer();
			drawTimer.schedule(new DrawTimerTask(this), 10, 10);
		}
	}

	public void cancelDrawPhotoCanvas() {
		// A cancelled Timer cannot be rescheduled, so it is discarded and initDrawPhotoCanvas
		// creates a new one.
		drawPending = false;
		if (drawTimer != null) {
			drawTimer.purge();
			drawTimer.cancel();
			drawTimer = null;
		}
	}

	public void startDrawPhotoCanvas(boolean force) {
		// The frame is still marked pending without a timer, so it is drawn once a timer starts.
		if (drawTimer == null)
			Log.w(logTag, "Cannot start draw photo canvas, timer not created.");
		synchronized (drawPending) {
			drawPending = true;
		}
		// forceRedraw is raised only here; doDrawPhotoCanvas clears it after the extra draw.
		if (force)
			forceRedraw = true;
	}

	public void doDrawPhotoCanvas() {
		// Runs on the timer thread and returns early until a frame is pending and the current
		// image is ready.
		if (!drawPending || currentEffect == null || !currentEffect.isImageReady())
			return;
		synchronized (drawPending) {
			// Stays pending while the current or overlay layout is animating, so frames keep being
			// drawn every tick until both settle.
			drawPending = (currentEffect != null && currentEffect.isAnimating()) || (overlayEffect != null && overlayEffect.isAnimating());
		}
		PhotoPlayerView canvas = (PhotoPlayerView) canvasRef.imageRef.get();
		if (canvas != null)
			canvas.clearCanvas();
		float currentShiftX;
		float currentShiftY;
		// Maps the current shift back into screen axes by quarter-turn step, the inverse of
		// rotatePoint; a negative step falls to the default and uses no shift.
		switch ((int) ((currentEffect.rotation.targetValue % 2) * 2)) {
		case 0:
			currentShiftX = currentEffect.shiftX.getValue();
			currentShiftY = currentEffect.shiftY.getValue();
			break;
		case 1:
			currentShiftX = -currentEffect.shiftY.getValue();
			currentShiftY = currentEffect.shiftX.getValue();
			break;
		case 2:
			currentShiftX = -currentEffect.shiftX.getValue();
			currentShiftY = -currentEffect.shiftY.getValue();
			break;
		case 3:
			currentShiftX = currentEffect.shiftY.getValue();
			currentShiftY = -currentEffect.shiftX.getValue();
			break;
		default:
			currentShiftX = 0f;
			currentShiftY = 0f;
		}
		ImageOffset offset = currentEffect.computeOffset();
		// How far the current photo is zoomed beyond fitted; neighbours are drawn at the same
		// relative zoom so they line up.
		float magnifier = currentEffect.zoomValue.getValue() / currentEffect.currentScale();
		// The preview flag is set while the current layout is animating and cleared once it is
		// still.
		drawEffectImage(currentEffect, currentEffect.isAnimating());
		if (overlayEffect != null) {
			drawEffectImage(overlayEffect, true);
		}
		float displayWidth = getDisplayWidth();
		if (photoCount != 1) // avoid effects when there's only one photo
		{
			// When the current photo is dragged past an edge offset, the matching neighbour is
			// placed one magnified display width away plus a 100-px gap; at most one neighbour is
			// drawn per frame.
			if (previousEffect != null && (offset.offsetX - currentShiftX) > 0 && previousEffect.isImageReady()) {
				previousEffect.zoomValue.setValue(previousEffect.currentScale() * magnifier);
				PointF rotated = rotatePoint(previousEffect.rotation.targetValue, currentShiftX + displayWidth * magnifier, currentShiftY);
				previousEffect.shiftX.setValue(rotated.x + 100);
				previousEffect.shiftY.setValue(rotated.y);
				drawEffectImage(previousEffect, true);
			}
			else if (nextEffect != null && (currentShiftX - offset.offsetY) > 0 && nextEffect.isImageReady()) {
				nextEffect.zoomValue.setValue(nextEffect.currentScale() * magnifier);
				PointF rotated = rotatePoint(nextEffect.rotation.targetValue, currentShiftX - displayWidth * magnifier, currentShiftY);
				nextEffect.shiftX.setValue(rotated.x - 100);
				nextEffect.shiftY.setValue(rotated.y);
				drawEffectImage(nextEffect, true);
			}
		}
		// Once animations settle, the script is asked to reload its image cache, and if a redraw
		// was forced the current image is drawn once more with the preview flag off.
		if (!drawPending) {
			HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onReloadImageCache", null);

			if (forceRedraw) {
				drawEffectImage(currentEffect, false);
				forceRedraw = false;
			}
		}
		// Fetched again because the weak reference may have been cleared during drawing.
		canvas = (PhotoPlayerView) canvasRef.imageRef.get();
		if (canvas != null)
			canvas.endRender();
	}

	/**
	 * Sends the layout's current animated values to the canvas, keyed by its image id as a string;
	 * does nothing when the canvas is gone.
	 */
	public void drawEffectImage(ImageFitLayout imageEffect, boolean isPreview) {
		if (imageEffect != null) {
			float fadeVal = imageEffect.fadeValue.getValue();
			float zoomVal = imageEffect.zoomValue.getValue();
			float rotationVal = imageEffect.rotation.getValue();
			float shiftXVal = imageEffect.shiftX.getValue();
			float shiftYVal = imageEffect.shiftY.getValue();
			WeakImageRef tmpImage = canvasRef;
			int effectId = imageEffect.imageId;
			PhotoPlayerView canvasView = (PhotoPlayerView) tmpImage.imageRef.get();
			if (canvasView != null)
				canvasView.drawImage(String.valueOf(effectId), fadeVal, zoomVal, rotationVal, shiftXVal, shiftYVal, isPreview, false);
		}
	}

	/**
	 * Rotates a vector by the quarter-turn step taken from an angle in half-turns, e.g. rotation
	 * 0.5 maps (10, 0) to (0, -10); a negative step matches no case and returns (0, 0).
	 */
	private static PointF rotatePoint(float rotation, float x, float y) {
		PointF result = new PointF();
		switch ((int) (rotation % 2 * 2)) {
		case 0:
			result.x = x;
			result.y = y;
			break;
		case 1:
			result.x = y;
			result.y = -x;
			break;
		case 2:
			result.x = -x;
			result.y = -y;
			break;
		case 3:
			result.x = -y;
			result.y = x;
			break;
		}
		return result;
	}

	// Runnable tasks and listeners

	private Runnable showDeletePopupTask = new ShowDeletePopupTask(this);

	/**
	 * These tasks and listeners are created once per controller and reused, each holding this
	 * controller as its owner.
	 */
	private Runnable dismissDeletePopupTask = new DismissDeletePopupTask(this);

	private OnClickListener deleteClickListener = new DeleteClickListener(this);

	/**
	 * Package-private so ShowDeletePopupTask can wire them into the popup it builds.
	 */
	OnClickListener deleteConfirmListener = new DeleteConfirmListener(this);

	OnClickListener deleteCancelListener = new DeleteCancelListener(this);

	PopupWindow.OnDismissListener deletePopupDismissListener = new DeletePopupDismissListener(this);

	protected Runnable loadingUpdater = new LoadingUpdater(this);

	private Runnable showEnhancePopupTask = new ShowEnhancePopupTask(this);

	private Runnable dismissEnhancePopupTask = new DismissEnhancePopupTask(this);

	private Runnable magicVisibilityTask = new MagicVisibilityTask(this);

	private Runnable magicEnabledTask = new MagicEnabledTask(this);

	private Runnable enhanceButtonsTask = new EnhanceButtonsTask(this);

	private Runnable playPauseIconTask = new PlayPauseIconTask(this);

	private OnClickListener backClickListener = new BackClickListener(this);

	private OnClickListener previousClickListener = new PreviousClickListener(this);

	private OnClickListener nextClickListener = new NextClickListener(this);

	private OnClickListener playPauseClickListener = new PlayPauseClickListener(this);

	private OnClickListener magicClickListener = new MagicClickListener(this);

	private OnClickListener autoFixClickListener = new AutoFixClickListener(this);

	private OnClickListener autoLightingClickListener = new AutoLightingClickListener(this);

	private OnClickListener autoContrastClickListener = new AutoContrastClickListener(this);

	private OnClickListener autoBalanceClickListener = new AutoBalanceClickListener(this);

	private OnClickListener resetClickListener = new ResetClickListener(this);

	private OnClickListener saveClickListener = new SaveClickListener(this);

	private OnClickListener saveAsClickListener = new SaveAsClickListener(this);

	private OnDismissListener enhancePopupDismissListener = new EnhancePopupDismissListener(this);

	private OnTouchListener photoTouchListener = new PhotoTouchListener(this);

	private GestureListener gestureListener = new PhotoGestureListener(this);

	// override from HUF page

	@Override
	public void onPause() {
		// Only the controls are removed on pause; the timer and the surface stay.
		detachPlayerUi();
	}

	@Override
	public void onResume() {
		// ensure display view as generated
		super.onResume();

		// Controls are re-added, then showHideControlBar(true) is applied to the bars.
		attachPlayerUi();
		this.showHideControlBar(true);
	}

	@Override
	public void onMediaKeyPrevious() {
		// Stop play, show control bar, invoke previous button JS
		if (playStateCode != PLAY_STATE_STOP) {
			// During playback a media key first stops it; the previous-photo script call runs
			// either way.
			stopPlayback();
			this.showHideControlBar(true);
		}
		HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onPreviousButtonClick", null);
	}

	@Override
	public void onMediaKeyNext() {
		// Stop play, show control bar, invoke next button JS
		if (playStateCode != PLAY_STATE_STOP) {
			stopPlayback();
			this.showHideControlBar(true);
		}
		HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onNextButtonClick", null);
	}

	@Override
	public void onMediaKeyPlayPause() {
		// Play/pause while playing only stops; the script's play/pause handler is called only when
		// stopped.
		if (playStateCode != PLAY_STATE_STOP) {
			stopPlayback();
			this.showHideControlBar(true);
		}
		else {
			HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onPlayPauseButtonClick", null);
		}
	}
}
