package com.gg.bmusic.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.gg.bmusic.AppHost;
import com.gg.bmusic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Test
    public void playsASongFromAFolder() {
        AppHost host = AppHost.launch();
        PlaybackService service = host.play(0);
        assertTrue(service.isPlaying());
        assertEquals("BV1stub00100", service.getCurrent().bvid);
        TextView title = host.get().findViewById(R.id.mini_title);
        assertEquals(service.getCurrent().title, title.getText().toString());
        long first = service.getPosition();
        AppHost.waitFor(() -> service.getPosition() > first + 500);
        assertTrue(service.getPosition() > first);
    }
}

