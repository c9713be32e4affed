/*
 * Runs as a Robolectric test with native graphics and a fixed 360 by 640 dp xhdpi screen, so the
 * drawn bitmap has real pixels and a known size. It waits in two steps, first for the menu and a
 * finished refresh, then for the visible rows to be laid out. Only then does it read the tab strip
 * and list children and draw the decor view.
 */
package ks.download.free.copyleft.music;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.JamendoStandIn;

/**
 * The app's start (README), kept out of the test run by pom.xml: starts the Jamendo stand-in,
 * launches MainActivity by its launcher intent, lets the screen load, prints what it shows and
 * writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        JamendoStandIn jamendo = JamendoStandIn.start();
        try {
            MainActivity activity = Phone.launch();
            TrendingFragment trending = (TrendingFragment) activity.pagerAdapter.getPage(0);
            // A finished refresh means the rows have arrived or the request failed.
            Phone.waitFor(() -> activity.menu != null && !trending.mySwipeRefreshLayout.isRefreshing());
            // The children must equal the visible rows: every row when the list fits, otherwise up
            // to the last visible position plus one. For example, 8 rows with position 5 last
            // visible gives 6 children.
            Phone.waitFor(() -> trending.list.getChildCount() == Math.min(trending.list.getCount(), trending.list.getLastVisiblePosition() + 1));

            System.out.println("== " + activity.getTitle() + " | menu: " + activity.menu.getItem(0).getTitle() + ", " + activity.menu.getItem(1).getTitle());
            ViewGroup tabStrip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                System.out.println("tab: " + ((TextView) tabStrip.getChildAt(i)).getText());
            }
            for (int i = 0; i < trending.list.getChildCount(); i++) {
                View row = trending.list.getChildAt(i);
                System.out.println("row: " + ((TextView) row.findViewById(R.id.track_name)).getText() + " - "
                        + ((TextView) row.findViewById(R.id.artist_name)).getText());
            }

            View screen = activity.getWindow().getDecorView();
            // createBitmap throws on a zero width or height, so the decor view must already be
            // laid out.
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            // The path is relative to the working directory, and FileOutputStream throws if target
            // does not exist.
            try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
                // PNG is lossless, so the quality value 100 has no effect.
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/screenshot.png");
        } finally {
            jamendo.stop();
        }
    }
}
