/*
 * Checks, under Robolectric, how CardsUpdater splits a card's fade between its two layers once a
 * three-card slider is scrolled part way.
 */
package ks.download.free.copyleft.music.cards;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.ramotion.cardslider.CardSliderLayoutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CardsUpdaterTest {

    @Test
    public void cardLeftOfCentreMovesItsAlphaOntoItsLayers() {
        Context context = RuntimeEnvironment.getApplication();
        RecyclerView slider = new RecyclerView(context);
        // An active card left edge of 0 and a card width of 100 put the three cards at x 0, 100
        // and 200 before scrolling.
        slider.setLayoutManager(new CardSliderLayoutManager(0, 100, new CardsUpdater()));
        slider.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // The asserts treat child 0 as the background layer and child 1 as the foreground
                // layer.
                CardView card = new CardView(context);
                card.addView(new View(context));
                card.addView(new View(context));
                return new RecyclerView.ViewHolder(card) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // The slider has no window, so the test measures and lays it out itself; this runs the
        // layout pass that places the cards.
        slider.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        slider.layout(0, 0, 300, 100);
        // A scroll of 60 moves the left edges to -60, 40 and 140, which the layout manager passes
        // on as -0.6, 0.4 and 1.4 cards from the centre.
        slider.scrollBy(60, 0);

        // 0.6 cards left of centre: the base alpha 0.4 gives foreground 0.5 and background 0.7.
        CardView left = (CardView) slider.getLayoutManager().findViewByPosition(0);
        assertEquals(1f, left.getAlpha(), 0.001f);
        assertEquals(0.5f, left.getChildAt(1).getAlpha(), 0.001f);
        assertEquals(0.7f, left.getChildAt(0).getAlpha(), 0.001f);
        CardView right = (CardView) slider.getLayoutManager().findViewByPosition(1);
        // Card 1 sits 0.4 right of centre, where the foreground is expected to be hidden and the
        // background fully shown.
        assertEquals(0f, right.getChildAt(1).getAlpha(), 0.001f);
        assertEquals(1f, right.getChildAt(0).getAlpha(), 0.001f);
    }
}
