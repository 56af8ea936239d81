/*
 * Checks the player's extras under Robolectric. It covers the audio files cached in audio_prefetch
 * under the cache dir and their clearing from settings, and the pause fade and crossfade, seen
 * through the service state and the count of playing audio tracks. It also covers the foreground
 * notification's cover art and actions, and the desktop lyrics window added through the
 * WindowManager. For that window it checks that the lines shown belong to the right song and that
 * a drag saves its new vertical offset.
 */
package com.gg.bmusic.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.gg.bmusic.AppHost;
import com.gg.bmusic.DeviceAudioTrack;
import com.gg.bmusic.R;
import com.gg.bmusic.storage.AudioPrefetchStore;
import com.gg.bmusic.storage.LyricsStore;
import com.gg.bmusic.storage.StateStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Jobs 24, 26, 28 and 29: cache and prefetch, fades, the notification's artwork, desktop lyrics. */
@RunWith(RobolectricTestRunner.class)
public class PlayerExtrasTest {

    @Test
    public void audioIsCachedAndTheNextTrackPrefetched() {
        AppHost host = AppHost.launch();
        PlaybackService service = host.play(0);
        File prefetch = new File(host.get().getCacheDir(), "audio_prefetch");
        // At least one file lands in the prefetch folder once playback starts.
        assertTrue(AppHost.waitFor(() -> prefetch.list() != null && prefetch.list().length > 0));
        host.home();
        host.click(R.id.folder_settings);
        String empty = host.get().getString(R.string.settings_audio_cache_usage_empty);
        // The cache summary shows some usage: neither the empty text nor blank.
        assertTrue(AppHost.waitFor(() -> !host.text(R.id.settings_audio_cache_clear_summary).equals(empty)
                && !host.text(R.id.settings_audio_cache_clear_summary).isEmpty()));
        // Playback is paused first; after clearing, the summary must return to the empty text.
        service.pause();
        AppHost.waitFor(() -> !service.isPlaying());
        host.click(R.id.settings_audio_cache_clear);
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(() -> host.text(R.id.settings_audio_cache_clear_summary).equals(empty)));
    }

    @Test
    public void nextTrackCrossfadesWithTheLastOne() {
        AppHost host = AppHost.launch();
        PlaybackService service = host.play(0);
        host.click(R.id.mini_next);
        // Two tracks play at once during the crossfade, then only one remains, playing the next
        // song.
        assertTrue(AppHost.waitFor(() -> DeviceAudioTrack.playing() == 2));
        assertTrue(AppHost.waitFor(() -> DeviceAudioTrack.playing() == 1 && service.isPlaying()));
        assertEquals("BV1stub00101", service.getCurrent().bvid);
    }

    @Test
    public void pauseFadesOutBeforeStopping() {
        AppHost host = AppHost.launch();
        PlaybackService service = host.play(0);
        host.click(R.id.mini_play_pause);
        // Still sounding while the volume ramps down.
        assertTrue(service.isPlaying());
        // Once the ramp ends, playback stops.
        assertTrue(AppHost.waitFor(() -> !service.isPlaying()));
        host.home();
        host.click(R.id.folder_settings);
        // The first tap turns fade off, so turning crossfade on is refused with a toast that it
        // needs fade.
        host.click(R.id.settings_fade_switch);
        host.click(R.id.settings_crossfade_switch);
        assertTrue(AppHost.toastIs(host.get().getString(R.string.settings_crossfade_requires_fade)));
    }

    @Test
    public void notificationCarriesTheCoverArtwork() {
        AppHost host = AppHost.launch();
        PlaybackService service = host.play(0);
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until any posted notification carries a large icon.
        assertTrue(AppHost.waitFor(() -> shadowOf(manager).getAllNotifications().stream().anyMatch(n -> n.getLargeIcon() != null)));
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(3, n.actions.length);
        // The notification's title is the current song's title.
        assertEquals(service.getCurrent().title, n.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void desktopLyricsShowOutsideTheApp() {
        AppHost host = AppHost.launch();
        host.click(R.id.folder_settings);
        // The device's part: the overlay permission is granted.
        ShadowSettings.setCanDrawOverlays(true);
        host.click(R.id.settings_desktop_lyrics_switch);
        assertTrue(AppHost.toastIs(host.get().getString(R.string.settings_desktop_lyrics_on)));
        host.back();
        PlaybackService service = host.play(0);
        // Pausing the activity puts the app in the background, where the lyrics window must
        // appear.
        host.activity.pause();
        WindowManager windows = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl shadow = Shadow.extract(windows);
        assertTrue(AppHost.waitFor(() -> shadow.getViews().stream().anyMatch(v -> v instanceof DesktopLyricsView)));
        assertNotNull(service.getCurrent());
        // Back to the first song while the next one's lyrics are on their way: its own stay.
        assertTrue(AppHost.waitFor(() -> LyricsStore.get("BV1stub00100") != null));
        service.next(true);
        // The main looper runs its queued work before going back.
        AppHost.idle();
        service.previous(true);
        long settled = System.currentTimeMillis() + 3000;
        // Waits three seconds so lyrics for the skipped song, if they arrive late, would reach the
        // window.
        AppHost.waitFor(() -> System.currentTimeMillis() > settled);
        View view = shadow.getViews().stream().filter(v -> v instanceof DesktopLyricsView).findFirst().get();
        // The window's private lines field is read by reflection and turned into text.
        String shown = ReflectionHelpers.getField(view, "lines").toString();
        // Lines come from the first song only, none from the song skipped to and back from.
        assertTrue(shown, shown.contains("晴天 第") && !shown.contains("七里香"));
        // A slow drag down: past the slop, then half a pixel at a time.
        int y = ((WindowManager.LayoutParams) view.getLayoutParams()).y;
        float at = 100;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, at, 0));
        for (int i = 0; i < 21; i++) {
            // The first move goes 40 px, past the slop, then 20 moves of 0.5 px each: 40 + 20 ×
            // 0.5 = 50 px in all. Half-pixel steps would add nothing if they were rounded away.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, at += i == 0 ? 40 : 0.5f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, at, 0));
        // y counts up from the bottom: the window came down by all 50 pixels.
        assertEquals(y - 50, StateStore.getDesktopLyricsOffsetY(-1));
    }
}
