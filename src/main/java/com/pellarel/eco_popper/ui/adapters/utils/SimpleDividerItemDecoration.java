/*
 * Reserves a strip about one density-independent pixel wide after each item of a RecyclerView and
 * paints it light grey. getItemOffsets and onDraw both ask isHorizontal, so the space kept and the
 * line drawn lie on the same side: to the right in a horizontally scrolling list, and below
 * otherwise.
 */
package com.pellarel.eco_popper.ui.adapters.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

/**
 * A thin grey line after each item of a RecyclerView: beside it in a horizontal list, under it in
 * a vertical one.
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();
    private final int size;

    public SimpleDividerItemDecoration(Context context) {
        paint.setColor(Color.LTGRAY);
        // The density is rounded with a floor of 1 px. For example, 2.75 gives 3 px, 0.75 rounds
        // to 1, and a density under 0.5, which rounds to 0, still gives 1.
        size = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (isHorizontal(parent)) {
            outRect.set(0, 0, size, 0);
        } else {
            outRect.set(0, 0, 0, size);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        boolean horizontal = isHorizontal(parent);
        // Only the attached children are drawn, so each line moves with its view while scrolling.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (horizontal) {
                canvas.drawRect(child.getRight(), child.getTop(), child.getRight() + size, child.getBottom(), paint);
            } else {
                canvas.drawRect(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom() + size, paint);
            }
        }
    }

    private boolean isHorizontal(RecyclerView parent) {
        // A list with no layout manager counts as vertical.
        return parent.getLayoutManager() != null && parent.getLayoutManager().canScrollHorizontally();
    }
}
