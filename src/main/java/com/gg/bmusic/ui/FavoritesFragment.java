/*
 * Shows a list of playlists in one of two modes chosen by the home argument. In home mode it
 * builds the list from stored playlists plus a fixed local-playlist entry, and it offers import,
 * rename and delete. Otherwise it fetches a user's created folders and then their collected
 * folders from the network and shows them read-only. FolderAdapter renders the rows, and its
 * click, delete and rename callbacks route back here to open a playlist or edit StateStore. Import
 * parses an id from user text, pages through resourceList into one accumulating list, filters it
 * with MediaValidator, then saves the playable items and the folder record.
 */
package com.gg.bmusic.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gg.bmusic.MainActivity;
import com.gg.bmusic.R;
import com.gg.bmusic.api.BiliApi;
import com.gg.bmusic.model.BiliFolder;
import com.gg.bmusic.model.BiliMedia;
import com.gg.bmusic.model.BiliUser;
import com.gg.bmusic.storage.StateStore;
import com.gg.bmusic.util.MediaValidator;
import com.gg.bmusic.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** 收藏夹列表：创建的收藏夹 + 订阅的收藏夹；点击进入播放列表 */
public class FavoritesFragment extends Fragment {

    /**
     * Argument keys written by newInstance and read back in onViewCreated; both sides must use the
     * same keys.
     */
    private static final String ARG_MID = "mid";
    private static final String ARG_NAME = "name";
    private static final String ARG_HOME = "home";
    /** 本地歌单的固定 id */
    static final long LOCAL_PLAYLIST_ID = StateStore.LOCAL_PLAYLIST_ID;

    /**
     * Backing list that loadLibrary or the load/loadCollected chain fills and then copies into the
     * adapter through submit; loadLibrary clears it first, while the network path only appends to
     * it.
     */
    private final List<BiliFolder> folders = new ArrayList<>();
    private FolderAdapter adapter;
    private RecyclerView list;
    private TextView empty;
    private TextView titleView;
    /**
     * Progress dialog for the running import, kept in a field so the asynchronous page, validation
     * and error callbacks can update or dismiss it; it is set back to null once dismissed after
     * validation.
     */
    private ProgressDialog importDialog;
    /**
     * True when shown as the home library: it selects local loading over network loading and shows
     * settings, import, rename and delete instead of the back button.
     */
    private boolean home = false;

    /**
     * Only the user's mid and name plus the mode go into the arguments bundle, so the fragment can
     * be rebuilt from them; the BiliUser object itself is not kept.
     */
    public static FavoritesFragment newInstance(BiliUser user, boolean home) {
        FavoritesFragment f = new FavoritesFragment();
        Bundle b = new Bundle();
        b.putLong(ARG_MID, user.mid);
        b.putString(ARG_NAME, user.name);
        b.putBoolean(ARG_HOME, home);
        f.setArguments(b);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_folders, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        titleView = v.findViewById(R.id.folder_title);
        list = v.findViewById(R.id.folder_list);
        empty = v.findViewById(R.id.folder_empty);

        // The mode is read before any visibility is set, because every button below depends on it;
        // missing arguments mean non-home mode.
        home = getArguments() != null && getArguments().getBoolean(ARG_HOME, false);
        v.findViewById(R.id.folder_back).setOnClickListener(view -> {
            if (getActivity() != null) getActivity().getSupportFragmentManager().popBackStack();
        });
        v.findViewById(R.id.folder_back).setVisibility(home ? View.GONE : View.VISIBLE);
        v.findViewById(R.id.folder_settings).setVisibility(home ? View.VISIBLE : View.GONE);
        // The folder_local button is hidden in both modes; in home mode the local playlist is
        // reached through the row that loadLibrary puts first.
        v.findViewById(R.id.folder_local).setVisibility(View.GONE);
        v.findViewById(R.id.folder_settings).setOnClickListener(view -> {
            if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).showSettings();
        });
        v.findViewById(R.id.folder_search).setOnClickListener(view -> {
            if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).showSearch();
        });
        View importButton = v.findViewById(R.id.folder_import);
        importButton.setVisibility(home ? View.VISIBLE : View.GONE);
        importButton.setOnClickListener(view -> showImportDialog());

        // Missing arguments fall back to mid 0 and an empty name, and an empty or null name is
        // replaced by a generic label in the title.
        long mid = getArguments() != null ? getArguments().getLong(ARG_MID, 0) : 0;
        String name = getArguments() != null ? getArguments().getString(ARG_NAME, "") : "";
        if (home) titleView.setText(R.string.home_my_favorites);
        else titleView.setText((name == null || name.isEmpty() ? "用户" : name) + " 的收藏夹");

        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // Row click: the fixed local id opens the local playlist screen, and any other folder
        // opens its media list; nothing happens if the host is not a MainActivity.
        adapter = new FolderAdapter(folder -> {
            if (!(getActivity() instanceof MainActivity)) return;
            MainActivity activity = (MainActivity) getActivity();
            if (folder.id == LOCAL_PLAYLIST_ID) activity.showLocalPlaylist();
            else activity.showMediaList(folder);
        });
        list.setAdapter(adapter);
        // Delete and rename buttons share this flag, so both appear only in home mode, where the
        // rows come from StateStore.
        adapter.setDeleteVisible(home);
        adapter.setDeleteListener(this::showDeleteDialog);
        adapter.setRenameListener(this::showRenameDialog);

        // Home mode builds the list synchronously from storage; the other mode starts the
        // created-then-collected network chain that ends in render.
        if (home) loadLibrary();
        else load(mid);
    }

    private void showDeleteDialog(BiliFolder folder) {
        if (getContext() == null) return;
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.delete_playlist)
                .setMessage("确定删除歌单「" + (folder.title == null ? "" : folder.title) + "」？")
                .setPositiveButton("删除", (d, w) -> {
                    // Removes the playlist record, then the stored contents for the local entry
                    // only, then the removed-bvid list kept under this folder id; the list is
                    // rebuilt only in home mode.
                    StateStore.removePlaylist(folder.id);
                    if (folder.id == LOCAL_PLAYLIST_ID) StateStore.clearLocalPlaylist();
                    StateStore.clearRemovedBvids(folder.id);
                    Toast.makeText(getContext(), "歌单已删除", Toast.LENGTH_SHORT).show();
                    if (home) loadLibrary();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Refresh entry for outside callers; it is skipped before the view and adapter exist, because
     * loadLibrary touches both.
     */
    public void reloadLibrary() {
        if (getView() == null || adapter == null) return;
        loadLibrary();
    }

    private void showRenameDialog(BiliFolder folder) {
        if (getContext() == null || folder == null) return;
        EditText input = new EditText(getContext());
        input.setSingleLine(true);
        input.setText(folder.title == null ? "" : folder.title);
        // Places the cursor at the end of the prefilled current title.
        input.setSelection(input.getText().length());
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.rename_playlist)
                .setView(input)
                .setPositiveButton(R.string.rename_action, (d, w) -> {
                    // The input is trimmed; an empty name is rejected with a toast, and an
                    // unchanged name returns without writing to storage.
                    String next = input.getText() == null ? "" : input.getText().toString().trim();
                    if (next.isEmpty()) {
                        Toast.makeText(getContext(), R.string.rename_playlist_empty, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (next.equals(folder.title)) return;
                    // renamePlaylist reports failure through its boolean result, and the list is
                    // reloaded only after a success.
                    if (!StateStore.renamePlaylist(folder.id, next)) {
                        Toast.makeText(getContext(), R.string.rename_playlist_failed, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Toast.makeText(getContext(), R.string.rename_playlist_done, Toast.LENGTH_SHORT).show();
                    if (home) loadLibrary();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Rebuilds the home list: it clears folders, puts a synthetic local-playlist row first with
     * the custom title or the default string and the stored count, then appends the saved library.
     */
    private void loadLibrary() {
        folders.clear();
        if (home) {
            BiliFolder local = new BiliFolder();
            local.id = LOCAL_PLAYLIST_ID;
            String custom = StateStore.getLocalPlaylistTitle();
            local.title = custom.isEmpty() ? getString(R.string.local_playlist_title) : custom;
            local.mediaCount = StateStore.getLocalPlaylistCount();
            // An empty cover makes the adapter show the default note icon for this row.
            local.cover = "";
            folders.add(local);
        }
        for (BiliFolder folder : StateStore.loadPlaylistLibrary()) {
            // Skips any stored entry with the local id, so the local playlist appears only once,
            // as the synthetic row added above.
            if (home && folder != null && folder.id == LOCAL_PLAYLIST_ID) continue;
            folders.add(folder);
        }
        adapter.submit(folders);
        syncCurrent();
        boolean show = !folders.isEmpty();
        list.setVisibility(show ? View.VISIBLE : View.GONE);
        empty.setVisibility(show ? View.GONE : View.VISIBLE);
        // The empty view is visible only when the list is empty, and in that case it shows the
        // import hint.
        empty.setText(show ? R.string.folder_empty : R.string.import_playlist_hint);
    }

    private void showImportDialog() {
        if (getContext() == null) return;
        EditText input = new EditText(getContext());
        input.setHint(R.string.import_playlist_hint);
        input.setSingleLine(true);
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.import_playlist)
                .setView(input)
                .setPositiveButton(R.string.import_action, (d, w) -> {
                    // parseMediaId returns 0 for anything it cannot read, so ids of zero or below
                    // count as invalid and no request is made.
                    long mediaId = parseMediaId(input.getText().toString());
                    if (mediaId <= 0) {
                        Toast.makeText(getContext(), R.string.import_playlist_invalid, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    importPlaylist(mediaId);
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    /**
     * Extracts a folder id from raw user text, trying stricter forms first: plain digits, then a
     * media_id= or fid= parameter, then at least four digits after ml, then the last run of six or
     * more digits anywhere. Examples: 12345 gives 12345, text with fid=678 gives 678, and
     * ml1234567 gives 1234567. ml123 has too few digits for the ml rule and no six-digit run, so
     * it returns 0.
     */
    static long parseMediaId(String raw) {
        if (raw == null) return 0;
        String value = raw.trim();
        if (value.isEmpty()) return 0;
        // A digit string too long for a long yields 0.
        if (value.matches("\\d+")) return digits(value);
        Matcher matcher = Pattern.compile("(?:media_id|fid)=([0-9]+)").matcher(value);
        if (matcher.find()) return digits(matcher.group(1));
        matcher = Pattern.compile("(?:/ml|ml)([0-9]{4,})").matcher(value);
        if (matcher.find()) return digits(matcher.group(1));
        // The loop overwrites best on each match, so the last qualifying run wins: in abc 123456 x
        // 9876543 the result is 9876543.
        matcher = Pattern.compile("([0-9]{6,})").matcher(value);
        long best = 0;
        while (matcher.find()) best = digits(matcher.group(1));
        return best;
    }

    /** A digit run too long for a long reads as 0. */
    private static long digits(String run) {
        try { return Long.parseLong(run); } catch (NumberFormatException ignored) { return 0; }
    }

    private void importPlaylist(long mediaId) {
        if (getContext() == null) return;
        importDialog = new ProgressDialog(getContext());
        importDialog.setMessage(getString(R.string.importing));
        importDialog.setCancelable(false);
        importDialog.show();
        // Starts at page 1 with an empty accumulator and a blank title, cover and count, which the
        // first page that supplies them fills in.
        fetchPage(mediaId, 1, new ArrayList<>(), "", "", 0L);
    }

    /**
     * Fetches one page and calls itself with page + 1 while has_more is true, adding to the same
     * acc list each time. Title, cover and count keep the first non-empty or positive value seen
     * across pages. When paging stops, the whole list goes to validateAndSaveImport.
     */
    private void fetchPage(long mediaId, int page, List<BiliMedia> acc, String title, String cover, long count) {
        BiliApi.resourceList(mediaId, page, new BiliApi.DataCallback() {
            @Override
            public void onData(JSONObject data) {
                String outTitle = title;
                String outCover = cover;
                long outCount = count;
                JSONObject info = data.optJSONObject("info");
                if (info != null) {
                    if (outTitle.isEmpty()) outTitle = info.optString("title", "");
                    if (outCover.isEmpty()) outCover = Utils.normalizeUrl(info.optString("cover", ""));
                    // The count prefers info.media_count, then a top-level media_count, and is
                    // read only while no earlier page has set a positive value.
                    if (outCount <= 0) outCount = info.optLong("media_count", data.optLong("media_count", 0));
                }
                JSONArray medias = data.optJSONArray("medias");
                if (medias != null) {
                    for (int i = 0; i < medias.length(); i++) {
                        JSONObject obj = medias.optJSONObject(i);
                        if (obj == null) continue;
                        BiliMedia media = BiliMedia.fromResource(obj);
                        // Items without a bvid are dropped before validation.
                        if (media.bvid != null && !media.bvid.isEmpty()) acc.add(media);
                    }
                }
                boolean hasMore = data.optBoolean("has_more", false);
                if (hasMore) fetchPage(mediaId, page + 1, acc, outTitle, outCover, outCount);
                else validateAndSaveImport(mediaId, acc, outTitle, outCover, outCount);
            }

            @Override
            public void onError(String error) {
                // A failure before any item is collected ends the import. A later failure keeps
                // what was gathered and saves it with the title, cover and count passed in from
                // earlier pages.
                if (acc.isEmpty()) {
                    if (importDialog != null) importDialog.dismiss();
                    Toast.makeText(getContext(), "导入失败: " + error, Toast.LENGTH_LONG).show();
                    return;
                }
                // 已拉到部分数据时，按已获取的内容继续导入
                validateAndSaveImport(mediaId, acc, title, cover, count);
            }
        });
    }

    private void validateAndSaveImport(long mediaId, List<BiliMedia> medias, String title, String cover,
                                       long declaredCount) {
        // With no items at all it closes the dialog and reports an empty folder, without calling
        // the validator or saving anything.
        if (medias == null || medias.isEmpty()) {
            if (importDialog != null) {
                importDialog.dismiss();
                importDialog = null;
            }
            Toast.makeText(getContext(), "导入完成：收藏夹内没有可播放的视频", Toast.LENGTH_LONG).show();
            return;
        }
        if (importDialog != null) importDialog.setMessage("正在校验视频，跳过失效内容…");
        // filterDead reports progress per item, then hands back the playable subset with counts of
        // removed and unverified items; only the playable list is saved.
        MediaValidator.filterDead(medias, new MediaValidator.Callback() {
            @Override
            public void onProgress(int done, int total) {
                if (importDialog != null && total > 0) {
                    importDialog.setMessage("正在校验 " + done + "/" + total + "，跳过失效内容…");
                }
            }

            @Override
            public void onDone(List<BiliMedia> playable, int removed, int unverified) {
                if (importDialog != null) {
                    importDialog.dismiss();
                    importDialog = null;
                }
                if (playable.isEmpty()) {
                    Toast.makeText(getContext(), "导入完成：收藏夹内没有可播放的视频（跳过失效内容）",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                BiliFolder saved = new BiliFolder();
                saved.id = mediaId;
                saved.title = title.isEmpty() ? "收藏夹 " + mediaId : title;
                saved.cover = cover;
                // The stored count subtracts removed items from the declared size, floored at 0,
                // so declared 50 with 3 removed gives 47; with no declared size the playable count
                // is used.
                if (declaredCount > 0) {
                    saved.mediaCount = Math.max(declaredCount - removed, 0);
                } else {
                    saved.mediaCount = playable.size();
                }
                // The item cache is written before the playlist record, and both are keyed by
                // mediaId, which also becomes the folder id.
                StateStore.saveFolderCache(mediaId, playable);
                StateStore.upsertPlaylist(saved);

                String msg = "已导入: " + saved.title + " (" + playable.size() + " 条)";
                // The message mentions removed items if there are any, otherwise unverified ones;
                // both are never shown together.
                if (removed > 0) {
                    msg += "，跳过 " + removed + " 条失效";
                } else if (unverified > 0) {
                    msg += "（" + unverified + " 条因网络问题未校验）";
                }
                Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                if (home) loadLibrary();
            }
        });
    }

    /**
     * Network path for another user: created folders are appended first and collected ones after
     * them. An error in either request does not stop the chain, so whatever did load is still
     * rendered.
     */
    private void load(long mid) {
        // A recreated view loads again into the same list, so it starts empty.
        folders.clear();
        BiliApi.createdFolders(mid, new BiliApi.DataCallback() {
            @Override public void onData(JSONObject data) {
                JSONArray arr = data.optJSONArray("list");
                if (arr != null) for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.optJSONObject(i);
                    // The false flag marks a created folder; collected folders pass true, which
                    // the adapter shows as a prefix on the count line.
                    if (o != null) folders.add(BiliFolder.fromJson(o, false));
                }
                loadCollected(mid);
            }
            @Override public void onError(String error) { loadCollected(mid); }
        });
    }

    private void loadCollected(long mid) {
        BiliApi.collectedFolders(mid, new BiliApi.DataCallback() {
            @Override public void onData(JSONObject data) {
                JSONArray arr = data.optJSONArray("list");
                if (arr != null) for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.optJSONObject(i);
                    if (o != null) folders.add(BiliFolder.fromJson(o, true));
                }
                render();
            }
            @Override public void onError(String error) { render(); }
        });
    }

    /**
     * Ends the network path; unlike loadLibrary, it also shows a toast when nothing loaded.
     */
    private void render() {
        adapter.submit(folders);
        syncCurrent();
        boolean show = !folders.isEmpty();
        list.setVisibility(show ? View.VISIBLE : View.GONE);
        empty.setVisibility(show ? View.GONE : View.VISIBLE);
        if (!show && getContext() != null) Toast.makeText(getContext(), R.string.folder_empty, Toast.LENGTH_SHORT).show();
    }

    /**
     * Highlights the folder the playback service reports as current, or clears the highlight with
     * 0 when there is no service. It does nothing before the adapter exists, and the cast requires
     * the host activity to be a MainActivity or null.
     */
    public void syncCurrent() {
        if (adapter == null) return;
        MainActivity a = (MainActivity) getActivity();
        if (a != null && a.getPlaybackService() != null)
            adapter.setCurrentFolderId(a.getPlaybackService().getCurrentFolderId());
        else adapter.setCurrentFolderId(0);
    }
}
