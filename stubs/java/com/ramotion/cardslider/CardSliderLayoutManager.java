package com.ramotion.cardslider;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for the card slider library's layout manager (not served by any registry): lays the
 * cards out in one row, the first at the active card's left edge, scrolls them horizontally, and
 * hands each card with its distance from the active position (in cards) to its view updater.
 */
public class CardSliderLayoutManager extends RecyclerView.LayoutManager {

    private final int activeCardLeft;
    private final int cardWidth;
    private final DefaultViewUpdater viewUpdater;
    private int scrollX;

    public CardSliderLayoutManager(int activeCardLeft, int cardWidth, DefaultViewUpdater viewUpdater) {
        this.activeCardLeft = activeCardLeft;
        this.cardWidth = cardWidth;
        this.viewUpdater = viewUpdater;
        viewUpdater.onLayoutManagerAttached(this);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        for (int i = 0; i < getItemCount(); i++) {
            View card = recycler.getViewForPosition(i);
            addView(card);
            measureChildWithMargins(card, 0, 0);
            int left = activeCardLeft + i * cardWidth - scrollX;
            layoutDecorated(card, left, 0, left + cardWidth, getDecoratedMeasuredHeight(card));
            viewUpdater.updateView(card, (left - activeCardLeft) / (float) cardWidth);
        }
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        scrollX += dx;
        onLayoutChildren(recycler, state);
        return dx;
    }

    public int getActiveCardLeft() {
        return activeCardLeft;
    }
}
