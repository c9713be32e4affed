package com.ramotion.cardslider;

import android.view.View;

/**
 * Stand-in for the card slider library's view updater (not served by any registry). Its base
 * work fades a card left of the centre by its distance: 1 at the centre, 0 one card away or more.
 */
public class DefaultViewUpdater {

    private CardSliderLayoutManager layoutManager;

    void onLayoutManagerAttached(CardSliderLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public void updateView(View view, float itemPositionToCenterDiff) {
        view.setAlpha(itemPositionToCenterDiff < 0 ? Math.max(0f, 1f + itemPositionToCenterDiff) : 1f);
    }

    protected CardSliderLayoutManager getLayoutManager() {
        return layoutManager;
    }
}
