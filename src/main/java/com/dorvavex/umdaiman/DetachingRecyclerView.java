package com.dorvavex.umdaiman;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Essentially identical to {@link android.support.v7.widget.RecyclerView}, but when it is
 * detached from the window, it will use
 * {@link android.support.v7.widget.RecyclerView#swapAdapter(android.support.v7.widget.RecyclerView.Adapter, boolean)}
 * to clear the existing adapter data.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(final Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Detaching first lets the parent finish its own teardown. Swapping in a null adapter with
     * removal drops the old adapter's views, so a re-attached view has no adapter until one is set
     * again.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Discard existing adapter data
        swapAdapter(null, true);
    }
}
