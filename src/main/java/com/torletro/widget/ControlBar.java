package com.torletro.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

public class ControlBar extends RelativeLayout {
	
	Animation showAnimation;
	
	Animation hideAnimation;
	
	Animation.AnimationListener showListener;
	
	Animation.AnimationListener hideListener;
	
	AutoHideTask hideTask;
	
	VisibilityListener listener;
	
	boolean keepVisible = false;
	
	boolean shown = true;
	
	/**
	 * Instantiates a new ControlBar.
	 */
	public ControlBar(Context context) {
		this(context, null);
	}
	
	/**
	 * Instantiates a new ControlBar.
	 */
	public ControlBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * Instantiates a new ControlBar.
	 */
	public ControlBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ControlBar, defStyle, 0);
		// Index 0 is the show animation and 1 the hide animation; -1 marks an absent attribute and
		// skips loading.
		int showId = a.getResourceId(0, -1);
		if (showId > 0) {
			showAnimation = AnimationUtils.loadAnimation(context, showId);
		}
		int hideId = a.getResourceId(1, -1);
		if (hideId > 0) {
			hideAnimation = AnimationUtils.loadAnimation(context, hideId);
		}
		a.recycle();
		
		showListener = new Animation.AnimationListener() {
			@Override
			public final void onAnimationEnd(Animation arg0) {
				// The auto-hide is scheduled only after the show animation ends, 4000 ms later,
				// unless the bar is held visible.
				if (!keepVisible) {
					hideTask = new AutoHideTask(ControlBar.this);
					postDelayed(hideTask, 4000);
				}
				// Clearing the finished animation stops it from reapplying its final transform.
				clearAnimation();
				if (listener != null) {
					listener.onShown();
				}
			}

			@Override
			public final void onAnimationRepeat(Animation arg0) {				
			}

			@Override
			public final void onAnimationStart(Animation arg0) {
				// Visibility is set at animation start so the bar is drawn while it slides in.
				setVisibility(VISIBLE);
			}			
		};
		
		hideListener = new Animation.AnimationListener() {
			@Override
			public final void onAnimationEnd(Animation arg0) {				
				// INVISIBLE rather than GONE keeps the bar's space in the layout.
				setVisibility(INVISIBLE);
				clearAnimation();
				if (listener != null) {
					listener.onHidden();
				}
			}

			@Override
			public final void onAnimationRepeat(Animation arg0) {				
			}

			@Override
			public final void onAnimationStart(Animation arg0) {
				// The bar must be visible for the hide animation to be drawn at all.
				setVisibility(VISIBLE);
			}			
		};
	}
	
	/**
	 * Sets the bar animation listener.
	 */
	public void setBarAnimationListener(VisibilityListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Indicates whether the ControlBar is currently shown.
	 *
	 * @return  true, if the ControlBar is currently shown, false otherwise.
	 */
	public final boolean isBarShown() {
		return shown;
	}
	
	/**
	 * @param keep - true to keep the bar visible, false for a scheduled auto-hide.
	 */
	public final void setAnimatedVisible(boolean keep) {
		// Posting runs the show on the UI thread after any pending layout, so callers on any
		// thread may use it.
		post(new ShowBarTask(this, keep));
	}
	
	/** Hides the ControlBar. */
	public final void hideBar() {
		post(new HideBarTask(this));
	}
	
	// resets the ControlBar's state to the default
	public final void resetState() {
		// Cancelling first stops an old timer from hiding the bar after the reset.
		cancelAutoHide();		
		keepVisible = false;
		shown = true;
	}
	
	// cancels any scheduled auto-hide
	final void cancelAutoHide() {
		if (hideTask != null) {
			hideTask.cancel();
			hideTask = null;
		}
	}
	
	// schedules a fresh auto-hide unless the bar is pinned visible
	final void restartAutoHide() {
		cancelAutoHide();
		if (!keepVisible) {
			hideTask = new AutoHideTask(this);
			postDelayed(hideTask, 4000);
		}
	}

	// detaches the animation listeners and stops any running bar animation
	void resetAnimations() {
		if (showAnimation != null) {
			showAnimation.setAnimationListener(null);
			showAnimation.reset();
		}
		if (hideAnimation != null) {
			hideAnimation.setAnimationListener(null);
			hideAnimation.reset();
		}
		clearAnimation();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// A pending auto-hide would otherwise run against a detached view.
		cancelAutoHide();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// On reattach a hidden bar stays hidden without animating, while a shown bar replays its
		// show and its auto-hide timer.
		if (!shown) {
			setVisibility(INVISIBLE);
		} else {
			setAnimatedVisible(keepVisible);
		}
	}
}
