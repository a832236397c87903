/*
 * Stand-in for the fan layout manager (stubs/, see README): the library is not served. A plain
 * layout manager that lays the cards out in one horizontally scrolling row, at the settings' size.
 */
package com.cleveroad.fanlayoutmanager;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class FanLayoutManager extends RecyclerView.LayoutManager {
    private final FanLayoutManagerSettings settings;
    private int scrollX;

    public FanLayoutManager(Context context, FanLayoutManagerSettings settings) {
        this.settings = settings;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(settings.viewWidthPx, settings.viewHeightPx);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        scrollX = Math.max(0, Math.min(scrollX, maxScroll(state)));
        for (int i = 0; i < state.getItemCount(); i++) {
            View view = recycler.getViewForPosition(i);
            addView(view);
            view.getLayoutParams().width = settings.viewWidthPx;
            view.getLayoutParams().height = settings.viewHeightPx;
            measureChildWithMargins(view, 0, 0);
            int left = getPaddingLeft() + i * settings.viewWidthPx - scrollX;
            // Cards sit edge to edge at one height with no rotation or overlap, unlike the
            // library, which spreads them in a rotated fan.
            layoutDecorated(view, left, getPaddingTop(), left + settings.viewWidthPx, getPaddingTop() + settings.viewHeightPx);
        }
    }

    private int maxScroll(RecyclerView.State state) {
        return Math.max(0, state.getItemCount() * settings.viewWidthPx - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int moved = Math.max(-scrollX, Math.min(dx, maxScroll(state) - scrollX));
        scrollX += moved;
        offsetChildrenHorizontal(-moved);
        return moved;
    }
}
