/*
 * Plain, mutable description of how a grid cell is drawn: resource ids, which CellRenderer turns
 * into textures when valid, and float fractions of the cell's width and height that place them.
 * The first constructor starts from defaults, with every resource id at -1 and every fraction at
 * 0. The second starts from the same defaults and then copies part of a source template. toString
 * returns only the label, so printing a template shows nothing but its label.
 */
package com.torletro.mediagrid;

import android.graphics.RectF;

public final class ItemTemplate {
    public float borderBottom;
    public float borderLeft;
    public float borderRight;
    public float borderTop;
    public float cropBottom;
    public float cropLeft;
    public float cropRight;
    public float cropTop;
    public int fitMode;
    public int heightId;
    public int iconId;
    public int imageId;
    /**
     * Fractions of the drawn frame that CellRenderer uses to place the thumbnail; copies made by
     * the second constructor share this same RectF object.
     */
    public RectF insets;
    public int labelId;
    public int layoutId;
    public float marginX;
    public float marginY;
    public int opacity;
    public int rowIndex;
    public float scale;
    public int textGravity;
    public int textStyle;
    public int widthId;
    public float offsetX;
    public float offsetY;
    public int gravity;

    private String label;
    public int columns;

    public ItemTemplate(String text) {
        iconId = -1;
        labelId = -1;
        scale = 1.0F;
        gravity = -1;
        textGravity = -1;
        textStyle = 0;
        columns = 1;
        layoutId = -1;
        insets = null;
        marginX = 0.0F;
        marginY = 0.0F;
        rowIndex = -1;
        offsetX = 0.0F;
        offsetY = 0.0F;
        cropLeft = 0.0F;
        cropTop = 0.0F;
        cropRight = 0.0F;
        cropBottom = 0.0F;
        fitMode = 0;
        widthId = -1;
        heightId = -1;
        imageId = -1;
        borderLeft = 0.0F;
        borderTop = 0.0F;
        borderRight = 0.0F;
        borderBottom = 0.0F;
        opacity = 50;
        this.label = text;
    }

    /**
     * Copies the ids, margins, borders, insets, text settings, columns, fitMode, opacity,
     * cropRight and cropBottom from source, which must be non-null; rowIndex, scale, offsetX,
     * offsetY, cropLeft and cropTop keep their defaults.
     */
    public ItemTemplate(ItemTemplate source, String label) {
        iconId = -1;
        labelId = -1;
        scale = 1.0F;
        gravity = -1;
        textGravity = -1;
        textStyle = 0;
        columns = 1;
        layoutId = -1;
        insets = null;
        marginX = 0.0F;
        marginY = 0.0F;
        rowIndex = -1;
        offsetX = 0.0F;
        offsetY = 0.0F;
        cropLeft = 0.0F;
        cropTop = 0.0F;
        cropRight = 0.0F;
        cropBottom = 0.0F;
        fitMode = 0;
        widthId = -1;
        heightId = -1;
        imageId = -1;
        borderLeft = 0.0F;
        borderTop = 0.0F;
        borderRight = 0.0F;
        borderBottom = 0.0F;
        opacity = 50;
        iconId = source.iconId;
        labelId = source.labelId;
        gravity = source.gravity;
        textGravity = source.textGravity;
        textStyle = source.textStyle;
        insets = source.insets;
        layoutId = source.layoutId;
        marginX = source.marginX;
        marginY = source.marginY;
        cropRight = source.cropRight;
        cropBottom = source.cropBottom;
        widthId = source.widthId;
        borderLeft = source.borderLeft;
        borderTop = source.borderTop;
        borderRight = source.borderRight;
        borderBottom = source.borderBottom;
        columns = source.columns;
        heightId = source.heightId;
        imageId = source.imageId;
        fitMode = source.fitMode;
        opacity = source.opacity;
        this.label = label;
    }

    @Override
    public final String toString() {
        return label;
    }
}
