package com.torletro.mediagrid.RenderPackage;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.torletro.mediagrid.ItemTemplate;
import com.torletro.mediagrid.MediaDataRenderer;

/**
 * The grid itself: lays the slots out in rows from the slot spec, scrolls, draws the visible slots
 * through the {@link RenderSink} and turns a tap into the slot index the {@link SlotListener} gets.
 * It draws with Canvas into the view its {@link RenderContext} holds.
 */
public final class RenderLoader {
    private static final String TAG = "CLMediaDataRenderLoader";

    public RenderSink sink;
    public SlotListener slotListener;
    public PendingRequest pendingRequest;
    public MediaDataRenderer owner;
    public final Layout layout = new Layout();

    private final Activity activity;
    private final RenderContext context;
    /**
     * Bound to the main looper: setSize is moved here from other threads, and a tap's task runs
     * here after the redraw.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ItemTemplate spec;
    private int left, top, right, bottom;
    private int scrollY;
    /**
     * Starts at -1, so the first layout always reports the first visible slot, even slot 0.
     */
    private int firstVisible = -1;

    /** Grid geometry: the slot count, columns, cell size and visible range. */
    public static final class Layout {
        public int orientation;
        public int slotCount;
        public int visibleStart;
        public int visibleEnd;
        public int columns = 1;
        public int slotWidth;
        public int slotHeight;
    }

    public RenderLoader(Activity activity, RenderContext context, ItemTemplate spec) {
        this.activity = activity;
        this.context = context;
        this.spec = spec;
        layout.orientation = activity.getResources().getConfiguration().orientation;
    }

    public void setSlotSpec(ItemTemplate spec) {
        if (spec != null) {
            this.spec = spec;
            relayout();
        }
    }

    /** The item count; may be called from the loader thread, the layout is redone on the UI thread. */
    public void setSize(final int count, final boolean notify) {
        // A call from another thread returns at once; the count and layout change later on the UI
        // thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setSize(count, notify);
                }
            });
            return;
        }
        // A negative count is treated as no items.
        layout.slotCount = Math.max(0, count);
        relayout();
        if (notify && sink != null) {
            sink.notifyReady();
        }
    }

    public void layout(int l, int t, int r, int b) {
        boolean moved = l != left || t != top || r != right || b != bottom;
        left = l;
        top = t;
        right = r;
        bottom = b;
        int orientation = activity.getResources().getConfiguration().orientation;
        // the sink hears of every new orientation or area (it then asks for the bars' heights
        // again); an unchanged layout is not reported, so that stops there
        if (orientation != layout.orientation || moved) {
            layout.orientation = orientation;
            if (sink != null) {
                sink.setOrientation(orientation);
            }
        }
        relayout();
    }

    public void scrollTo(int position, boolean animate) {
        // The position is a slot index and scrolls to its row. For example, slot 7 with 3 columns
        // gives row 2, so 2 x slotHeight. relayout then clamps it.
        scrollY = position <= 0 || layout.columns <= 0 ? 0 : (position / layout.columns) * layout.slotHeight;
        relayout();
    }

    /** Scrolls by dy pixels, kept within the content. */
    public void scrollBy(int dy) {
        // Not clamped here; relayout keeps scrollY within 0..maxScroll.
        scrollY += dy;
        relayout();
    }

    public void invalidate() {
        context.requestRender();
        final PendingRequest request = pendingRequest;
        if (request != null) {
            // The pressed slot is drawn first, then the tap's task runs.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs only if no later tap has replaced or cleared the request in the
                    // meantime.
                    if (pendingRequest == request) {
                        pendingRequest = null;
                        request.task.run();
                    }
                }
            });
        }
    }

    private int viewWidth() {
        return Math.max(0, right - left);
    }

    private int viewHeight() {
        return Math.max(0, bottom - top);
    }

    private void relayout() {
        // Defaults are 3 columns and square cells, used when there is no spec or its values are
        // not positive.
        int columns = 3;
        float scale = 1f;
        if (spec != null) {
            // Landscape takes the column count from spec.gravity, every other orientation from
            // spec.textGravity.
            int c = layout.orientation == Configuration.ORIENTATION_LANDSCAPE ? spec.gravity : spec.textGravity;
            if (c > 0) {
                columns = c;
            }
            if (spec.scale > 0) {
                scale = spec.scale;
            }
        }
        layout.columns = columns;
        // Integer division: 1000 px over 3 columns gives 333 px cells and leaves 1 px at the
        // right.
        layout.slotWidth = viewWidth() / columns;
        layout.slotHeight = (int) (layout.slotWidth * scale);
        // Rows round up: 10 slots in 3 columns need 4 rows.
        int rows = (layout.slotCount + columns - 1) / columns;
        // For example, 4 rows of 333 px in a 1000 px high view give a maxScroll of 332.
        int maxScroll = Math.max(0, rows * layout.slotHeight - viewHeight());
        scrollY = Math.max(0, Math.min(scrollY, maxScroll));

        int start = 0;
        int end = 0;
        if (layout.slotHeight > 0 && layout.slotCount > 0) {
            int firstRow = scrollY / layout.slotHeight;
            // The -1 keeps a row that starts exactly at the bottom edge out of the range. With
            // height 999 and 333 px rows, rows 0 to 2 are visible.
            int lastRow = (scrollY + viewHeight() - 1) / layout.slotHeight;
            start = Math.min(firstRow * columns, layout.slotCount);
            // end is exclusive and never past slotCount; with no items both stay 0.
            end = Math.min((lastRow + 1) * columns, layout.slotCount);
        }
        layout.visibleStart = start;
        layout.visibleEnd = end;
        if (sink != null) {
            try {
                sink.setVisibleRange(start, end);
            } catch (AssertionError e) {
                // The window has not seen the new size yet; the next layout catches up.
                Log.w(TAG, "setVisibleRange: " + e.getMessage());
            }
        }
        // The listener hears only changes of the first visible slot.
        if (slotListener != null && start != firstVisible) {
            firstVisible = start;
            slotListener.onPosition(start);
        }
        context.requestRender();
    }

    /** Draws the visible slots. */
    public void render(RenderSurface surface) {
        if (owner != null) {
            // syncState runs on every frame, even when nothing is drawn.
            owner.syncState();
        }
        if (sink == null || layout.slotWidth <= 0 || layout.slotHeight <= 0) {
            return;
        }
        // Each visible slot gets its own clip and origin; the save/restore pair undoes both before
        // the next slot.
        for (int i = layout.visibleStart; i < layout.visibleEnd; i++) {
            int x = left + (i % layout.columns) * layout.slotWidth;
            // For example, slot 7 with 3 columns and 333 px rows at scrollY 100 sits at top + 666
            // - 100.
            int y = top + (i / layout.columns) * layout.slotHeight - scrollY;
            surface.save(0);
            surface.canvas.clipRect(x, y, x + layout.slotWidth, y + layout.slotHeight);
            surface.translate(x, y);
            sink.drawSlot(surface, i, layout.slotWidth, layout.slotHeight);
            surface.restore();
        }
    }

    /** The slot index at view position (x, y), or -1. */
    public int getSlotIndex(float x, float y) {
        if (layout.slotWidth <= 0 || layout.slotHeight <= 0) {
            return -1;
        }
        float gx = x - left;
        float gy = y - top + scrollY;
        // Taps right of the last column are ignored, including the leftover pixels of the integer
        // cell width.
        if (gx < 0 || gy < 0 || gx >= layout.columns * layout.slotWidth) {
            return -1;
        }
        int index = ((int) gy / layout.slotHeight) * layout.columns + (int) gx / layout.slotWidth;
        // A tap in the last row past the final slot gives -1.
        return index < layout.slotCount ? index : -1;
    }

    /** A tap: the slot under it is handed to the slot listener. */
    public boolean onTap(float x, float y) {
        int index = getSlotIndex(x, y);
        if (index < 0) {
            return false;
        }
        // The owner is synced before the listener hears the tap.
        if (owner != null) {
            owner.syncState();
        }
        if (slotListener != null) {
            slotListener.onRequest(index);
        }
        return true;
    }

    /** A long press on a slot goes to the renderer's listener. */
    public boolean onLongTap(float x, float y) {
        int index = getSlotIndex(x, y);
        // Without an owner a long press on a slot is not consumed.
        if (index < 0 || owner == null) {
            return false;
        }
        owner.onSlotLongPressed(index);
        return true;
    }
}
