/*
 * Checks that a song downloaded after a folder has been picked in settings is written as a file
 * into that folder, is tagged in the folder list, and is then played from the local copy. The
 * nested DocumentsProvider is registered under the external-storage authority. It maps each
 * document id of the form Music/<name> to a file in a directory under the app's files dir. This
 * lets the test read back, as a plain File, what the app wrote through the documents API. The
 * provider must be created before the app launches, so the picked tree URI resolves to it.
 */
package com.gg.bmusic.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.view.View;

import com.gg.bmusic.AppHost;
import com.gg.bmusic.R;
import com.gg.bmusic.storage.StateStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Job 22: a song downloaded into the picked folder is marked in lists and played from there. */
@RunWith(RobolectricTestRunner.class)
public class DownloadedSongTest {

    /** The device's shared storage: one folder, "Music", whose documents are files on disk. */
    public static class DeviceStorage extends DocumentsProvider {
        /**
         * Built again on each call from the running application, so the provider and the test's
         * assertion both resolve the same directory.
         */
        static File dir() {
            return new File(RuntimeEnvironment.getApplication().getFilesDir(), "shared-music");
        }

        @Override public boolean onCreate() { return true; }

        @Override
        public String createDocument(String parent, String mimeType, String displayName) {
            // Only the directory is made here; the file appears when openDocument opens it in a
            // write mode, since parseMode("w") includes create. The display name is used as is, so
            // two songs with the same name get the same id.
            dir().mkdirs();
            return "Music/" + displayName;
        }

        @Override
        public boolean isChildDocument(String parent, String document) {
            // A document is a child when its id starts with the parent id plus a slash, e.g.
            // Music/a.m4a under Music. The tree's own id is never its own child.
            return document.startsWith(parent + "/");
        }

        @Override
        public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) {
            try {
                // Strips the six-character Music/ prefix, so id Music/a.m4a opens the file a.m4a
                // in dir().
                return ParcelFileDescriptor.open(new File(dir(), id.substring("Music/".length())),
                        ParcelFileDescriptor.parseMode(mode));
            } catch (Exception e) {
                // Any failure to open, such as a missing file in read mode, is rethrown unchecked
                // so it surfaces in the test.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            // The query methods return empty cursors with one column each, so no roots, documents
            // or children are ever listed.
            return new MatrixCursor(new String[]{Root.COLUMN_ROOT_ID});
        }

        @Override
        public Cursor queryDocument(String id, String[] projection) {
            return new MatrixCursor(new String[]{Document.COLUMN_DOCUMENT_ID});
        }

        @Override
        public Cursor queryChildDocuments(String parent, String[] projection, String sortOrder) {
            return new MatrixCursor(new String[]{Document.COLUMN_DOCUMENT_ID});
        }
    }

    @Test
    public void downloadedSongIsMarkedAndPlayedFromTheLocalCopy() {
        // The provider is registered on the authority that the picked tree URI below names,
        // guarded by the documents permission.
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.android.externalstorage.documents";
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = "android.permission.MANAGE_DOCUMENTS";
        Robolectric.buildContentProvider(DeviceStorage.class).create(info);
        AppHost host = AppHost.launch();
        // Settings, then the download path entry, then the first choice of its dialog; that choice
        // starts a picker activity for a result.
        host.click(R.id.folder_settings);
        host.click(R.id.settings_download_path);
        AppHost.choose(0);
        // Answers the picker the app started with a tree URI for Music on that authority, as the
        // system picker would.
        Intent picker = shadowOf(host.get()).getNextStartedActivityForResult().intent;
        shadowOf(host.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(
                Uri.parse("content://com.android.externalstorage.documents/tree/Music")));
        host.back();
        PlaybackService service = host.play(1);
        host.click(R.id.player_download_fab);
        AppHost.choose(0);
        // The latest toast's text is the assertion message, so a timeout shows what the app
        // reported instead.
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()),
                AppHost.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已下载")));
        // The toast's text after its first four characters is taken as the file name in the
        // folder. More than 1,000,000 bytes means the audio itself was written, not just an empty
        // file.
        assertTrue(new File(DeviceStorage.dir(), ShadowToast.getTextOfLatestToast().substring(4)).length() > 1000000);
        host.back();
        // Back in the folder list, row 1, the downloaded song, shows its downloaded tag.
        assertEquals(View.VISIBLE, host.row(R.id.media_list, 1).findViewById(R.id.media_downloaded_tag).getVisibility());
        host.tapRow(R.id.media_list, 1);
        // Tapping the row again must play the local copy, not the stream.
        assertTrue(AppHost.waitFor(() -> service.getCurrent().isLocal() && service.isPlaying()));
        assertEquals("BV1stub00101", service.getCurrent().bvid);
        assertTrue(StateStore.isMediaDownloaded(service.getCurrent()));
    }
}
