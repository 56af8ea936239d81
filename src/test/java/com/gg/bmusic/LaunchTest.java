/*
 * Checks a cold launch: the activity is bound to the very service instance AppHost created, the
 * home fragment exists, and the first folder row shows the local playlist title.
 */
package com.gg.bmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchShowsHomeWithLocalPlaylistAndBindsService() {
        AppHost host = AppHost.launch();
        MainActivity activity = host.get();
        assertSame(host.service.get(), activity.getPlaybackService());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("home"));
        RecyclerView list = activity.findViewById(R.id.folder_list);
        // Measuring and laying out by hand creates the rows; without it getChildAt(0) would find
        // no child.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        TextView first = list.getChildAt(0).findViewById(R.id.folder_name);
        assertEquals(activity.getString(R.string.local_playlist_title), first.getText().toString());
    }
}
