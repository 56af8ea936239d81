/*
 * Tests the scan of device audio into the local playlist. A content provider registered under
 * authority "media" answers MediaStore queries with three WAV files, which are written to the
 * cache directory before each test, and it serves their bytes by id. The scan runs through the UI,
 * and its result is checked through list counts, StateStore and PlaybackService. Only two of the
 * three files reach the playlist; the call recording stays out.
 */
package com.gg.bmusic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.gg.bmusic.AppHost;
import com.gg.bmusic.R;
import com.gg.bmusic.player.PlaybackService;
import com.gg.bmusic.storage.StateStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import stubs.StubServer;

/** Jobs 30 and 31: the local playlist from a scan of the device's media store. */
@RunWith(RobolectricTestRunner.class)
public class LocalMusicTest {

    /**
     * File names by index: entry i has media id i + 1 and is stored as media-i.wav.
     */
    static final String[] NAMES = {"晴天.wav", "Call_Recording_0001.wav", "稻香.wav"};

    /** The device's media store: three WAV files on disk, one of them a call recording. */
    public static class DeviceMediaStore extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor is built on the caller's projection, so it has only the requested
            // columns, in the requested order. Selection, arguments and sort order are ignored, so
            // each query returns all three rows.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < NAMES.length; i++) {
                File file = file(i);
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    switch (projection[c]) {
                        // Ids start at 1, and openFile maps the last path segment back to a file
                        // index by subtracting 1.
                        case MediaStore.Audio.Media._ID: row[c] = i + 1; break;
                        // The title is the name without ".wav", e.g. "晴天".
                        case MediaStore.Audio.Media.TITLE: row[c] = NAMES[i].replace(".wav", ""); break;
                        case MediaStore.Audio.Media.ARTIST: row[c] = "本机"; break;
                        case MediaStore.Audio.Media.DURATION: row[c] = 40000; break;
                        case MediaStore.Audio.Media.MIME_TYPE: row[c] = "audio/x-wav"; break;
                        case MediaStore.Audio.Media.DISPLAY_NAME: row[c] = NAMES[i]; break;
                        // The size is read from disk, so it matches the bytes written in device().
                        case MediaStore.Audio.Media.SIZE: row[c] = file.length(); break;
                        case MediaStore.Audio.Media.IS_MUSIC: row[c] = 1; break;
                        case MediaStore.Audio.Media.RELATIVE_PATH: row[c] = "Music/"; break;
                        // Any column not listed above gets the file's absolute path.
                        default: row[c] = file.getAbsolutePath();
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // A Uri ending in "3" opens media-2.wav (稻香). A segment that is not a number
                // throws NumberFormatException, which is rethrown as IllegalStateException.
                return ParcelFileDescriptor.open(file(Integer.parseInt(uri.getLastPathSegment()) - 1),
                        ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override public String getType(Uri uri) { return "audio/x-wav"; }
        /**
         * Writes change nothing: insert returns null, and delete and update report zero rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    static File file(int i) {
        // Files live in the application's cache directory, one per index.
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "media-" + i + ".wav");
    }

    @Before
    public void device() throws Exception {
        for (int i = 0; i < NAMES.length; i++) {
            // The last argument differs per file (300, 400, 500), so the three files' contents
            // differ.
            try (FileOutputStream out = new FileOutputStream(file(i))) {
                out.write(StubServer.wav(40, 8000, 8, 300 + 100 * i));
            }
        }
        // Registers the provider under "media", the MediaStore authority, so the app's MediaStore
        // queries reach it.
        Robolectric.setupContentProvider(DeviceMediaStore.class, "media");
        // The audio-read permission is granted before launch, so the scan can query the store.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
    }

    /**
     * Opens home row 0 (the local playlist), starts a scan, picks choice 0 and confirms. It waits
     * for two rows because the call recording is left out.
     */
    private AppHost scanIntoLocalPlaylist() {
        AppHost host = AppHost.launch();
        host.tapRow(R.id.folder_list, 0);
        host.click(R.id.local_scan);
        AppHost.choose(0);
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(() -> host.count(R.id.local_list) == 2));
        return host;
    }

    @Test
    public void scanSaveAndPlayTheLocalPlaylist() {
        AppHost host = scanIntoLocalPlaylist();
        // The scan ends with the local-playlist-updated toast, and StateStore then counts two
        // songs.
        assertTrue(AppHost.toastIs(host.get().getString(R.string.local_playlist_updated)));
        assertEquals(2, StateStore.getLocalPlaylistCount());
        host.tapRow(R.id.local_list, 1);
        PlaybackService service = host.get().getPlaybackService();
        // Playback has started and the position has moved past 0.
        assertTrue(AppHost.waitFor(() -> service.isPlaying() && service.getPosition() > 0));
        assertTrue(service.getCurrent().isLocal());
        // Row 1 is 稻香, so the list runs 晴天 then 稻香.
        assertEquals("稻香", service.getCurrent().title);
        // Back home, the local playlist row is marked as the one playing.
        host.back();
        host.back();
        assertTrue(host.row(R.id.folder_list, 0).getBackground() instanceof ColorDrawable);
        // The playing row's background is a ColorDrawable with this exact colour.
        assertEquals(0x33FB7299, ((ColorDrawable) host.row(R.id.folder_list, 0).getBackground()).getColor());
    }

    @Test
    public void blockedFilesAndRegexFiltersStayOutOfScans() {
        AppHost host = scanIntoLocalPlaylist();
        // Options item 3 on the selected 晴天 row opens a dialog whose message names the file.
        host.row(R.id.local_list, 0).performLongClick();
        host.click(R.id.local_options);
        AppHost.popup(3);
        // If the dialog has no message view, the text is "" and the check fails.
        assertTrue(String.valueOf(AppHost.dialog().findViewById(android.R.id.message) == null ? ""
                : ((android.widget.TextView) AppHost.dialog().findViewById(android.R.id.message)).getText()).contains("晴天.wav"));
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        // After confirming, options item 2 leaves one row in the list.
        host.click(R.id.local_options);
        AppHost.popup(2);
        assertEquals(1, host.count(R.id.local_list));
        host.back();
        host.back();
        host.click(R.id.folder_settings);
        // The regex filter setting takes two positive presses: one before typing the pattern, and
        // one after.
        host.click(R.id.settings_local_regex_filter);
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        AppHost.type("稻.*");
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, StateStore.getLocalFileRegexFilters().size());
        host.back();
        // A rescan now yields no rows: 晴天 is blocked, 稻香 matches "稻.*", and the call recording is
        // left out.
        host.tapRow(R.id.folder_list, 0);
        host.click(R.id.local_scan);
        AppHost.choose(0);
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(() -> host.count(R.id.local_list) == 0));
        assertFalse(StateStore.getLocalPlaylistCount() > 0);
    }
}
