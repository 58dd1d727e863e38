/*
 * Grid layout manager that, on wide layouts, raises the span count above the requested one so each
 * column's width lands close to a reference column width. The requested count lives in the
 * spanCount field, while the superclass holds the computed count. Attaching to a window stores a
 * weak reference to the RecyclerView and recomputes; if the view has no width yet, a one-shot
 * global layout listener recomputes once layout has run.
 */
package com.brivinex.ayatalkorsi;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager
extends GridLayoutManager {

    /**
     * Reset to an empty reference on detach, so calculateSpanCount then just returns the requested
     * count.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    /**
     * The value last passed to setSpanCount, kept apart from the computed count held by the
     * superclass.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        // Calls super directly so the computed count does not overwrite the requested count in the
        // field.
        super.setSpanCount(this.calculateSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Example: width 1200, reference width 800, minSpanCount 2 gives a target of 400; 2 columns
     * differ by 200, 3 by 0 (best), 4 by 100, which is worse than the last step, so the loop stops
     * and 3 is returned. At most 9 counts are tried.
     */
    protected final int calculateSpanCount(int minSpanCount) {
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return minSpanCount;
        }
        if (recyclerView.getWidth() == 0) {
            // Width is 0 before the first layout, so the real count is computed later by the
            // listener.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return minSpanCount;
        }
        Context context = recyclerView.getContext();
        if (ScreenUtils.isWideLayout(context)) {
            int width = recyclerView.getWidth();
            int maxColumnWidth = ScreenUtils.getReferenceWidth(context) / minSpanCount;
            int bestProximity = Integer.MAX_VALUE;
            int bestColumnCount = minSpanCount;
            int lastProximity = Integer.MAX_VALUE;
            int max = minSpanCount + 9;
            // pick the column count whose column width comes closest to the reference column width
            for (int columnCount = minSpanCount; columnCount < max; ++columnCount) {
                int columnWidth = width / columnCount;
                int columnWidthProximityToMax = Math.abs(columnWidth - maxColumnWidth);
                if (columnWidthProximityToMax < bestProximity) {
                    bestProximity = columnWidthProximityToMax;
                    bestColumnCount = columnCount;
                } else if (columnWidthProximityToMax > lastProximity) break;
                lastProximity = columnWidthProximityToMax;
            }
            return bestColumnCount;
        }
        return minSpanCount;
    }

    protected final class SpanCountLayoutListener
    implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removing itself first makes the listener fire only once; the old method name is
                // needed below API 16.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.calculateSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }

}
