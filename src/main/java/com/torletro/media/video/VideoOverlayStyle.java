package com.torletro.media.video;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

/**
 * How overlay text looks: size, colours, outline, shadow and the padding that keeps it off the
 * edges. Immutable; made with the Builder.
 */
public final class VideoOverlayStyle {
    /**
     * Holds the Builder defaults: 36 px bold white text, no stroke, no shadow and 16 px padding on
     * every side.
     */
    public static final VideoOverlayStyle DEFAULT_STYLE = new Builder().build();

    private final float mTextSize;
    private final int mTextColor;
    private final float mStrokeWidth;
    private final int mStrokeColor;
    private final float mShadowRadius, mShadowDx, mShadowDy;
    private final int mShadowColor;
    private final float mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom;

    private VideoOverlayStyle(Builder b) {
        mTextSize = b.textSize;
        mTextColor = b.textColor;
        mStrokeWidth = b.strokeWidth;
        mStrokeColor = b.strokeColor;
        mShadowRadius = b.shadowRadius;
        mShadowDx = b.shadowDx;
        mShadowDy = b.shadowDy;
        mShadowColor = b.shadowColor;
        mPaddingLeft = b.paddingLeft;
        mPaddingTop = b.paddingTop;
        mPaddingRight = b.paddingRight;
        mPaddingBottom = b.paddingBottom;
    }

    /** A new fill paint in this style. */
    TextPaint getPaint() {
        // Each call returns a new paint, so callers may change it without affecting other draws.
        final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        // This fill paint carries no stroke; the outline width and colour are read through the
        // getters below.
        paint.setTextSize(mTextSize);
        paint.setColor(mTextColor);
        // A radius of zero, the default, adds no shadow layer at all.
        if (mShadowRadius > 0)
            paint.setShadowLayer(mShadowRadius, mShadowDx, mShadowDy, mShadowColor);
        return paint;
    }

    float getStrokeWidth() {
        return mStrokeWidth;
    }

    int getStrokeColor() {
        return mStrokeColor;
    }

    float getPaddingLeft() {
        return mPaddingLeft;
    }

    float getPaddingTop() {
        return mPaddingTop;
    }

    float getPaddingRight() {
        return mPaddingRight;
    }

    float getPaddingBottom() {
        return mPaddingBottom;
    }

    public static final class Builder {
        /**
         * Any field not set through the Builder keeps these values.
         */
        private float textSize = 36f;
        private int textColor = Color.WHITE;
        private float strokeWidth = 0f;
        private int strokeColor = Color.BLACK;
        private float shadowRadius, shadowDx, shadowDy;
        private int shadowColor = Color.BLACK;
        private float paddingLeft = 16f, paddingTop = 16f, paddingRight = 16f, paddingBottom = 16f;

        public Builder() {
        }

        /** Starts from the style the view currently draws with. */
        public Builder inheritViewStyles(VideoOverlayView view) {
            // Every field is copied, so setters called afterwards change only what they set and
            // keep the rest of the view's style.
            final VideoOverlayStyle s = view.getStyle();
            textSize = s.mTextSize;
            textColor = s.mTextColor;
            strokeWidth = s.mStrokeWidth;
            strokeColor = s.mStrokeColor;
            shadowRadius = s.mShadowRadius;
            shadowDx = s.mShadowDx;
            shadowDy = s.mShadowDy;
            shadowColor = s.mShadowColor;
            paddingLeft = s.mPaddingLeft;
            paddingTop = s.mPaddingTop;
            paddingRight = s.mPaddingRight;
            paddingBottom = s.mPaddingBottom;
            return this;
        }

        public Builder setPaddingBottom(float padding) {
            paddingBottom = padding;
            return this;
        }

        /**
         * Passing a radius of zero turns the shadow off in getPaint.
         */
        public Builder setShadowLayer(float radius, float dx, float dy, int color) {
            shadowRadius = radius;
            shadowDx = dx;
            shadowDy = dy;
            shadowColor = color;
            return this;
        }

        public Builder setStrokeWidth(float width) {
            strokeWidth = width;
            return this;
        }

        /**
         * Each call makes a new style, so one Builder can produce several styles.
         */
        public VideoOverlayStyle build() {
            return new VideoOverlayStyle(this);
        }
    }
}
