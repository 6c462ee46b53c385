package com.torletro.media.video;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

/**
 * What one overlay track shows at a moment: lines of text placed in the overlay bounds by a
 * numpad alignment (1 bottom-left ... 9 top-right). It is dirty from a change of text until it
 * is drawn.
 */
final class VideoOverlay {
    static final int ALIGN_BOTTOM_CENTER = 2;

    /** What render() hands to each overlay. */
    static final class DrawingContext {
        Canvas canvas;
        TextPaint paint;
        VideoOverlayStyle style;
        Rect bounds;
        boolean premultiplied;
    }

    private String mText;
    private float mTextSize;
    private int mAlignment = ALIGN_BOTTOM_CENTER;
    private boolean mDirty;

    private String[] mLines = new String[0];
    private TextPaint mFillPaint;
    private TextPaint mStrokePaint;

    /**
     * Sets what shows; a null or empty text shows nothing. textSize 0 keeps the style's size.
     */
    void setText(String text, float textSize, int alignment) {
        final String t = text == null || text.length() == 0 ? null : text;
        if (!equal(t, mText) || textSize != mTextSize || alignment != mAlignment) {
            mText = t;
            mTextSize = textSize;
            mAlignment = alignment;
            mDirty = true;
        }
    }

    boolean isDirty() {
        return mDirty;
    }

    void measure(DrawingContext context) {
        mLines = mText == null ? new String[0] : mText.split("\n");
        mFillPaint = new TextPaint(context.paint);
        if (mTextSize > 0)
            mFillPaint.setTextSize(mTextSize);
        mFillPaint.setStyle(Paint.Style.FILL);
        if (context.style.getStrokeWidth() > 0) {
            mStrokePaint = new TextPaint(mFillPaint);
            mStrokePaint.setStyle(Paint.Style.STROKE);
            mStrokePaint.setStrokeWidth(context.style.getStrokeWidth());
            mStrokePaint.setColor(context.style.getStrokeColor());
            mFillPaint.clearShadowLayer();
        } else {
            mStrokePaint = null;
        }
    }

    /** Draws the lines and adds the area drawn to invalidRect. */
    void draw(DrawingContext context, Rect invalidRect) {
        mDirty = false;
        if (mLines.length == 0)
            return;
        final Rect b = context.bounds;
        final Paint.FontMetrics fm = mFillPaint.getFontMetrics();
        final float lineHeight = fm.descent - fm.ascent;
        final float blockHeight = lineHeight * mLines.length;
        final int row = (mAlignment - 1) / 3; // 0 bottom, 1 middle, 2 top
        final int column = (mAlignment - 1) % 3; // 0 left, 1 center, 2 right
        float top;
        if (row == 2)
            top = b.top;
        else if (row == 1)
            top = b.top + (b.height() - blockHeight) / 2f;
        else
            top = b.bottom - blockHeight;

        for (String line : mLines) {
            final float width = mFillPaint.measureText(line);
            final float x = column == 0 ? b.left : (column == 2 ? b.right - width : b.left + (b.width() - width) / 2f);
            final float baseline = top - fm.ascent;
            if (mStrokePaint != null)
                context.canvas.drawText(line, x, baseline, mStrokePaint);
            context.canvas.drawText(line, x, baseline, mFillPaint);
            invalidRect.union((int) x, (int) top, (int) Math.ceil(x + width), (int) Math.ceil(top + lineHeight));
            top += lineHeight;
        }
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
