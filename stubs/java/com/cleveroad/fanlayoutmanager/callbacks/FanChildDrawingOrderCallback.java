/*
 * Stand-in for the fan layout manager's drawing-order callback (stubs/, see README): the library
 * is not served. The cards of one row do not overlap, so they are drawn in their own order.
 */
package com.cleveroad.fanlayoutmanager.callbacks;

import androidx.recyclerview.widget.RecyclerView;

import com.cleveroad.fanlayoutmanager.FanLayoutManager;

public class FanChildDrawingOrderCallback implements RecyclerView.ChildDrawingOrderCallback {
    public FanChildDrawingOrderCallback(FanLayoutManager fanLayoutManager) {
    }

    @Override
    public int onGetChildDrawingOrder(int childCount, int i) {
        return i;
    }
}
