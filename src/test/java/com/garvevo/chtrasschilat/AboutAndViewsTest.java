/*
 * Robolectric tests cover three things: the about screen reached from the player's toolbar menu,
 * the preferences fragment attached to an activity, and the way AspectRatioImageView sizes itself.
 * The player test registers the host's service binders before building the screen. Each measure
 * call builds a fresh activity and a 300x400 parent.
 */
package com.garvevo.chtrasschilat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AboutAndViewsTest {

    @Test
    public void aboutItemOpensAboutScreenAndUpFinishesIt() {
        // The binders must be registered before setup, because the player screen binds these
        // services while it is built.
        Host.bindServices();
        Audio154567 player = Robolectric.buildActivity(Audio154567.class).setup().get();
        // Runs pending main-thread work before the toolbar menu is read.
        Host.idle();
        Menu menu = ((Toolbar) player.findViewById(R.id.toolbar)).getMenu();
        assertTrue(player.onOptionsItemSelected(menu.findItem(R.id.about)));
        // The about item starts an activity rather than changing the current screen. The recorded
        // intent builds the about screen, so whatever that intent carries reaches it.
        Intent intent = shadowOf(player).getNextStartedActivity();
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class, intent).setup().get();

        assertEquals("About Chtrasschilat", about.getSupportActionBar().getTitle());
        assertEquals("Version 1.0", text(about, R.id.app_version));
        assertEquals("Developed by Sample Apps Group", text(about, R.id.app_developer));
        assertEquals("Build 5.0.8/428", text(about, R.id.build_version));
        assertEquals("Copyright © 2017", text(about, R.id.copyright));
        // The home item finishes the about screen.
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());
    }

    @Test
    public void preferencesFragmentAttachesToAnActivityOfTheApp() {
        AndromoAboutActivity activity = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow attaches the fragment at once, so the checks below see it added and its list
        // view created.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertTrue(fragment.isAdded());
        assertNotNull(fragment.getListView());
        assertEquals(View.VISIBLE, fragment.getListView().getVisibility());
    }

    @Test
    public void aspectRatioImageViewSizesItselfToItsDrawable() {
        // The drawable is 100x200, half as wide as tall, measured in an exact 300x400 spec. With
        // both, it fits the 400 height and gives 200x400. With width, it fills 300 and grows to
        // 600 tall. With the parent and ratio 0.5, it takes half of the parent's 300 width, which
        // is 150, and twice that, 300, as its height.
        assertEquals("200x400", measure(Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, "both").build()));
        assertEquals("300x600", measure(Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, "width").build()));
        assertEquals("150x300", measure(Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, "both")
                .addAttribute(R.attr.aspectParent, "@com.garvevo.chtrasschilat:id/recycler")
                .addAttribute(R.attr.aspectWidthRatio, "0.5").build()));
    }

    private static String measure(AttributeSet attrs) {
        AndromoAboutActivity activity = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        // The parent carries the id that aspectParent names.
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new FrameLayout.LayoutParams(300, 400));
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888)));
        // Adding the view before measuring gives it the parent whose id aspectParent names.
        parent.addView(view);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private static String text(AndromoAboutActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
