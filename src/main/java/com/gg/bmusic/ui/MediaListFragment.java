/*
 * Shows the songs of one favorites folder, fetching pages from BiliApi.resourceList one at a time
 * with a short delay between them and dropping entries with no bvid, dead bvids and bvids the user
 * removed locally. With no cache, each page is appended to the adapter as it arrives. With a
 * cache, the cached list is shown at once. A refresh then loads pages in merging mode: after each
 * page, tryMerge tries to splice the new head onto the cached tail, and finishWith stops the
 * loading early once it does. finishWith saves the final list as the new cache and diffs it into
 * the adapter. A search box filters the loaded list, selection mode offers batch download and
 * local removal, and the row of the currently playing track is kept highlighted.
 */
package com.gg.bmusic.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gg.bmusic.MainActivity;
import com.gg.bmusic.R;
import com.gg.bmusic.api.BiliApi;
import com.gg.bmusic.model.BiliFolder;
import com.gg.bmusic.model.BiliMedia;
import com.gg.bmusic.player.PlaybackService;
import com.gg.bmusic.storage.StateStore;
import com.gg.bmusic.util.BatchDownloadHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 收藏夹内歌曲展示。分页加载：
 *   - 若是刷新（带缓存），对比新老数据，命中第一首前面的新歌 + 命中连续的旧歌，组成新数据。
 */
public class MediaListFragment extends Fragment {

    /**
     * Argument keys written by newInstance and read back in onViewCreated.
     */
    private static final String ARG_ID = "folder_id";
    private static final String ARG_TITLE = "folder_title";
    /**
     * Delay between one page's response and the request for the next page; pendingLoad is
     * rescheduled with it after every page that reports has_more.
     */
    private static final long LOAD_INTERVAL_MS = 600L;
    /**
     * Item ids for the selection popup menu built in showSelectionMenu, matched in its click
     * listener.
     */
    private static final int MENU_SELECT_ALL = 1;
    private static final int MENU_DOWNLOAD = 2;
    private static final int MENU_REMOVE = 3;

    /**
     * Folder id from the arguments, 0 when there are none; addCurrentToPlaylist does nothing when
     * it is 0 or below.
     */
    private long mediaId;
    private String folderTitleText = "";
    private RecyclerView list;
    private MediaAdapter adapter;
    private TextView empty;
    private ProgressBar loadingView;
    private View locateBtn;
    private TextView titleView;
    private View optionsButton;
    private EditText searchInput;
    /**
     * Progress dialog and task of the running batch download; both are nulled by onFinished, and
     * the task is also nulled by cancelBatchTask.
     */
    private ProgressDialog batchDialog;
    private BatchDownloadHelper.Task batchTask;
    /**
     * Enabled only while selection mode is on, so that system back leaves selection mode before it
     * leaves the fragment.
     */
    private OnBackPressedCallback selectionBackCallback;

    /**
     * When true, taps and the menu act on the adapter's selection and the title shows the selected
     * count.
     */
    private boolean selectionMode = false;
    private final List<BiliMedia> allMedia = new ArrayList<>();            // 当前已加载的全部（展示用）
    private String searchQuery = "";
    private Set<String> removedBvids = new HashSet<>();                    // 黑名单快照，进入时加载

    /**
     * Number of the last page that loaded successfully, 0 before any; pendingLoad requests page +
     * 1.
     */
    private int page = 0;
    /**
     * Copied from the server's has_more flag; once false, loadPage refuses to run until refresh
     * sets it back to true.
     */
    private boolean hasMore = true;
    /**
     * True while a request is in flight, so overlapping loadPage or refresh calls return early.
     */
    private boolean loading = false;

    /** 这一次拉取期间累积起来的“全部原始数据”，用于最后做对比 / 渲染 */
    private final List<BiliMedia> fresh = new ArrayList<>();
    /** 上次缓存内容（旧数据）。 */
    private List<BiliMedia> cached;
    /** 是否处于“尝试合并策略”中：拉取过程中第一页就尝试合并，可中断 */
    private boolean merging = false;
    /**
     * Set once finishWith has rendered the final list; it blocks loadPage and further finishWith
     * calls until refresh clears it.
     */
    private boolean finished = false;

    private boolean suppressScroll = false;

    /**
     * Main-thread handler used only to delay the next page load.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Loads the page after the last successful one; it is removed before each reposting and in
     * onDestroyView, so at most one load is pending.
     */
    private final Runnable pendingLoad = new Runnable() {
        @Override public void run() { loadPage(page + 1); }
    };

    /**
     * Builds the fragment with the folder's id and title in the argument bundle, so they survive
     * fragment recreation.
     */
    public static MediaListFragment newInstance(BiliFolder folder) {
        MediaListFragment f = new MediaListFragment();
        Bundle b = new Bundle();
        b.putLong(ARG_ID, folder.id);
        b.putString(ARG_TITLE, folder.title);
        f.setArguments(b);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_media_list, container, false);
    }

    /**
     * Binds views and listeners, reads the arguments, then chooses the start path: a non-empty
     * cache is shown directly with no request, otherwise the list is hidden behind the spinner and
     * page 1 is fetched.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        titleView = view.findViewById(R.id.media_title);
        list = view.findViewById(R.id.media_list);
        empty = view.findViewById(R.id.media_empty);
        loadingView = view.findViewById(R.id.media_loading);
        view.findViewById(R.id.media_refresh).setOnClickListener(v -> refresh());
        locateBtn = view.findViewById(R.id.media_locate);
        locateBtn.setOnClickListener(v -> scrollToCurrent());

        // The on-screen back button first leaves selection mode and pops the back stack only when
        // not selecting.
        view.findViewById(R.id.media_back).setOnClickListener(v -> {
            if (selectionMode) {
                exitSelectionMode();
            } else if (getActivity() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        view.findViewById(R.id.media_add_playlist).setOnClickListener(v -> addCurrentToPlaylist());
        optionsButton = view.findViewById(R.id.media_options);
        optionsButton.setOnClickListener(v -> showSelectionMenu());

        // Starts disabled; if it still runs outside selection mode, it disables itself before
        // re-dispatching back, so the same press reaches the next handler instead of looping here.
        selectionBackCallback = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                if (selectionMode) {
                    exitSelectionMode();
                } else {
                    setEnabled(false);
                    if (getActivity() != null) getActivity().getOnBackPressedDispatcher().onBackPressed();
                }
            }
        };
        // Registered against the view lifecycle, so the callback is removed when the view is
        // destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), selectionBackCallback);

        searchInput = view.findViewById(R.id.media_search);
        // Every edit re-filters allMedia at once, with no debounce.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                searchQuery = s == null ? "" : s.toString();
                applyFilter();
            }
        });

        Bundle args = getArguments();
        // Missing arguments fall back to id 0 and an empty title.
        mediaId = args != null ? args.getLong(ARG_ID, 0L) : 0L;
        folderTitleText = args != null ? args.getString(ARG_TITLE, "") : "";
        titleView.setText(folderTitleText);

        // 提前加载黑名单（用于拉取时过滤）
        removedBvids = StateStore.loadRemovedBvids(mediaId);

        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // A vertical scroll delta above 80 pixels shows the search box and one below -80 hides it;
        // smaller movements leave it as it is.
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                if (searchInput == null) return;
                if (dy > 80) searchInput.setVisibility(View.VISIBLE);
                else if (dy < -80) searchInput.setVisibility(View.GONE);
            }
        });
        // Playing needs the activity's PlaybackService; while it is null the user gets a "not
        // ready" toast and nothing plays.
        adapter = new MediaAdapter(new MediaAdapter.OnMediaClickListener() {
            @Override
            public void onMediaClick(BiliMedia item, int index) {
                MainActivity a = (MainActivity) getActivity();
                if (a == null) return;
                PlaybackService s = a.getPlaybackService();
                if (s == null) {
                    Toast.makeText(getContext(), R.string.not_ready, Toast.LENGTH_SHORT).show();
                    return;
                }
                s.setCurrentFolder(mediaId, folderTitleText);
                // Passes the adapter's current data as the queue, so when a search is active the
                // queue is only the filtered rows and index refers to that list.
                s.playMedia(item, adapter.getData(), index, true, 0L);
                a.showPlayer();
            }
        });
        // A long press enters selection mode if needed and toggles that row, so the first long
        // press also selects the pressed item.
        adapter.setOnMediaLongClickListener(new MediaAdapter.OnMediaLongClickListener() {
            @Override
            public void onMediaLongClick(BiliMedia item, int position) {
                if (!selectionMode) enterSelectionMode();
                adapter.toggleSelectionAt(position);
            }
        });
        adapter.setOnSelectionChangedListener(new MediaAdapter.OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged(int selectedCount) {
                updateSelectionUi();
            }
        });
        list.setAdapter(adapter);

        // —— 渲染：先看有没有缓存
        cached = StateStore.loadFolderCache(mediaId);
        // The cached copy is filtered again because songs may have been blacklisted since it was
        // saved; cached keeps the filtered list as the base for later merges.
        if (cached != null && !cached.isEmpty()) {
            cached = filterRemoved(cached, mediaId);
            allMedia.clear(); allMedia.addAll(cached);
            applyFilter();
            list.setVisibility(View.VISIBLE);
            empty.setVisibility(View.GONE);
        } else {
            // 无缓存：直接走全程缓冲
            list.setVisibility(View.GONE);
            empty.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            // First load without a cache: merging stays false, so every page is appended as it
            // arrives and the final list is rendered once has_more is false.
            loadPage(1);
            return;
        }
    }

    /** 用户主动刷新：丢掉本次 fresh，从第一页重新拉，最后做匹配覆盖合并 */
    private void refresh() {
        // Ignored while a request is in flight; the current rows stay on screen during the refresh
        // and only the spinner is shown.
        if (loading) return;
        // 重置状态
        fresh.clear();
        page = 0;
        hasMore = true;
        // 有了缓存不急着擦掉当前列表显示，保留老数据；只显示 loading
        finished = false;
        // Merging is used only when there is a non-empty cache to splice onto; otherwise the
        // refresh appends pages like a first load.
        merging = cached != null && !cached.isEmpty();
        suppressScroll = merging;
        if (loadingView != null) loadingView.setVisibility(View.VISIBLE);
        loadPage(1);
    }

    /**
     * Does nothing while busy, when the server reported no more pages, or after finishWith, so a
     * stale pendingLoad cannot fetch past the end.
     */
    private void loadPage(int pageNum) {
        if (loading || !hasMore || finished) return;
        loading = true;
        BiliApi.resourceList(mediaId, pageNum, new BiliApi.DataCallback() {
            @Override
            public void onData(JSONObject data) {
                loading = false;
                // The page counter moves only on success, so after an error the same page number
                // would be requested again.
                page = pageNum;
                hasMore = data.optBoolean("has_more", false);

                JSONArray medias = data.optJSONArray("medias");
                List<BiliMedia> batch = new ArrayList<>();
                if (medias != null) {
                    for (int i = 0; i < medias.length(); i++) {
                        JSONObject m = medias.optJSONObject(i);
                        if (m == null) continue;
                        BiliMedia item = BiliMedia.fromResource(m);
                        // Items without a bvid, known dead bvids and bvids in this folder's
                        // blacklist are dropped before they reach fresh or the adapter.
                        if (item.bvid == null || item.bvid.isEmpty()) continue;
                        if (StateStore.isDeadBvid(item.bvid)) continue;
                        if (removedBvids.contains(item.bvid)) continue;
                        batch.add(item);
                    }
                }
                // fresh collects every kept item of this load across pages, in server order, and
                // is the input to tryMerge and to the final render.
                fresh.addAll(batch);

                // In merging mode the adapter is not touched per page; the old list stays visible
                // until a splice succeeds or the last page arrives.
                if (merging) {
                    // 缓存模式：增量展示 = 新歌前缀 + 旧歌后缀；命中后立刻切换
                    List<BiliMedia> merged = tryMerge();
                    // A successful splice ends the load right away: finishWith sets finished, and
                    // the return skips scheduling the next page.
                    if (merged != null) {
                        finishWith(merged);
                        return;
                    }
                } else {
                    // Without merging each batch is appended, so the user sees rows grow page by
                    // page and the empty view tracks the adapter's size.
                    // allMedia grows with the rows, so a search typed meanwhile filters them all.
                    allMedia.addAll(batch);
                    if (searching()) applyFilter();
                    else adapter.append(batch);
                    boolean isEmpty = adapter.getData().isEmpty();
                    list.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
                    empty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
                }

                // More pages are requested after LOAD_INTERVAL_MS; on the last page the whole of
                // fresh becomes the final list, which also covers the case where merging never
                // found a splice point.
                if (hasMore) {
                    handler.removeCallbacks(pendingLoad);
                    handler.postDelayed(pendingLoad, LOAD_INTERVAL_MS);
                } else {
                    // 拉完了：最终以 fresh 为准渲染
                    finishWith(new ArrayList<>(fresh));
                }
            }

            @Override
            public void onError(String message) {
                // Clears the spinner and the loading flag but not finished, so a later refresh can
                // retry; the rows already shown stay.
                loading = false;
                suppressScroll = false;
                if (loadingView != null) loadingView.setVisibility(View.GONE);
                if (getContext() != null) Toast.makeText(getContext(), "加载失败: " + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * 判定 fresh[0..k) + cached[?..end] 是否覆盖完整。
     * 返回可展示的最终列表（如果成功），null 表示尚不够。
     */
    @Nullable
    private List<BiliMedia> tryMerge() {
        // Example: cached [A,B,C,D] and a first page [X,Y,A,B] give a common prefix of 0; X and Y
        // are not in cached, A is at 0, so the result is [X,Y,A] + [B,C,D].
        if (cached == null || cached.isEmpty()) return null;

        // 1) 找 fresh 中“与 cached 完全相同”的最长前缀
        int pre = 0;
        // Length of the run where fresh and cached match position by position from the start; a
        // splice is only searched for after this run.
        while (pre < fresh.size() && pre < cached.size()
                && bvidEq(fresh.get(pre), cached.get(pre))) {
            pre++;
        }
        // When fresh already repeats all of cached, there is nothing to splice, and loading
        // continues until has_more is false.
        if (pre >= cached.size()) {
            // fresh 完整覆盖 cached 的开头，cached 全部是新歌的尾巴 → 直接认为 fresh 就是新数据
            return null; // 走 finishWith(fresh) 路径
        }

        // 2) 在 fresh 之后查找某首 cached[k] 的 bvid 在 fresh 中出现 → 拼接
        for (int i = pre; i < fresh.size(); i++) {
            // Matches found inside the common prefix are never used. For fresh [A,B] against
            // cached [A,B,C,D], no splice happens until a later page brings an item past the
            // prefix that is also in cached.
            int idx = indexOfBvid(cached, fresh.get(i));
            // The fresh items after a splice point follow it in cached too, up to the end of
            // fresh, so a song moved up from further down in cached is not taken for one.
            int k = 1;
            while (idx >= 0 && i + k < fresh.size() && idx + k < cached.size()
                    && bvidEq(fresh.get(i + k), cached.get(idx + k))) k++;
            if (idx >= 0 && k > 1 && i + k == fresh.size()) {
                // Keeps fresh up to and including that item, then appends everything after its
                // position in cached that fresh does not already hold.
                List<BiliMedia> out = new ArrayList<>(fresh.subList(0, i + 1));
                for (BiliMedia m : cached.subList(idx + 1, cached.size())) if (indexOfBvid(out, m) < 0) out.add(m);
                return out;
            }
        }
        return null; // 尚未拼接上
    }

    /** 终态渲染：比对老 RecyclerView 仅做必要更新，避免无意义闪烁 */
    private void finishWith(@NonNull List<BiliMedia> data) {
        // Runs at most once per load; it also turns merging off, so a late page cannot apply a
        // second final list.
        if (finished) return;
        finished = true;
        merging = false;
        suppressScroll = false;

        applyData(data);
        // The rendered list becomes both the in-memory base for the next refresh's merge and the
        // persisted folder cache.
        cached = data;
        StateStore.saveFolderCache(mediaId, data);

        if (loadingView != null) loadingView.setVisibility(View.GONE);
        // list / empty 状态由 applyData 里统一处理
        syncCurrent();
    }

    /** 用差分方式（最少的 insert/remove）把 adapter.data 替换成 data */
    private void applyData(@NonNull List<BiliMedia> data) {
        // Also replaces allMedia; the adapter's rows are diffed against it, or filtered from it
        // while a search is typed.
        if (adapter == null) return;
        allMedia.clear();
        allMedia.addAll(data);
        List<BiliMedia> old = adapter.getData();
        // With a search typed, the rows are the query's matches in the new list.
        if (searching()) {
            applyFilter();
        } else if (old.isEmpty() || data.isEmpty()) {
            // With either side empty there is nothing to align, so the rows are replaced wholesale.
            adapter.replaceAll(data);
        } else {
            // —— 用最大公共前缀 + 最大公共后缀 求出“中间被移动/删除/插入的区间”
            int pre = 0;
            // The common prefix and suffix by bvid bound the changed middle. The suffix count is
            // capped by what the prefix left on each side so that the two never overlap: old [A,B]
            // and new [A,B,B] give prefix 2, suffix 0 and one insert at index 2.
            while (pre < old.size() && pre < data.size()
                    && bvidEq(old.get(pre), data.get(pre))) pre++;
            int suf = 0;
            while (suf < old.size() - pre && suf < data.size() - pre
                    && bvidEq(old.get(old.size() - 1 - suf), data.get(data.size() - 1 - suf))) suf++;
            int oldMid = old.size() - pre - suf;
            int newMid = data.size() - pre - suf;
            if (oldMid == 0 && newMid == 0) {
                // 完全一致：什么都不做
                return;
            }
            // 简单粗暴的差分：如果中间段过长，直接整体替换减少工作量
            if (oldMid <= 20 && newMid <= 20) {
                // Example: old [A,B,C,D] and new [A,X,C,D] give prefix 1 and suffix 2, so one row
                // is removed at index 1 and X is inserted there. A middle of more than 20 on
                // either side falls back to a full replace.
                adapter.removeRange(pre, oldMid);
                adapter.insertRange(pre, data.subList(pre, pre + newMid));
            } else {
                adapter.replaceAll(data);
            }
        }
        boolean isEmpty = adapter.getData().isEmpty();
        list.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        empty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    private boolean searching() {
        return searchQuery != null && !searchQuery.trim().isEmpty();
    }

    /**
     * Two items match only when both are non-null and have the same non-null bvid.
     */
    private static boolean bvidEq(BiliMedia a, BiliMedia b) {
        return a != null && b != null && a.bvid != null && a.bvid.equals(b.bvid);
    }

    /**
     * Returns the first position whose bvid equals the target's, or -1 for a null target, a null
     * bvid or no match; null entries are skipped.
     */
    private static int indexOfBvid(List<BiliMedia> list, BiliMedia target) {
        if (target == null || target.bvid == null) return -1;
        for (int i = 0; i < list.size(); i++) {
            BiliMedia x = list.get(i);
            if (x == null) continue;
            if (target.bvid.equals(x.bvid)) return i;
        }
        return -1;
    }

    /**
     * Stores this folder as a playlist entry, using a generated title when the folder has none; it
     * needs at least one loaded song.
     */
    private void addCurrentToPlaylist() {
        if (mediaId <= 0) return;
        if (allMedia.isEmpty()) {
            Toast.makeText(getContext(), "歌单内容尚未加载完成，请稍后再试", Toast.LENGTH_SHORT).show();
            return;
        }
        BiliFolder folder = new BiliFolder();
        folder.id = mediaId;
        folder.title = folderTitleText;
        if (folder.title == null || folder.title.isEmpty()) folder.title = "收藏夹 " + mediaId;
        folder.mediaCount = allMedia.size();

        // Writes the full loaded list, not the search-filtered rows, into the folder cache before
        // the playlist entry is upserted.
        StateStore.saveFolderCache(mediaId, new ArrayList<>(allMedia));
        StateStore.upsertPlaylist(folder);
        Toast.makeText(getContext(), "已添加到我的歌单", Toast.LENGTH_SHORT).show();
    }

    /**
     * Both mode switches are idempotent and keep the adapter, the back callback and the title bar
     * in step.
     */
    private void enterSelectionMode() {
        if (selectionMode) return;
        selectionMode = true;
        if (adapter != null) adapter.setSelectionMode(true);
        if (selectionBackCallback != null) selectionBackCallback.setEnabled(true);
        updateSelectionUi();
    }

    private void exitSelectionMode() {
        if (!selectionMode) return;
        selectionMode = false;
        if (adapter != null) adapter.setSelectionMode(false);
        if (selectionBackCallback != null) selectionBackCallback.setEnabled(false);
        updateSelectionUi();
    }

    /**
     * The title shows the selection count in selection mode and the folder title otherwise; the
     * options button is visible only while selecting.
     */
    private void updateSelectionUi() {
        if (titleView != null) {
            if (selectionMode && adapter != null) {
                int n = adapter.getSelectedCount();
                titleView.setText(getString(R.string.selected_count, n));
            } else {
                titleView.setText(folderTitleText);
            }
        }
        if (optionsButton != null) {
            optionsButton.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The menu is rebuilt on every open, so the enabled states reflect the current selection:
     * select-all needs rows, while download and remove need a selection.
     */
    private void showSelectionMenu() {
        if (optionsButton == null || getContext() == null || adapter == null) return;

        int selectedCount = adapter.getSelectedCount();
        PopupMenu popup = new PopupMenu(requireContext(), optionsButton);
        MenuItem selectAll = popup.getMenu().add(0, MENU_SELECT_ALL, 0, R.string.select_all);
        MenuItem download = popup.getMenu().add(0, MENU_DOWNLOAD, 1, R.string.download_music);
        MenuItem remove = popup.getMenu().add(0, MENU_REMOVE, 2, R.string.remove_from_playlist);
        selectAll.setEnabled(adapter.getItemCount() > 0);
        download.setEnabled(selectedCount > 0);
        remove.setEnabled(selectedCount > 0);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == MENU_SELECT_ALL) {
                    // Select-all toggles: when everything is already selected, the same entry
                    // clears the selection.
                    if (adapter.isAllSelected()) adapter.clearSelection();
                    else adapter.selectAll();
                    updateSelectionUi();
                    return true;
                }
                if (id == MENU_DOWNLOAD) {
                    downloadSelected();
                    return true;
                }
                if (id == MENU_REMOVE) {
                    confirmRemoveSelected();
                    return true;
                }
                return false;
            }
        });
        popup.show();
    }

    private void confirmRemoveSelected() {
        if (adapter == null || getContext() == null) return;
        // The selection is captured when the dialog opens, and this list is what gets removed on
        // confirm.
        List<BiliMedia> selected = adapter.getSelectedItems();
        if (selected.isEmpty()) {
            Toast.makeText(getContext(), R.string.remove_from_playlist_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.remove_from_playlist)
                .setMessage(getString(R.string.remove_from_playlist_confirm, selected.size()))
                .setPositiveButton(R.string.local_remove, (dialog, which) -> {
                    dialog.dismiss();
                    removeSelected(selected);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Removal is local: the bvids go into this folder's persisted blacklist and the in-memory
     * snapshot, and are pruned from the saved cache, so later loads filter them out.
     */
    private void removeSelected(List<BiliMedia> selected) {
        if (selected == null || selected.isEmpty()) return;
        List<String> bvids = new ArrayList<>();
        for (BiliMedia item : selected) {
            if (item != null && item.bvid != null && !item.bvid.isEmpty()) bvids.add(item.bvid);
        }
        if (bvids.isEmpty()) {
            Toast.makeText(getContext(), R.string.remove_from_playlist_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        StateStore.addRemovedBvids(mediaId, bvids);
        removedBvids.addAll(bvids);
        StateStore.removeBvidsFromFolderCache(mediaId, bvids);

        exitSelectionMode();
        // filterRemoved reads the blacklist from StateStore again, so it already includes the
        // bvids just added.
        List<BiliMedia> filtered = filterRemoved(allMedia, mediaId);
        allMedia.clear();
        allMedia.addAll(filtered);
        cached = new ArrayList<>(allMedia);
        // cached is replaced too, so the next refresh merges against the list without the removed
        // songs; applyFilter then reapplies any active search.
        adapter.replaceAll(new ArrayList<>(allMedia));
        applyFilter();
        // The boolean is true when rows remain; it drives the list and empty-view visibility.
        boolean empty = adapter.getItemCount() > 0;
        list.setVisibility(empty ? View.VISIBLE : View.GONE);
        this.empty.setVisibility(empty ? View.GONE : View.VISIBLE);

        Toast.makeText(getContext(), getString(R.string.remove_from_playlist_done, selected.size()), Toast.LENGTH_SHORT).show();
        // Asks the activity to refresh its home screen after songs are removed.
        MainActivity a = (MainActivity) getActivity();
        if (a != null) a.refreshHome();
    }

    /**
     * Returns a new list without nulls and without items whose non-empty bvid is blacklisted for
     * the folder; a null source gives an empty list.
     */
    private static List<BiliMedia> filterRemoved(List<BiliMedia> source, long folderId) {
        Set<String> removed = StateStore.loadRemovedBvids(folderId);
        List<BiliMedia> out = new ArrayList<>();
        if (source == null) return out;
        for (BiliMedia item : source) {
            if (item == null) continue;
            if (item.bvid != null && !item.bvid.isEmpty() && removed.contains(item.bvid)) continue;
            out.add(item);
        }
        return out;
    }

    /**
     * Only selected items that are not local and have a bvid are downloaded; a download already
     * running blocks a second batch.
     */
    private void downloadSelected() {
        if (adapter == null) return;
        List<BiliMedia> targets = new ArrayList<>();
        for (BiliMedia m : adapter.getSelectedItems()) {
            if (m == null || m.isLocal() || m.bvid == null || m.bvid.isEmpty()) continue;
            targets.add(m);
        }
        if (targets.isEmpty()) {
            Toast.makeText(getContext(), R.string.select_download_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (BatchDownloadHelper.isRunning()) {
            Toast.makeText(getContext(), R.string.batch_download_busy, Toast.LENGTH_SHORT).show();
            return;
        }
        startBatchDownload(targets);
        // Selection mode is left only after the download has been started; early returns keep the
        // selection.
        exitSelectionMode();
    }

    /**
     * The download runs on the application context; its callback reaches this fragment's dialog
     * and adapter until the callback is cleared.
     */
    private void startBatchDownload(List<BiliMedia> targets) {
        if (getContext() == null) return;
        batchTask = BatchDownloadHelper.download(getContext().getApplicationContext(), targets,
                new BatchDownloadHelper.Callback() {
                    @Override
                    public void onProgress(int done, int total, String currentTitle) {
                        // Progress is shown only while the dialog is open; the maximum is kept at
                        // 1 or more and progress is clamped to it.
                        if (batchDialog == null || !batchDialog.isShowing()) return;
                        batchDialog.setMax(Math.max(1, total));
                        batchDialog.setProgress(Math.min(done, total));
                        String msg = currentTitle == null || currentTitle.isEmpty()
                                ? ""
                                : currentTitle;
                        batchDialog.setMessage(getString(R.string.batch_download_progress, done, total, msg));
                    }

                    @Override
                    public void onItemFailed(BiliMedia item, String message) {
                    }

                    // Clears the dialog and task first, refreshes the per-row download markers,
                    // then reports success count, failed count and any skipped count if the
                    // fragment is still attached.
                    @Override
                    public void onFinished(int success, int failed, int skipped) {
                        if (batchDialog != null) {
                            batchDialog.dismiss();
                            batchDialog = null;
                        }
                        batchTask = null;
                        if (adapter != null) adapter.notifyDownloadStateChanged();
                        if (getContext() == null) return;
                        String message = getString(R.string.batch_download_done, success, failed);
                        if (skipped > 0) message += getString(R.string.batch_download_skipped, skipped);
                        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                    }
                });
        showBatchProgress(batchTask);
    }

    /**
     * Both the cancel button and cancelling the dialog stop the task; after showing, the dialog is
     * seeded with the task's current counts and title.
     */
    private void showBatchProgress(BatchDownloadHelper.Task task) {
        if (getContext() == null || task == null) return;
        batchDialog = new ProgressDialog(requireContext());
        batchDialog.setTitle(R.string.batch_download_title);
        batchDialog.setMax(Math.max(1, task.getTotal()));
        batchDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        batchDialog.setCancelable(true);
        batchDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (dialog, which) -> {
            cancelBatchTask();
            dialog.dismiss();
        });
        batchDialog.setOnCancelListener(dialog -> cancelBatchTask());
        batchDialog.show();
        batchDialog.setProgress(Math.min(task.getDone(), task.getTotal()));
        batchDialog.setMessage(getString(R.string.batch_download_progress,
                task.getDone(), task.getTotal(), task.getCurrentTitle()));
    }

    /**
     * Cancels the task, clears its callback and forgets it; repeated calls do nothing.
     */
    private void cancelBatchTask() {
        if (batchTask != null) {
            batchTask.cancel();
            batchTask.setCallback(null);
            batchTask = null;
        }
    }

    /**
     * Search is a case-insensitive substring match on title or uploader, using Locale.US
     * lowercasing; a blank or whitespace-only query shows every loaded song.
     */
    private void applyFilter() {
        if (adapter == null) return;
        List<BiliMedia> visible = new ArrayList<>();
        String q = searchQuery == null ? "" : searchQuery.trim().toLowerCase(Locale.US);
        if (q.isEmpty()) {
            visible.addAll(allMedia);
        } else {
            for (BiliMedia item : allMedia) {
                if (item == null) continue;
                if ((item.title != null && item.title.toLowerCase(Locale.US).contains(q))
                        || (item.upper != null && item.upper.toLowerCase(Locale.US).contains(q))) {
                    visible.add(item);
                }
            }
        }
        // Rebuilds the adapter from the full list on every change, then re-marks the playing row
        // because positions may have moved.
        adapter.replaceAll(visible);
        syncCurrent();
    }

    /**
     * Marks the row whose bvid matches the service's current item, or none; the locate button is
     * visible only when that row is in the current list.
     */
    public void syncCurrent() {
        MainActivity a = (MainActivity) getActivity();
        if (a == null || adapter == null) return;
        PlaybackService s = a.getPlaybackService();
        int pos = -1;
        if (s != null && s.getCurrent() != null) {
            pos = indexOfBvid(adapter.getData(), s.getCurrent());
            adapter.setCurrentIndex(pos);
        } else {
            adapter.setCurrentIndex(-1);
        }
        if (locateBtn != null) locateBtn.setVisibility(pos >= 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Scrolls the playing row to the top of the list and does nothing when no track is playing or
     * that track is filtered out.
     */
    private void scrollToCurrent() {
        MainActivity a = (MainActivity) getActivity();
        if (a == null || adapter == null || list == null) return;
        PlaybackService s = a.getPlaybackService();
        if (s == null || s.getCurrent() == null) return;
        int pos = indexOfBvid(adapter.getData(), s.getCurrent());
        if (pos < 0) return;
        if (list.getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(pos, 0);
        }
    }

    /**
     * Playback and downloads can change while the fragment is in the background, so the highlight
     * and the download markers are refreshed on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        syncCurrent();
        if (adapter != null) adapter.notifyDownloadStateChanged();
    }

    /**
     * Cancels the pending page load and closes the dialog; a running download is not cancelled,
     * only its callback is cleared.
     */
    @Override
    public void onDestroyView() {
        handler.removeCallbacks(pendingLoad);
        if (batchDialog != null) {
            batchDialog.dismiss();
            batchDialog = null;
        }
        if (batchTask != null) {
            batchTask.setCallback(null);
        }
        super.onDestroyView();
    }
}
