/*
 * Starts the app in a Robolectric phone with native graphics, prints the title, the now-playing
 * text and one line for each playlist row, then draws the whole window into target/screen.png. The
 * first bundled track is given tags first, so its row shows them.
 */
package com.mirator.ThahaAlJunayd;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone would (README: mvn test -Dtest=Launcher), prints its screen and
 * writes it to target/screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        // The tags are keyed to the asset's data source, so the tag reader finds them when the
        // playlist is read.
        Host.tags(host.asset("track_01.wav"), "Morning", "Thaha Al Junayd", "Recitations", "2026");
        Audio279108 activity = host.start();

        System.out.println("Title:       " + activity.getTitle());
        System.out.println("Now playing: " + host.text(R.id.track_title));
        ViewGroup rows = host.rows();
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            // The activated row is marked with "> " and the others are indented to match.
            StringBuilder line = new StringBuilder(row.isActivated() ? "> " : "  ");
            for (int j = 0; j < row.getChildCount(); j++) {
                TextView text = (TextView) row.getChildAt(j);
                if (text.getVisibility() == View.VISIBLE) {
                    // Only visible text views are printed, joined by " | ", so hidden columns
                    // leave no gap.
                    line.append(j == 0 ? "" : " | ").append(text.getText());
                }
            }
            System.out.println(line);
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the size of the decor view, which is already laid out by setup.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen:      target/screen.png");
    }
}
