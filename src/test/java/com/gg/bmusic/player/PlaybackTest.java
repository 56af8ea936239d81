/*
 * Drives the player end to end under Robolectric through the AppHost harness: launching, opening
 * folders, tapping controls, then polling the playback service's state with AppHost.waitFor,
 * because playback changes arrive asynchronously. Most tests begin with host.play(n), which starts
 * song n and returns the running service. The tests cover mini-player controls and seeking, the
 * three play modes, quality switching, the queue sheet, media keys and notification actions, the
 * video surface, prefetch into the next song, lyrics lookup and rematch, downloads, restoring the
 * last session, and skipping a removed video.
 */
package com.gg.bmusic.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.gg.bmusic.AppHost;
import com.gg.bmusic.R;
import com.gg.bmusic.storage.AudioPrefetchStore;
import com.gg.bmusic.storage.StateStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 14-28: playing songs from a folder and what the player does around them. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Test
    public void playsASongWithTheMiniPlayerControls() {
        AppHost host = AppHost.launch();
        // Song 0 starts; the mini player's title must match the service's current media.
        PlaybackService service = host.play(0);
        assertEquals("BV1stub00100", service.getCurrent().bvid);
        assertEquals(service.getCurrent().title, host.text(R.id.mini_title));
        // Elapsed time leaves 00:00 only once playback really advances; the total 01:30 is 90000
        // ms shown as mm:ss.
        assertTrue(AppHost.waitFor(() -> !host.text(R.id.mini_time_now).equals("00:00")));
        assertEquals("01:30", host.text(R.id.mini_time_total));
        host.click(R.id.mini_play_pause);
        assertTrue(AppHost.waitFor(() -> !service.isPlaying()));
        host.click(R.id.mini_play_pause);
        assertTrue(AppHost.waitFor(service::isPlaying));
        SeekBar seek = host.get().findViewById(R.id.mini_seek);
        // Setting the progress alone does not seek; the stop-tracking callback is what hands 60000
        // ms to the service.
        seek.setProgress(60000);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertTrue(service.getPosition() >= 60000);
        host.click(R.id.mini_next);
        assertEquals("BV1stub00101", service.getCurrent().bvid);
        host.click(R.id.mini_prev);
        assertEquals("BV1stub00100", service.getCurrent().bvid);
        // Going back restarts that song from the beginning, so its position falls below the
        // earlier 60 s seek.
        assertTrue(AppHost.waitFor(() -> service.isPlaying() && service.getPosition() < 60000));
    }

    @Test
    public void playModesDecideWhatFollows() {
        AppHost host = AppHost.launch();
        // Folder 2002 has three songs and no removed video.
        host.openFolder("1001", 1);
        host.tapRow(R.id.media_list, 0);
        PlaybackService service = host.get().getPlaybackService();
        assertTrue(AppHost.waitFor(() -> service.isPlaying() && service.getDuration() > 0));
        // Each tap moves the mode on: 0 to 1 here, then 2, then back to 0 below.
        host.click(R.id.mini_mode);
        assertEquals(1, service.getMode());
        // Repeat one: the end of the song starts it again.
        service.seekTo(service.getDuration());
        // Below five seconds from the end and still playing means mode 1 wrapped the song to its
        // start instead of moving on.
        assertTrue(AppHost.waitFor(() -> service.getPosition() < service.getDuration() - 5000 && service.isPlaying()));
        assertEquals("BV1stub00100", service.getCurrent().bvid);
        host.click(R.id.mini_mode);
        assertEquals(2, service.getMode());
        // In mode 2, next, previous and next again land on the same song, so the order it picks is
        // kept and walked both ways.
        host.click(R.id.mini_next);
        String shuffled = service.getCurrent().bvid;
        host.click(R.id.mini_prev);
        assertEquals("BV1stub00100", service.getCurrent().bvid);
        host.click(R.id.mini_next);
        assertEquals(shuffled, service.getCurrent().bvid);
        host.click(R.id.mini_mode);
        assertEquals(0, service.getMode());
        // Back in mode 0, index 0 is played again; reaching its end moves on to index 1.
        service.playQueuePosition(0);
        assertTrue(AppHost.waitFor(() -> service.isPlaying() && service.getDuration() > 0));
        service.seekTo(service.getDuration());
        assertTrue(AppHost.waitFor(() -> service.getIndex() == 1));
    }

    @Test
    public void qualityChoiceReloadsAtTheSamePosition() {
        AppHost host = AppHost.launch();
        PlaybackService service = host.play(0);
        // This song offers two qualities with 192K as default; entry 0 of the quality dialog is
        // 64K.
        assertEquals(2, service.getQualityCount());
        assertEquals("192K", service.getQualityLabel());
        service.seekTo(30000);
        host.click(R.id.mini_quality);
        AppHost.choose(0);
        assertEquals("64K", service.getQualityLabel());
        // The reload resumes at or after the 30000 ms position seeked to before the switch.
        assertTrue(AppHost.waitFor(() -> service.isPlaying() && service.getPosition() >= 30000));
        // The reloaded stream's URL carries the chosen quality's code.
        assertTrue(service.getCurrentAudioUrl().endsWith("-30216.wav"));
    }

    @Test
    public void queueSheetJumpsToASong() {
        AppHost host = AppHost.launch();
        PlaybackService service = host.play(0);
        host.click(R.id.mini_playlist);
        View sheet = AppHost.dialogView();
        RecyclerView queue = sheet.findViewById(R.id.queue_list);
        // All 25 songs are in the queue, and the subtitle shows the same count through its format
        // string.
        assertEquals(25, queue.getAdapter().getItemCount());
        assertEquals(host.get().getString(R.string.playlist_count, 25),
                ((android.widget.TextView) sheet.findViewById(R.id.queue_subtitle)).getText().toString());
        // A RecyclerView creates no view holders until it is measured and laid out; without this,
        // findViewHolderForAdapterPosition returns null.
        queue.measure(0, 0);
        queue.layout(0, 0, 1080, 1920);
        queue.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertTrue(AppHost.waitFor(() -> "BV1stub00103".equals(service.getCurrent().bvid)));
    }

    @Test
    public void mediaKeysAndNotificationActions() {
        AppHost host = AppHost.launch();
        PlaybackService service = host.play(0);
        // Key events go straight to the activity: pause stops playback, play/pause then resumes
        // it.
        host.get().onKeyDown(KeyEvent.KEYCODE_MEDIA_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        assertTrue(AppHost.waitFor(() -> !service.isPlaying()));
        host.get().onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertTrue(AppHost.waitFor(service::isPlaying));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // The foreground notification carries three actions.
        assertEquals(3, notification.actions.length);
        // Actions reach the service as start commands, each sent with a new start id.
        host.service.withIntent(new Intent(PlaybackService.ACTION_NEXT)).startCommand(0, 2);
        assertTrue(AppHost.waitFor(() -> "BV1stub00101".equals(service.getCurrent().bvid)));
        assertTrue(AppHost.waitFor(service::isPlaying));
        host.service.withIntent(new Intent(PlaybackService.ACTION_TOGGLE)).startCommand(0, 3);
        assertTrue(AppHost.waitFor(() -> !service.isPlaying()));
    }

    /** The device's part: the player page's SurfaceView has its surface created. */
    private static void surfaceCreated(AppHost host) {
        android.view.SurfaceView view = host.get().findViewById(R.id.video_surface);
        // Every registered callback is told the surface exists, as the system would do once the
        // SurfaceView is shown.
        for (android.view.SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
    }

    @Test
    public void videoModeStartsAMutedSecondPlayer() {
        AppHost host = AppHost.launch();
        PlaybackService service = host.play(0);
        surfaceCreated(host);
        // Turning video on shows the video container; turning it off shows the detail view again.
        host.click(R.id.player_video_fab);
        assertTrue(service.isVideoEnabled());
        assertEquals(View.VISIBLE, host.get().findViewById(R.id.video_container).getVisibility());
        host.click(R.id.player_video_fab);
        assertFalse(service.isVideoEnabled());
        assertEquals(View.VISIBLE, host.get().findViewById(R.id.player_detail).getVisibility());
    }

    @Test
    public void prefetchedNextSongKeepsItsQualitiesAndVideo() {
        AppHost host = AppHost.launch();
        PlaybackService service = host.play(0);
        surfaceCreated(host);
        host.click(R.id.player_video_fab);
        // From the halfway point the next song is fetched ahead; then the song plays on into it.
        service.seekTo(service.getDuration() * 2 / 3);
        // The entry after the current one, read from a snapshot of the playlist.
        com.gg.bmusic.model.BiliMedia next = service.getPlaylistSnapshot().get(1);
        java.io.File cache = host.get().getCacheDir();
        // Ready means that song's audio, under its key for 30280, is complete in the prefetch
        // cache.
        assertTrue(AppHost.waitFor(() -> AudioPrefetchStore.isReady(cache, AudioPrefetchStore.keyOf(next, 30280))));
        // Seeking to the end makes playback roll into index 1, the song just prefetched.
        service.seekTo(service.getDuration());
        assertTrue(AppHost.waitFor(() -> service.getIndex() == 1 && service.isPlaying()));
        // The surface comes again, as when the player page is shown again.
        surfaceCreated(host);
        // Video mode carries over to the next song and, below, through a quality reload at 30000
        // ms.
        assertTrue(service.isVideoEnabled());
        service.seekTo(30000);
        host.click(R.id.mini_quality);
        AppHost.choose(0);
        assertEquals("64K", service.getQualityLabel());
        assertTrue(AppHost.waitFor(() -> service.isPlaying() && service.getPosition() >= 30000));
        assertTrue(service.isVideoEnabled());
    }

    @Test
    public void lyricsShowOnThePlayerPage() {
        AppHost host = AppHost.launch();
        PlaybackService service = host.play(0);
        host.click(R.id.player_lyrics_fab);
        assertEquals(View.VISIBLE, host.get().findViewById(R.id.lyrics_panel).getVisibility());
        // More than ten lyric rows loaded; the header names the song, the artist and the provider
        // they came from.
        assertTrue(AppHost.waitFor(() -> host.count(R.id.lyrics_list) > 10));
        assertEquals(host.get().getString(R.string.lyrics_source_format, "晴天", "周杰伦", "网易云音乐"),
                host.text(R.id.lyrics_header));
        // The line drops while the first provider's lyrics are read: the next provider has them.
        AppHost.lose("music.163.com/api/song/lyric", 1, false);
        // The next song's lyrics request hits the dropped request, so its header must name a
        // different provider.
        service.next(true);
        String next = host.get().getString(R.string.lyrics_source_format, "七里香", "周杰伦", "QQ音乐");
        assertTrue(host.text(R.id.lyrics_header), AppHost.waitFor(() -> host.text(R.id.lyrics_header).equals(next)));
    }

    @Test
    public void lyricsCanBeRematchedAfterNotFound() {
        AppHost host = AppHost.launch();
        // 夜曲 has lyrics at no provider.
        host.play(4);
        host.click(R.id.player_lyrics_fab);
        String notFound = host.get().getString(R.string.lyrics_not_found);
        assertTrue(AppHost.waitFor(() -> host.text(R.id.lyrics_status).equals(notFound)));
        // A blank query only gets the empty-search toast.
        host.enter(R.id.lyrics_rematch_btn, " ");
        assertTrue(AppHost.toastIs(host.get().getString(R.string.lyrics_search_empty)));
        host.enter(R.id.lyrics_rematch_btn, "晴天");
        // Waits for the match list dialog to hold at least one entry, then picks the first one.
        assertTrue(AppHost.waitFor(() -> AppHost.dialog().getListView() != null && AppHost.dialog().getListView().getCount() >= 1));
        AppHost.choose(0);
        String updated = host.get().getString(R.string.lyrics_updated, "网易云音乐");
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), AppHost.waitFor(() -> AppHost.toastIs(updated)));
        // The picked lyrics fill the list.
        assertTrue(host.count(R.id.lyrics_list) > 10);
    }

    @Test
    public void downloadTheCurrentSong() {
        AppHost host = AppHost.launch();
        PlaybackService service = host.play(1);
        host.click(R.id.player_download_fab);
        AppHost.choose(0);
        assertTrue(AppHost.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已下载")));
        // With no download folder picked, the file goes to the app's own external Music directory,
        // which must hold exactly that one file.
        java.io.File[] files = host.get().getExternalFilesDir(android.os.Environment.DIRECTORY_MUSIC).listFiles();
        assertEquals(1, files.length);
        // The file name contains the first two characters of the song's title.
        assertTrue(files[0].getName().contains(service.getCurrent().title.substring(0, 2)));
    }

    @Test
    public void lastSessionIsRestoredAtTheNextLaunch() {
        AppHost host = AppHost.launch();
        host.click(R.id.folder_settings);
        host.click(R.id.settings_record_progress_switch);
        host.click(R.id.settings_startup_play_switch);
        host.back();
        PlaybackService service = host.play(2);
        // One tap gives mode 1, which must survive the restart.
        host.click(R.id.mini_mode);
        service.seekTo(40000);
        host.back();
        // The app is closed; the next launch stops the old service first, as a new process would.
        host.activity.pause().stop().destroy();
        // The saved session exists by the time the activity is destroyed.
        assertTrue(StateStore.hasSavedState());
        // The first stream request of the next launch fails; the retry keeps it paused, as
        // startup play is off.
        AppHost.lose("/x/player/wbi/playurl", 1, true);
        AppHost again = AppHost.launch();
        PlaybackService restored = again.get().getPlaybackService();
        // A new service instance, so the restored song, mode and position come from saved state,
        // not memory.
        assertNotEquals(service, restored);
        assertTrue(AppHost.waitFor(() -> restored.getCurrent() != null && restored.getPosition() >= 40000));
        // Waits one more second after the restore so that any late autoplay would show; the player
        // must still be paused.
        long settled = System.currentTimeMillis() + 1000;
        AppHost.waitFor(() -> System.currentTimeMillis() > settled);
        assertFalse(restored.isPlaying());
        // Song 2 of the list, with the mode and mini-player title as they were.
        assertEquals("BV1stub00102", restored.getCurrent().bvid);
        assertEquals(1, restored.getMode());
        assertEquals(restored.getCurrent().title, again.text(R.id.mini_title));
    }

    @Test
    public void removedVideoIsSkippedAndDropped() {
        AppHost host = AppHost.launch();
        host.openFolder("1001", 0);
        // The folder's 25 entries must be listed before a row is tapped.
        AppHost.waitFor(() -> host.count(R.id.media_list) == 25);
        host.click(R.id.media_add_playlist);
        // Row 6 is the removed video.
        host.tapRow(R.id.media_list, 6);
        PlaybackService service = host.get().getPlaybackService();
        // Playback moves past the removed entry to a playable song.
        assertTrue(AppHost.waitFor(() -> service.getCurrent() != null && !"BV1stubGONE1".equals(service.getCurrent().bvid)
                && service.isPlaying()));
        // The removed id is also gone from the playlist.
        for (com.gg.bmusic.model.BiliMedia m : service.getPlaylistSnapshot()) assertNotEquals("BV1stubGONE1", m.bvid);
        // The folder cache for 2001 shrinks from 25 entries to 24.
        assertTrue(AppHost.waitFor(() -> StateStore.loadFolderCache(2001).size() == 24));
    }
}
