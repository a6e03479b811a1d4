package com.RaldaRa.SaifAmer;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that recomputes its span count from the RecyclerView width each time it is
 * attached to a window.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference, cleared on detach, so the manager does not keep a detached view alive.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * The argument is used as the requested span count and is returned unchanged when there is no
     * view or no width yet. Example: screen 1080, request 3, view 1000 gives a target of 360.
     * Three columns give 333 (diff 27) and four give 250 (diff 110), so 3 is returned.
     */
    protected final int computeSpanCount(int requestedSpanCount) {
        RecyclerView rv = recyclerView.get();
        if (rv == null) {
            return requestedSpanCount;
        }
        if (rv.getWidth() == 0) { // sometimes width is not calculated yet (at first calculation after creating view)
            // So add onGlobalLayout listener and wait for width update
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(rv));
            return requestedSpanCount;
        } else {
            Context context = rv.getContext();
            if (DisplayUtils.isPortrait(context)) {
                // In portrait mode find the number of columns whose width is closest to
                // the screen width divided by the requested span count

                int viewWidth = rv.getWidth();
                int prefColumnsAmount = requestedSpanCount;
                int diffMin = Integer.MAX_VALUE;
                int diffPrevious = Integer.MAX_VALUE;

                int targetColumnWidth = DisplayUtils.getScreenWidth(context) / requestedSpanCount;
                // Check up to 9 column numbers starting from the requested one
                for (int step = 0; step < 9; step++) {
                    int columnsAmount = requestedSpanCount + step;
                    int columnWidthEstimate = viewWidth / columnsAmount;
                    // Difference between target column width and estimated column width
                    int diffCurrent = Math.abs(columnWidthEstimate - targetColumnWidth);
                    if (diffCurrent < diffMin) {
                        diffMin = diffCurrent;
                        prefColumnsAmount = columnsAmount;
                    } else
                    if (diffCurrent > diffPrevious) {
                        // Difference started growing, so optimal column number was found. Return immediately.
                        return prefColumnsAmount;
                    }
                    diffPrevious = diffCurrent;
                }
                // All candidates were checked. Return the best column number found.
                return prefColumnsAmount;
            } else {
                // In other orientations the requested span count is kept
                return requestedSpanCount;
            }
        }

    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // The reference is stored first because computeSpanCount reads it.
        recyclerView = new WeakReference<>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * One-shot listener. It removes itself before recomputing, and registers again only if the
     * width is still 0.
     */
    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView rv;

        public SpanCountListener(RecyclerView rv) {
            this.rv = rv;
        }

        @SuppressWarnings ("deprecation")
        @Override
        public final void onGlobalLayout() {
            // unregister onGlobalLayout
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                rv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager = (GridLayoutManager) this.rv.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
