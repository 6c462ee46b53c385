/*
 * Draws one grid cell onto a RenderCanvas from an ItemTemplate and the per-item CellContent
 * layers. Textures are built from the template's resource ids by rebuildRenderers at construction
 * and on setStyle or refresh, and reset frees them. draw lays out either a frame texture with a
 * center-cropped thumbnail, or the primary texture alone, and then the title and an overlay or
 * folder badge, all placed as fractions of the cell's width and height. The thumbnail step reuses
 * the bounds rectangle computed by the frame step, and all instances share a static pool of 100
 * RectF objects for source regions.
 */
package com.torletro.mediagrid;

import android.app.Activity;
import android.graphics.RectF;
import android.util.SparseArray;

import com.torletro.mediagrid.render.DynamicTexture;
import com.torletro.mediagrid.render.RenderCanvas;
import com.torletro.mediagrid.render.ResourceTexture;
import com.torletro.mediagrid.render.Texture;
import com.torletro.mediagrid.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;

public final class CellRenderer {
    private boolean hideTitle;
    /**
     * Target rectangle for the thumbnail, set by the frame step of draw and kept between calls, so
     * if no frame texture is drawn it keeps the previous call's values.
     */
    private RectF bounds;
    private final Activity activity;
    private ItemTemplate style;
    private ResourceTexture primaryRenderer;
    private ResourceTexture thumbnailRenderer;
    private ResourceTexture overlayRenderer;
    private ResourceTexture badgeRenderer;
    private ResourceTexture folderRenderer;
    /**
     * Paired with cachedRenderers by index: the renderer at index i was built from the layoutId of
     * the template at index i, for items that carry their own template.
     */
    private ArrayList cachedTemplates;
    private ArrayList cachedRenderers;

    /**
     * Shared by every instance, filled with 100 RectF objects in the static block and handed out
     * round robin by poolIndex, so each rectangle is reused after 100 thumbnail draws.
     */
    private static SparseArray rectPool = new SparseArray();
    private static int poolIndex = 0;

    /**
     * Returns null for a DynamicTexture that reports isHidden, so callers skip it with one null
     * check; other textures, and null, pass through unchanged.
     */
    private static Texture nullIfHidden(final Texture renderer) {
        Texture a;
        if (renderer instanceof DynamicTexture && ((DynamicTexture) renderer).isHidden()) {
            a = null;
        } else {
            a = renderer;
        }
        return a;
    }

    /**
     * Releases the thumbnail texture, the cached per-template renderers and the overlay and badge
     * textures, then builds a ResourceTexture for each id in style that Utils.isValidId accepts; a
     * field whose id fails the test stays null, which draw treats as nothing to draw. style must
     * be non-null here.
     */
    private void rebuildRenderers() {
        releaseRenderers();
        if (Utils.isValidId(this.style.layoutId)) {
            this.thumbnailRenderer = new ResourceTexture(this.activity, this.style.layoutId);
        }
        if (Utils.isValidId(this.style.widthId)) {
            this.primaryRenderer = new ResourceTexture(this.activity, this.style.widthId);
        }
        releaseOverlays();
        if (Utils.isValidId(this.style.heightId)) {
            this.overlayRenderer = new ResourceTexture(this.activity, this.style.heightId);
        }
        if (Utils.isValidId(this.style.imageId)) {
            this.badgeRenderer = new ResourceTexture(this.activity, this.style.imageId);
        }
        if (Utils.isValidId(this.style.rowIndex)) {
            this.folderRenderer = new ResourceTexture(this.activity, this.style.rowIndex);
        }
    }

    /**
     * Both cache lists are cleared together so their indexes stay paired.
     */
    private void releaseRenderers() {
        if (this.thumbnailRenderer != null) {
            this.thumbnailRenderer.release();
            this.thumbnailRenderer = null;
        }
        Iterator<ResourceTexture> iterator = this.cachedRenderers.iterator();
        while (iterator.hasNext()) {
            iterator.next().release();
        }
        this.cachedRenderers.clear();
        this.cachedTemplates.clear();
    }

    public final void setHideTitle(boolean b) {
        this.hideTitle = b;
    }

    private void releaseOverlays() {
        if (overlayRenderer != null) {
            overlayRenderer.release();
            overlayRenderer = null;
        }
        if (badgeRenderer != null) {
            badgeRenderer.release();
            badgeRenderer = null;
        }
    }

    /**
     * Replaces the template and rebuilds the textures at once; a null style fails when
     * rebuildRenderers reads its ids.
     */
    public final void setStyle(ItemTemplate style) {
        this.style = style;
        this.rebuildRenderers();
    }

    /**
     * The caches are created before rebuildRenderers runs because releaseRenderers iterates and
     * clears them.
     */
    CellRenderer(Activity activity, ItemTemplate layout) {
        hideTitle = false;
        bounds = new RectF();
        style = null;
        primaryRenderer = null;
        thumbnailRenderer = null;
        overlayRenderer = null;
        badgeRenderer = null;
        folderRenderer = null;
        cachedTemplates = new ArrayList();
        cachedRenderers = new ArrayList();
        this.activity = activity;
        this.style = layout;
        this.rebuildRenderers();
    }

    /**
     * The primary texture is drawn only when the hasPrimary argument is set and the style also has
     * a valid widthId; otherwise the frame-and-thumbnail path runs. The overlay block needs
     * hasOverlay and both overlay and badge textures, and isFolder chooses badge plus folder over
     * the overlay. Returns 0 in every case.
     */
    final int draw(CellContent layers, RenderCanvas canvas, int width, int height, boolean hasOverlay, boolean isFolder, boolean hasPrimary) {
        if (!hasPrimary || !this.hasPrimary()) {
            if (layers != null) {
                ResourceTexture thumbnailRenderer;
                ItemTemplate style;
                // An item with its own template gets a frame renderer built once and found again
                // by indexOf; ItemTemplate does not override equals, so only the same template
                // object hits the cache. Without one, the cell's own thumbnail renderer and style
                // are used.
                if (layers.item != null && layers.item.style != null) {
                    style = layers.item.style;
                    int index = this.cachedTemplates.indexOf(style);
                    // The size check keeps an index without a paired renderer from reading past
                    // cachedRenderers; such a template is added again with a new renderer.
                    if (index == -1 || index >= this.cachedRenderers.size()) {
                        this.cachedTemplates.add(style);
                        thumbnailRenderer = new ResourceTexture(this.activity, style.layoutId);
                        this.cachedRenderers.add(thumbnailRenderer);
                    } else {
                        thumbnailRenderer = (ResourceTexture) this.cachedRenderers.get(index);
                    }
                } else {
                    thumbnailRenderer = this.thumbnailRenderer;
                    style = this.style;
                }
                Texture texture = nullIfHidden(thumbnailRenderer);
                if (texture != null) {
                    // The frame sits in the top cropRight share of the cell, inset by marginX on
                    // both sides and keeping the texture's aspect ratio. With width 200, height
                    // 400, cropRight 0.75, marginX 0.25, marginY 0.125: areaHeight 300, x 50, y
                    // floor(37.5) = 37, drawWidth 100, and a 200x100 texture gives ratio 0.5 and
                    // drawHeight 50.
                    int areaHeight = (int) (height * style.cropRight);
                    int x = (int) Math.floor(width * style.marginX);
                    int y = (int) Math.floor(areaHeight * style.marginY);
                    float ratio = texture.getHeight() / (float) texture.getWidth(); // height / width
                    int drawWidth = (int)(width * (1.0d - (double)(style.marginX * 2.0f))); // width * (1 - 2 * marginX)
                    int drawHeight = (int)(ratio * drawWidth); // ratio * width = height
                    texture.draw(canvas, x, y, drawWidth, drawHeight);
                    // insets are fractions of the drawn frame marking where the thumbnail goes;
                    // with the frame above, insets.left 0.25 gives bounds.left = 50 + 0.25 * 100 =
                    // 75.
                    if (style.insets != null) {
                        this.bounds.left = x + style.insets.left * drawWidth; // x + left * width
                        this.bounds.top = y + style.insets.top * drawHeight; // y + top * height
                        this.bounds.right = x + style.insets.right * drawWidth; // x + right * width
                        this.bounds.bottom = y + style.insets.bottom * drawHeight; // y + bottom * height
                    } else {
                        this.bounds.left = x;
                        this.bounds.top = y;
                        this.bounds.right = x;
                        this.bounds.bottom = y;
                    }
                }
            } // if (layers != null)
            if (layers != null) {
                Texture image = nullIfHidden(layers.thumbnail);
                if (image != null) {
                    // Paired with the restore after drawRegion.
                    canvas.save(2);
                    // An empty bounds width becomes the full cell width, and an empty height
                    // becomes the top cropRight share of the cell, taken from the cell's own
                    // style.
                    if (this.bounds.width() <= 0.0f) {
                        this.bounds.left = 0.0f;
                        this.bounds.right = width;
                    }
                    if (this.bounds.height() <= 0.0f) {
                        this.bounds.top = 0.0f;
                        this.bounds.bottom = this.style.cropRight * height;
                    }
                    // Center-crops the image to the bounds' aspect ratio: keep the full image
                    // width and derive the height, and if that exceeds the image, keep the full
                    // height and derive the width instead. Bounds 100x50 and a 400x300 image give
                    // ratio 0.5 and srcHeight 200, which fits, so the source region is 400x200
                    // starting at (0, 50).
                    float ratio = this.bounds.height() / this.bounds.width(); // height / width
                    int srcWidth = image.getWidth();
                    int srcHeight = (int) (ratio * srcWidth); // ratio * width = height
                    if (srcHeight > image.getHeight()) {
                        ratio = this.bounds.width() / this.bounds.height(); // width / height
                        srcHeight = image.getHeight();
                        srcWidth = (int) (ratio * srcHeight); // ratio * height = width
                    }
                    int srcLeft = (image.getWidth() - srcWidth) / 2;
                    int srcTop = (image.getHeight() - srcHeight) / 2;
                    // Takes the next pooled rectangle instead of allocating one per draw; the
                    // index wraps back to 0 after 99.
                    RectF rectF = (RectF) rectPool.get(poolIndex);
                    rectF.set(srcLeft, srcTop, srcWidth + srcLeft, srcHeight + srcTop);
                    poolIndex++;
                    if (poolIndex >= 100) {
                        poolIndex = 0;
                    }
                    image.drawRegion(canvas, rectF, this.bounds);
                    canvas.restore();
                }
            }
        } else {
            // Uses the same margin layout as the frame but draws no thumbnail and leaves bounds
            // untouched.
            if (layers != null) {
                Texture texture = nullIfHidden(this.primaryRenderer);
                if (texture != null) {
                    int areaHeight = (int) (height * this.style.cropRight);
                    int x = (int) Math.floor(width * this.style.marginX);
                    int y = (int) Math.floor(areaHeight * this.style.marginY);
                    float ratio = texture.getHeight() / (float) texture.getWidth(); // height / width
                    int drawWidth = (int)(width * (1.0d - (double)(this.style.marginX * 2.0f)));
                    texture.draw(canvas, x, y, drawWidth, (int)(ratio * drawWidth));
                }
            }
        }
        if (!this.hideTitle && layers != null) {
            final Texture title = nullIfHidden(layers.title);
            if (title != null) {
                // The title spans the full cell width, starts cropBottom of the way down the cell
                // and keeps its own texture height.
                title.draw(canvas, 0, (int) (height * this.style.cropBottom), width + 0 + 0, title.getHeight());
            }
        }
        // Each texture here is placed by template fractions scaled by the cell size: the border
        // fields give x, y, width and height for the badge or overlay, and offsetX, offsetY,
        // cropLeft and cropTop do the same for the folder texture.
        if (hasOverlay && this.overlayRenderer != null && this.badgeRenderer != null) {
            if (isFolder) {
                this.badgeRenderer.draw(canvas, (int)(this.style.borderLeft * width),
                        (int)(this.style.borderTop * height), (int)(this.style.borderRight * width), (int)(this.style.borderBottom * height));
                if (this.folderRenderer != null) {
                    this.folderRenderer.draw(canvas, (int)(this.style.offsetX * width),
                            (int)(this.style.offsetY * height), (int)(this.style.cropLeft * width), (int)(this.style.cropTop * height));
                }
            } else {
                this.overlayRenderer.draw(canvas, (int)(this.style.borderLeft * width),
                        (int)(this.style.borderTop * height), (int)(this.style.borderRight * width), (int)(this.style.borderBottom * height));
            }
        }
        return 0;
    }

    /**
     * The same widthId test that decides whether rebuildRenderers creates primaryRenderer.
     */
    public final boolean hasPrimary() {
        return Utils.isValidId(this.style.widthId);
    }

    /**
     * Frees the thumbnail, cached, overlay and badge textures; refresh or setStyle builds them
     * again.
     */
    public final void reset() {
        this.releaseRenderers();
        this.releaseOverlays();
    }

    final void refresh() {
        this.rebuildRenderers();
    }

    static {
        // Fills the pool once per class load, so draw can fetch any index from 0 to 99 without a
        // null check.
        for(int i = 0; i < 100; ++i) {
            rectPool.append(i, new RectF());
        }
    }
}
