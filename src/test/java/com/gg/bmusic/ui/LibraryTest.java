/*
 * Robolectric tests that drive the app through AppHost to browse a user's favourite folders,
 * import one as a playlist, search users by name, filter and remove songs, and batch-download.
 * Each test launches the app, clicks views by id, and waits on list counts or toast text. It then
 * checks StateStore for what was kept. Dropped requests are set up with AppHost.lose before the
 * action that should meet them.
 */
package com.gg.bmusic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.gg.bmusic.AppHost;
import com.gg.bmusic.R;
import com.gg.bmusic.storage.StateStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4-13: the home library, import, search, browsing, folders and their songs. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * Reads the folder_name text of one row of the given list, so the position must be a row that
     * AppHost.row can return.
     */
    private static String rowName(AppHost host, int listId, int position) {
        return ((TextView) host.row(listId, position).findViewById(R.id.folder_name)).getText().toString();
    }

    @Test
    public void browseUserFoldersOpenSongsAndSaveToLibrary() {
        AppHost host = AppHost.launch();
        // Opens the user search and looks up "1001" as a UID.
        host.click(R.id.folder_search);
        ((EditText) host.get().findViewById(R.id.search_input)).setText("1001");
        host.click(R.id.search_btn);
        // Created folders, then collected ones.
        AppHost.waitFor(() -> host.count(R.id.folder_list) == 3);
        assertEquals("翻唱合集", rowName(host, R.id.folder_list, 0));
        assertEquals("好歌分享", rowName(host, R.id.folder_list, 2));
        // The line drops while the first page is read: the failure shows, and refresh loads.
        AppHost.lose("/x/v3/fav/resource/list", 1, false);
        host.tapRow(R.id.folder_list, 0);
        // The latest toast can be null; String.valueOf makes that "null", so startsWith returns
        // false instead of throwing.
        assertTrue(AppHost.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("加载失败")));
        host.click(R.id.media_refresh);
        // 25 songs come in two pages of 20.
        assertTrue(AppHost.waitFor(() -> host.count(R.id.media_list) == 25));
        // A second refresh must not double the list, so the count stays at 25.
        host.click(R.id.media_refresh);
        assertTrue(AppHost.waitFor(() -> host.count(R.id.media_list) == 25));
        // Adding the folder stores all 25 songs in the cache of folder 2001.
        host.click(R.id.media_add_playlist);
        assertTrue(AppHost.toastIs("已添加到我的歌单"));
        assertEquals(25, StateStore.loadFolderCache(2001).size());
        // Back on the user's folders, each is listed once.
        host.back();
        // Waits for at least three rows and then asserts exactly three, so a repeated folder fails
        // the equality check instead of timing out.
        assertTrue(AppHost.waitFor(() -> host.count(R.id.folder_list) >= 3));
        assertEquals(3, host.count(R.id.folder_list));
        // Home lists two rows, with the saved folder at row 1.
        host.home();
        assertEquals(2, host.count(R.id.folder_list));
        assertEquals("翻唱合集", rowName(host, R.id.folder_list, 1));
    }

    /**
     * Returns the bvid of each song cached for folder 2001, in stored order.
     */
    private static java.util.List<String> bvids() {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (com.gg.bmusic.model.BiliMedia m : StateStore.loadFolderCache(2001)) out.add(m.bvid);
        return out;
    }

    /**
     * Expected folder order: the 24 ids "BV1stub00100" through "BV1stub00123", for i from 100 to
     * 123.
     */
    private static java.util.List<String> folderOrder() {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (int i = 100; i < 124; i++) out.add("BV1stub00" + i);
        return out;
    }

    @Test
    public void importRenameAndDeletePlaylist() {
        AppHost host = AppHost.launch();
        // Text that is not a favourites link is refused with the invalid-playlist toast.
        host.enter(R.id.folder_import, "abc");
        assertTrue(AppHost.toastIs(host.get().getString(R.string.import_playlist_invalid)));
        // The link carries mid 1001 and fid 2001, and a successful import adds a second home row.
        host.enter(R.id.folder_import, "https://space.bilibili.com/1001/favlist?fid=2001");
        assertTrue(AppHost.waitFor(() -> host.count(R.id.folder_list) == 2));
        // The removed video is dropped on import; the rest keep the folder's order, which a
        // refresh splices onto without losing a song.
        assertEquals(folderOrder(), bvids());
        // The cache was saved while the first song sat last; the folder lists it first again.
        java.util.List<com.gg.bmusic.model.BiliMedia> moved = StateStore.loadFolderCache(2001);
        // Moves the first song to the end, so [100, 101, …, 123] becomes [101, …, 123, 100].
        moved.add(moved.remove(0));
        StateStore.saveFolderCache(2001, moved);
        host.tapRow(R.id.folder_list, 1);
        // Opening the folder shows the 24 cached songs before any refresh.
        assertTrue(AppHost.waitFor(() -> host.count(R.id.media_list) == 24));
        host.click(R.id.media_refresh);
        // Waits for the loading view to hide instead of a row count, because the refresh changes
        // the count and the result is checked in the cache.
        assertTrue(AppHost.waitFor(() -> !host.get().findViewById(R.id.media_loading).isShown()));
        // The refresh lists the removed video again, as the folder still holds it.
        assertTrue(bvids().containsAll(folderOrder()));
        // After the refresh BV1stub00100 is first again, which undoes the move.
        assertEquals("BV1stub00100", bvids().get(0));
        host.home();
        // The rename dialog takes the typed name on the positive button.
        host.row(R.id.folder_list, 1).findViewById(R.id.folder_rename).performClick();
        AppHost.type("我的翻唱");
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("我的翻唱", rowName(host, R.id.folder_list, 1));
        // Deleting the only saved playlist leaves one home row and an empty stored library.
        host.row(R.id.folder_list, 1).findViewById(R.id.folder_delete).performClick();
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, host.count(R.id.folder_list));
        assertTrue(StateStore.loadPlaylistLibrary().isEmpty());
    }

    @Test
    public void findUserByName() {
        AppHost host = AppHost.launch();
        host.click(R.id.folder_search);
        // An empty query shows the prompt toast instead of searching.
        host.click(R.id.search_btn);
        assertTrue(AppHost.toastIs("请输入用户名或 UID"));
        EditText input = host.get().findViewById(R.id.search_input);
        // Digits too many for a UID are searched as a name.
        input.setText("123456789012345678901234");
        host.click(R.id.search_btn);
        // toastIs sits inside waitFor because the name search finishes after the click returns.
        assertTrue(AppHost.waitFor(() -> AppHost.toastIs("没有找到用户，可直接输入 UID")));
        input.setText("测试");
        // The keyboard's search action starts the same search as the button.
        input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        // Two users match.
        assertTrue(AppHost.waitFor(() -> host.count(R.id.search_list) == 2));
        host.tapRow(R.id.search_list, 0);
        // Tapping a match opens that user's folders, titled with the user's name followed by "
        // 的收藏夹".
        assertEquals("测试音乐人 的收藏夹", host.text(R.id.folder_title));
        assertTrue(AppHost.waitFor(() -> host.count(R.id.folder_list) == 3));
    }

    @Test
    public void filterAndRemoveSongs() {
        AppHost host = AppHost.launch();
        host.openFolder("1001", 0);
        AppHost.waitFor(() -> host.count(R.id.media_list) == 25);
        ((EditText) host.get().findViewById(R.id.media_search)).setText("晴天");
        assertEquals(1, host.count(R.id.media_list));
        // Long-press selects the song, then options item 2 and a confirm record its bvid as
        // removed for folder 2001.
        host.row(R.id.media_list, 0).performLongClick();
        host.click(R.id.media_options);
        AppHost.popup(2);
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(StateStore.loadRemovedBvids(2001).contains("BV1stub00100"));
        ((EditText) host.get().findViewById(R.id.media_search)).setText("");
        // With the filter cleared, 24 rows show, because the removed song stays hidden.
        assertEquals(24, host.count(R.id.media_list));
    }

    @Test
    public void batchDownloadReportsSuccessAndFailures() {
        AppHost host = AppHost.launch();
        host.openFolder("1001", 0);
        AppHost.waitFor(() -> host.count(R.id.media_list) == 25);
        // Selects row 1 by long-press, and options item 1 downloads the selection.
        host.row(R.id.media_list, 1).performLongClick();
        host.click(R.id.media_options);
        AppHost.popup(1);
        // The expected toast is built from the done string with 1 and 0, matching one success and
        // no failures.
        String done = host.get().getString(R.string.batch_download_done, 1, 0);
        // The message argument shows the latest toast if the wait fails.
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), AppHost.waitFor(() -> AppHost.toastIs(done)));
        java.io.File[] files = host.get().getExternalFilesDir(android.os.Environment.DIRECTORY_MUSIC).listFiles();
        assertEquals(1, files.length);
        // Exactly one file is written to the app's music folder, and it must be a .wav over a
        // million bytes.
        assertTrue(files[0].getName(), files[0].getName().endsWith(".wav") && files[0].length() > 1000000);
    }
}
