/*
 * Turns a horizontal SeekBar into a vertical one by swapping width and height when measuring and
 * sizing, and by rotating the canvas before drawing. Progress is computed from the touch's Y
 * position, with the top at max and the bottom at 0. The listener is kept here rather than handed
 * to the base class, so onTouchEvent and setProgressAndThumb call it directly.
 */
package com.torletro.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {
    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Swapped dimensions make the base bar lay its track out along the view's height.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The base class measures as if horizontal using our height spec, and the next line swaps
        // the result back so the track length becomes our height.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas c) {
        // After the rotation and the shift by the height, the base class's left end draws at the
        // bottom of the view and its right end at the top.
        c.rotate(-90);
        c.translate(-getHeight(), 0);

        super.onDraw(c);
    }

    private OnSeekBarChangeListener    seekBarListener;
    
    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener onSeekBarChangeListener) {
        // The base class never receives this listener, so only the calls made in this class reach
        // it.
        this.seekBarListener = onSeekBarChangeListener;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int progress;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                progress = progressForY(event.getY());
                setProgress(progress);
                if (seekBarListener != null) {
                    seekBarListener.onStartTrackingTouch(this);
                    seekBarListener.onProgressChanged(this, progress, true);
                }
                setPressed(true);
                setSelected(true);                
                break;

            case MotionEvent.ACTION_MOVE:
                super.onTouchEvent(event);
                progress = progressForY(event.getY());
                setProgress(progress);
                if (seekBarListener != null) {
                    seekBarListener.onProgressChanged(this, progress, true);
                }

                onSizeChanged(getWidth(), getHeight(), 0, 0);
                setPressed(true);
                setSelected(true);                
                break;

            case MotionEvent.ACTION_UP:
                if (seekBarListener != null) {
                    seekBarListener.onStopTrackingTouch(this);
                }
                setPressed(false);
                setSelected(false);
                break;

            case MotionEvent.ACTION_CANCEL:
                super.onTouchEvent(event);
                setPressed(false);
                setSelected(false);                
                break;
        }
        return true;
    }
    
    @Override
    public void setProgress(int progress) {
    	super.setProgress(progress);
    	onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
    
    // last progress value reported to the slider listener
    private int lastProgress = 0;	
    
    public synchronized void setProgressAndThumb(int progress) {
    	setProgress(progress);
    	onSizeChanged(getWidth(), getHeight(), 0, 0);
        // Starting from 0, a first call with 0 reports nothing; repeated equal values are also
        // suppressed.
        if (progress != lastProgress) {
        	lastProgress = progress;
            if (seekBarListener != null) {
                seekBarListener.onProgressChanged(VerticalSeekBar.this, progress, true);
            }
        }
    }
    
    public synchronized void setMaximum(int maximum) {
    	setMax(maximum);
    }
    
    public synchronized int getMaximum() {
    	return getMax();
    }
    
    private int progressForY(float y) {
        // With max 100 and height 200, y 50 gives 100 - 25 = 75; y -10 gives 105 and is clamped to
        // 100.
        int progress = getMax() - (int) (getMax() * y / getHeight());
        if (progress < 0) {
        	progress = 0;
        }
        if (progress > getMax()) {
        	progress = getMax();
        }        
        return progress;
    }    
}
