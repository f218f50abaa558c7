/*
 * Checks that the application sets its static context and resources with leak watching disabled.
 * It also checks that the player screen opens with its title and a list of four items once the
 * host has run its services.
 */
package com.garvevo.chtrasschilat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.support.v7.widget.RecyclerView;

import com.squareup.leakcanary.RefWatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void hostCreatesApplicationAndLauncherOpens() {
        AndromoApplication app = (AndromoApplication) RuntimeEnvironment.getApplication();
        // The watcher is read by reflection and must be the disabled RefWatcher.
        assertSame(RefWatcher.DISABLED, ReflectionHelpers.getField(app, "watcher"));
        assertSame(app, AndromoApplication.getContext());
        assertNotNull(ReflectionHelpers.getStaticField(AndromoApplication.class, "resources"));

        Host.bindServices();
        Audio154567 activity = Robolectric.buildActivity(Audio154567.class).setup().get();
        // Delivers the started service intents, skipping the bind intents, and their broadcasts
        // before the screen is checked.
        Host.run();
        assertEquals("Audio", activity.getSupportActionBar().getTitle());
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }
}
