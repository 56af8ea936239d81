/*
 * Tests settings and their effects: video button position and startup play across a relaunch,
 * listening statistics by range and clearing, song library sync with one chart failing and reset,
 * cleaning dead videos, picking a download folder, and installing an update. Most tests open
 * settings from home, change one option, then check the view, StateStore, SongLibraryStore or a
 * started Intent.
 */
package com.gg.bmusic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.gg.bmusic.AppHost;
import com.gg.bmusic.R;
import com.gg.bmusic.player.PlaybackService;
import com.gg.bmusic.storage.SongLibraryStore;
import com.gg.bmusic.storage.StateStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Jobs 35-37, 41-43: settings and what they change. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Launches the app and opens settings.
     */
    private static AppHost settings() {
        AppHost host = AppHost.launch();
        host.click(R.id.folder_settings);
        return host;
    }

    @Test
    public void startupPlayAndVideoButtonPositionAreHonoured() {
        AppHost host = settings();
        // Choice 0 sets the summary to the first entry of video_btn_positions.
        host.click(R.id.settings_video_btn_pos);
        AppHost.choose(0);
        assertEquals(host.get().getResources().getStringArray(R.array.video_btn_positions)[0],
                host.text(R.id.settings_video_btn_pos_summary));
        // Startup play is on unless switched off.
        assertTrue(((android.widget.CompoundButton) host.get().findViewById(R.id.settings_startup_play_switch)).isChecked());
        host.back();
        // Song index 3 is what the next launch resumes, BV1stub00103.
        host.play(3);
        View fab = host.get().findViewById(R.id.player_video_fab);
        // Choice 0 places the video button at top-start.
        assertEquals(Gravity.TOP | Gravity.START, ((FrameLayout.LayoutParams) fab.getLayoutParams()).gravity);
        host.back();
        // Ends the activity so the next launch starts fresh.
        host.activity.pause().stop().destroy();
        AppHost again = AppHost.launch();
        PlaybackService service = again.get().getPlaybackService();
        // With startup play on, the new launch resumes playback by itself.
        assertTrue(AppHost.waitFor(() -> service.getCurrent() != null && service.isPlaying()));
        assertEquals("BV1stub00103", service.getCurrent().bvid);
    }

    @Test
    public void listeningStatisticsByRangeAndClear() {
        AppHost host = AppHost.launch();
        PlaybackService service = host.play(0);
        // Listened for over five seconds, then played to its end.
        long listened = System.currentTimeMillis() + 6000;
        AppHost.waitFor(() -> System.currentTimeMillis() > listened);
        // Seeking to the duration ends the song, and the service moves on to index 1.
        service.seekTo(service.getDuration());
        assertTrue(AppHost.waitFor(() -> service.getIndex() == 1));
        host.home();
        host.click(R.id.folder_settings);
        host.click(R.id.settings_statistics);
        // A hidden empty view means at least one play was recorded.
        assertEquals(View.GONE, host.get().findViewById(R.id.stat_empty).getVisibility());
        assertTrue(host.text(R.id.stat_value_plays).endsWith("次"));
        // The all-time range becomes selected, and the song count ends in "首".
        host.click(R.id.stat_range_all);
        assertTrue(host.get().findViewById(R.id.stat_range_all).isSelected());
        assertTrue(host.text(R.id.stat_value_songs).endsWith("首"));
        // Clearing after the confirm brings back the empty view.
        host.click(R.id.stat_clear);
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, host.get().findViewById(R.id.stat_empty).getVisibility());
    }

    @Test
    public void songLibrarySyncAndReset() {
        AppHost host = settings();
        // The library size before the sync, used to check the reset.
        int seed = SongLibraryStore.size();
        // The line drops while the second chart is read: the sync goes on without it.
        AppHost.lose("id=3779629", 1, false);
        host.click(R.id.settings_library_sync);
        // The sync still succeeds: its source names the hot chart but not the new-song chart whose
        // request failed.
        assertTrue(AppHost.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已同步")));
        assertTrue(SongLibraryStore.source().contains("网易云热歌榜"));
        assertFalse(SongLibraryStore.source().contains("网易云新歌榜"));
        host.click(R.id.settings_library_reset);
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        // The reset brings the library back to its size before the sync.
        assertEquals(seed, SongLibraryStore.size());
    }

    @Test
    public void cleanInvalidDropsRemovedVideos() {
        AppHost host = AppHost.launch();
        host.click(R.id.folder_settings);
        host.click(R.id.settings_clean_invalid);
        // With nothing imported, only this toast shows and no dialog opens.
        assertTrue(AppHost.toastIs("没有可清理的歌单内容（请先导入歌单）"));
        host.back();
        host.openFolder("1001", 0);
        AppHost.waitFor(() -> host.count(R.id.media_list) == 25);
        // Saving the folder caches its 25 songs for folder 2001.
        host.click(R.id.media_add_playlist);
        host.home();
        host.click(R.id.folder_settings);
        host.click(R.id.settings_clean_invalid);
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        // The clean drops one dead video, so 25 becomes 24.
        assertTrue(AppHost.waitFor(() -> StateStore.loadFolderCache(2001).size() == 24));
    }

    @Test
    public void downloadFolderIsPicked() {
        AppHost host = settings();
        host.click(R.id.settings_download_path);
        // Choice 0 starts the system tree picker for a result.
        AppHost.choose(0);
        ShadowActivity activity = shadowOf(host.get());
        Intent picker = activity.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic%2Fbmusic");
        // Hands the picker result back as if the user chose this tree.
        activity.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        // Lets the result handler run before the saved Uri is read.
        AppHost.idle();
        assertEquals(tree.toString(), StateStore.getDownloadTreeUri());
    }

    @Test
    public void updateIsDownloadedAndHandedToTheInstaller() {
        // Launched with true; an update dialog is expected to appear.
        AppHost host = AppHost.launch(true);
        assertTrue(AppHost.waitFor(() -> AppHost.dialog() != null && AppHost.dialog().isShowing()));
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        // A one-slot array lets the lambda keep the intent it finds.
        Intent[] install = new Intent[1];
        assertTrue(AppHost.waitFor(() -> {
            // getNextStartedActivity removes each intent as it reads it, and intents without data
            // are skipped.
            Intent started = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null && started.getData() != null) install[0] = started;
            return install[0] != null;
        }));
        // The installer gets a content Uri from the app's FileProvider, pointing at the downloaded
        // file named for version v9.9.9.
        assertEquals("com.gg.bmusic.fileprovider", install[0].getData().getAuthority());
        assertTrue(install[0].getData().getPath().endsWith("bmusic-v9.9.9.apk"));
    }
}
