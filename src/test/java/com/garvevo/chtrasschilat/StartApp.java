/*
 * Follows the same start-up path as the screen tests but asserts nothing: it prints the title, the
 * laid-out rows and the playing track, then draws the decor view into a bitmap.
 */
package com.garvevo.chtrasschilat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: the host creates the application from the manifest and opens the launcher screen,
 * runs the services it starts, plays the first track, prints the screen and writes its PNG.
 * Run with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Every source reports a 1500 ms duration, so the play click has something to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        Host.bindServices();
        Audio154567 activity = Robolectric.buildActivity(Audio154567.class).setup().get();
        Host.run();
        activity.findViewById(R.id.play).performClick();
        Host.run();

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // getChildCount covers only the rows the RecyclerView has laid out, which may be fewer
        // than the playlist holds.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + i + ": " + ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
        }
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());

        View screen = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes drawing produce real pixels; the bitmap takes the decor
        // view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, so target must already exist
        // there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/screen.png");
    }
}
