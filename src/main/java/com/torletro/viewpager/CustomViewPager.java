package com.torletro.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;

import java.lang.reflect.Field;

/*
 * Custom view pager with a fixed scroll duration and paging that can be disabled
 */
public class CustomViewPager extends ViewPager {

    private boolean pagingEnabled = true;
    boolean animating = false;

    private FixedSpeedScroller scroller = null;

    public CustomViewPager(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        pagingEnabled = true;

        // Replace the pager's own scroller with one that uses our durations
        try {
            Class<?> viewpager = ViewPager.class;
            // The field names must match the pager's private scroller and interpolator fields; any
            // lookup failure leaves the default scroller.
            Field scroller = viewpager.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            Field interpolator = viewpager.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);

            // The interpolator field is read as static, so the custom scroller eases the same way
            // as the stock one.
            this.scroller = new FixedSpeedScroller(getContext(), (Interpolator)interpolator.get(null));
            scroller.set(this, this.scroller);

        } catch (Exception e) {
            scroller = null;
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While paging is off or a page change is settling, touches are swallowed so a swipe
        // cannot start.
        return this.pagingEnabled && !animating ? super.onTouchEvent(event) : false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return this.pagingEnabled && !animating ? super.onInterceptTouchEvent(event) : false;
    }

    @Override
    public void setCurrentItem(int position) {
        // Without the custom scroller the pager falls back to its own default jump.
        if (scroller != null) {
            scroller.setDuration(ScrollDuration.SHORT);
            super.setCurrentItem(position, true);
        } else {
            super.setCurrentItem(position);
        }
    }

    @Override
    public final void setCurrentItem(int item, boolean smoothScroll) {
        animating = true;

    	if (scroller != null) {
    		// A non-smooth request still animates, but over only 10 ms, so every page change goes
    		// through the scroller.
    		scroller.setDuration(smoothScroll ? ScrollDuration.NORMAL : ScrollDuration.SHORT);
            super.setCurrentItem(item, true);               
    	} else {    		
            super.setCurrentItem(item, smoothScroll);
    	}
    	
    	// touches are ignored until the page change has had time to finish
    	new Thread(new Runnable() {
            public final void run() {
            try {
                // 800 ms outlasts the 600 ms NORMAL duration; the flag is cleared from a
                // background thread even if the sleep is interrupted.
                Thread.sleep(800);
            } catch (InterruptedException e) {
            } finally {
                animating = false;
            }
            }
        }).start();
    }
    
    
    
    public void setPagingEnabled(boolean b) {
        this.pagingEnabled = b;
    }
}
