/*
 * Smoke test of the launched app. launchWithList starts the screen and waits for three rows. The
 * test prints and checks the toolbar title, checks each row's title against the track title array,
 * and checks that the play control is visible. It then renders the decor view into a bitmap, which
 * native graphics mode lets it draw with real pixels, and writes that bitmap as a PNG.
 */
package com.dorvavex.umdaiman;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as Android would: the launcher intent starts Audio457797, and the services it
 * starts and binds run. Prints the toolbar title and the playlist rows, and writes a screenshot
 * to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @After
    public void tearDown() {
        TestSupport.endTest();
    }

    @Test
    public void start() throws Exception {
        Audio457797 activity = ScreenTestSupport.launchWithList();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);

        CharSequence title = ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle();
        System.out.println("Toolbar: " + title);
        assertEquals(activity.getString(R.string.Audio457797_activity_title), title);
        String[] titles = activity.getResources().getStringArray(R.array.Audio457797_track_titles);
        // Row i must show the i-th entry of the title array, so the order of rows follows the
        // resource array.
        for (int i = 0; i < list.getChildCount(); i++) {
            String row = ((TextView) list.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString();
            System.out.println("Row " + i + ": " + row + " - "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.track_row_description)).getText());
            assertEquals(titles[i], row);
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        View screen = activity.getWindow().getDecorView();
        // Measures and lays out the window at exactly 480×800, the size of the bitmap it is drawn
        // into.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and FileOutputStream throws if
        // the target folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
