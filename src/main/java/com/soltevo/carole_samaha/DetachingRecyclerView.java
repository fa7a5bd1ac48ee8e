/*
 * A RecyclerView that, once removed from its window, swaps its adapter out for null so the adapter
 * stays attached to this view no longer.
 */
package com.soltevo.carole_samaha;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The superclass detaches first; passing true then makes RecyclerView remove and recycle
        // its existing item views.
        super.onDetachedFromWindow();

        // detach the adapter from this view
        swapAdapter(null, true);
    }
}
