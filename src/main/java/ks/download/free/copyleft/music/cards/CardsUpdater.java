/*
 * Extends the slider's default per-card update. After the base class sets a card's alpha, this
 * class restores the card to full opacity and fades its two children instead. On pre-Lollipop
 * devices it also sets the card's elevation from its position.
 */
package ks.download.free.copyleft.music.cards;

import android.os.Build;
import android.view.View;

import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;

import com.ramotion.cardslider.CardSliderLayoutManager;
import com.ramotion.cardslider.DefaultViewUpdater;

public class CardsUpdater extends DefaultViewUpdater {

    @Override
    public void updateView(View view, float itemPositionToCenterDiff) {
        super.updateView(view, itemPositionToCenterDiff);
        CardView cardView = (CardView) view;
        View foreground = cardView.getChildAt(1);
        View background = cardView.getChildAt(0);
        if (itemPositionToCenterDiff < 0) {
            float alpha = ViewCompat.getAlpha(view);

            ViewCompat.setAlpha(view, 1f);

            // Child 0 is the background and child 1 the foreground; for example, a base alpha of
            // 0.4 gives the foreground 0.5 and the background 0.7.
            ViewCompat.setAlpha(foreground, 0.9f - alpha);
            ViewCompat.setAlpha(background, 0.3f + alpha);
        } else {
            ViewCompat.setAlpha(foreground, 0f);
            ViewCompat.setAlpha(background, 1f);
        }


        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            final CardSliderLayoutManager lm = getLayoutManager();
            // scale compares the card's left edge with the active card's left edge: 100 against
            // 200 gives 0.5, so elevation becomes 6. Math.max keeps the elevation at 0 or above.
            float scale = ((float) lm.getDecoratedLeft(view)) / lm.getActiveCardLeft();
            float newElevation;
            if (itemPositionToCenterDiff < 0) {
                newElevation = 12 * scale;
            } else if (itemPositionToCenterDiff < 0.5f) {
                newElevation = 12;
            } else if (itemPositionToCenterDiff < 1) {
                newElevation = 16;
            } else {
                newElevation = 8;
            }
            cardView.setCardElevation(Math.max(0, newElevation));
        }
    }
}
