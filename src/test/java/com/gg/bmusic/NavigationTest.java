/*
 * Drives the app through AppHost as a user would. The first test opens the search and settings
 * pages and checks that back returns to the home list and never finishes the activity at the root.
 * The second test checks the version dialog text, then checks that confirming exit finishes the
 * activity and stops PlaybackService.
 */
package com.gg.bmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.gg.bmusic.player.PlaybackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2 and 3: back navigation, exit and the version dialog. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Test
    public void backPopsPagesThenSendsTheTaskToTheBackground() {
        AppHost host = AppHost.launch();
        host.click(R.id.folder_search);
        host.back();
        assertNotNull(host.get().findViewById(R.id.folder_list));
        // At the root, also after an earlier back press, the app stays alive in the background.
        host.back();
        // Two back presses at the root must leave the activity running.
        assertFalse(host.get().isFinishing());
        host.click(R.id.folder_settings);
        host.back();
        host.back();
        assertFalse(host.get().isFinishing());
    }

    @Test
    public void exitStopsTheServiceAndVersionShows() {
        AppHost host = AppHost.launch();
        host.click(R.id.folder_settings);
        host.click(R.id.settings_version_info);
        assertEquals("1.0.0", ((android.widget.TextView) AppHost.dialog().findViewById(R.id.version_value)).getText().toString());
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        host.click(R.id.settings_exit_app);
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.get().isFinishing());
        // Reads the stopService intent Robolectric recorded, showing that exit stops the service
        // and does not only close the screen.
        Intent stopped = shadowOf(host.get()).getNextStoppedService();
        assertEquals(PlaybackService.class.getName(), stopped.getComponent().getClassName());
    }
}
