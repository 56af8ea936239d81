/*
 * Holds the list of BiliMedia rows shown by a RecyclerView and binds each one to the item_media
 * layout, with a highlight for the playing row and a batch selection mode. Callers change the list
 * through append, replaceAll, insertRange and removeRange, and each sends the matching
 * RecyclerView notification so only the affected rows rebind. Selection is stored as keys built by
 * keyOf rather than as positions, so it survives insertions and moves. Every selection change
 * reports the recomputed count to the optional OnSelectionChangedListener. Taps go through VH: in
 * selection mode they toggle that row, otherwise they reach the click listener, and long presses
 * reach the long-click listener.
 */
package com.gg.bmusic.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gg.bmusic.R;
import com.gg.bmusic.model.BiliMedia;
import com.gg.bmusic.storage.LyricsStore;
import com.gg.bmusic.storage.StateStore;
import com.gg.bmusic.util.CoverLoader;
import com.gg.bmusic.util.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * RecyclerView adapter for media items.
 */
public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.VH> {

    public interface OnMediaClickListener {
        void onMediaClick(BiliMedia media, int position);
    }

    public interface OnMediaLongClickListener {
        void onMediaLongClick(BiliMedia media, int position);
    }

    public interface OnSelectionChangedListener {
        void onSelectionChanged(int selectedCount);
    }

    /**
     * Backing list that getData returns as the same object, so changes made through it skip the
     * notify calls. Entries may be null, and every reader below checks for that.
     */
    private final List<BiliMedia> data = new ArrayList<>();
    private final OnMediaClickListener click;
    private OnMediaLongClickListener longClick;
    private OnSelectionChangedListener selectionChanged;
    /**
     * Position of the playing row, or -1 for none. It is a plain index, and the insert and remove
     * methods leave it unchanged.
     */
    private int currentIndex = -1;

    // 批量选取模式,key = bvid、local:<id>/local:<路径> 或 id:<id>,
    // 不受列表插入/移动影响。
    private boolean selectionMode = false;
    /**
     * Only keys that match items still in data are counted or returned, so keys left behind by
     * removeRange do not affect getSelectedCount or getSelectedItems.
     */
    private final Set<String> selectedKeys = new HashSet<>();

    public MediaAdapter(OnMediaClickListener click) {
        this.click = click;
    }

    /** 追加一页数据,避免重排之前已渲染的所有条目。 */
    public void append(List<BiliMedia> items) {
        // The old size is the first new position: with 20 rows and 10 appended, rows 20 to 29 are
        // announced. Unlike replaceAll, items must not be null here.
        int prev = data.size();
        data.addAll(items);
        notifyItemRangeInserted(prev, items.size());
    }

    /** 清空全部数据并重置播放高亮与选取。 */
    public void clear() {
        data.clear();
        currentIndex = -1;
        selectedKeys.clear();
        // The selection listener is told the count is 0 before the full refresh.
        notifySelectionChanged();
        notifyDataSetChanged();
    }

    /** clear + append 原子操作,避免两次 notify 闪烁。 */
    public void replaceAll(List<BiliMedia> items) {
        data.clear();
        // A null list is accepted and leaves the adapter empty.
        if (items != null) data.addAll(items);
        currentIndex = -1;
        selectedKeys.clear();
        notifySelectionChanged();
        notifyDataSetChanged();
    }

    /** 在 pos 处插入一段媒体,notifyItemRangeInserted 局部刷新。 */
    public void insertRange(int pos, List<BiliMedia> items) {
        if (items == null || items.isEmpty()) return;
        // An out-of-range position is clamped to the end, so -1 or any index past the size
        // appends.
        if (pos < 0 || pos > data.size()) pos = data.size();
        data.addAll(pos, items);
        notifyItemRangeInserted(pos, items.size());
    }

    /** 从 start 起删 count 项,notifyItemRangeRemoved 局部刷新。 */
    public void removeRange(int start, int count) {
        // A range that reaches past the end is rejected outright, not trimmed: with 5 rows, start
        // 3 and count 3 removes nothing.
        if (count <= 0 || start < 0 || start + count > data.size()) return;
        // Removing at start repeatedly works because each removal shifts the next item down: start
        // 2 and count 3 removes original rows 2, 3 and 4.
        for (int i = 0; i < count; i++) data.remove(start);
        notifyItemRangeRemoved(start, count);
    }

    public List<BiliMedia> getData() { return data; }

    /** 通知已下载状态变化(不改结构,只刷新显示)。 */
    public void notifyDownloadStateChanged() { notifyItemRangeChanged(0, data.size()); }

    // ---- 批量选取 ----

    public boolean isSelectionMode() { return selectionMode; }

    public void setSelectionMode(boolean on) {
        // Calls with the current value return early without notifying. Leaving the mode drops all
        // keys, while entering it keeps any keys already held. Every row then rebinds so the
        // checkboxes show or hide.
        if (selectionMode == on) return;
        selectionMode = on;
        if (!on) selectedKeys.clear();
        notifySelectionChanged();
        notifyItemRangeChanged(0, data.size());
    }

    public void setOnMediaLongClickListener(OnMediaLongClickListener l) { longClick = l; }
    public void setOnSelectionChangedListener(OnSelectionChangedListener l) { selectionChanged = l; }

    public int getSelectedCount() {
        int n = 0;
        // Items that share a key are selected together and each one is counted; null entries never
        // count.
        for (BiliMedia m : data) if (m != null && selectedKeys.contains(keyOf(m))) n++;
        return n;
    }

    public List<BiliMedia> getSelectedItems() {
        List<BiliMedia> out = new ArrayList<>();
        for (BiliMedia m : data) if (m != null && selectedKeys.contains(keyOf(m))) out.add(m);
        return out;
    }

    public void toggleSelectionAt(int pos) {
        if (pos < 0 || pos >= data.size()) return;
        BiliMedia m = data.get(pos);
        if (m == null) return;
        String k = keyOf(m);
        if (selectedKeys.contains(k)) selectedKeys.remove(k);
        else selectedKeys.add(k);
        // Only this row rebinds, then the listener receives the new total.
        notifyItemChanged(pos);
        notifySelectionChanged();
    }

    public void selectAll() {
        // Rebuilds the keys from the current items, which also drops stale keys of removed items.
        selectedKeys.clear();
        for (BiliMedia m : data) {
            if (m != null) selectedKeys.add(keyOf(m));
        }
        notifyItemRangeChanged(0, data.size());
        notifySelectionChanged();
    }

    public void clearSelection() {
        // Returns without notifying when nothing is selected.
        if (selectedKeys.isEmpty()) return;
        selectedKeys.clear();
        notifyItemRangeChanged(0, data.size());
        notifySelectionChanged();
    }

    public boolean isAllSelected() {
        // An empty list is never all selected, and any null entry makes the result false.
        if (data.isEmpty()) return false;
        for (BiliMedia m : data) {
            if (m == null || !selectedKeys.contains(keyOf(m))) return false;
        }
        return true;
    }

    private boolean isSelected(BiliMedia m) {
        return m != null && selectedKeys.contains(keyOf(m));
    }

    private static String keyOf(BiliMedia m) {
        // Key priority is a non-empty bvid first. For local items it is then a positive localId
        // (42 gives local:42) or a non-empty filePath. Otherwise it is id: plus the id, so a
        // non-local item with no bvid and id 7 gives id:7. The prefixes keep the three kinds
        // apart, and a null item gets the empty key.
        if (m == null) return "";
        if (m.bvid != null && !m.bvid.isEmpty()) return m.bvid;
        if (m.isLocal()) {
            if (m.localId > 0L) return "local:" + m.localId;
            if (m.filePath != null && !m.filePath.isEmpty()) return "local:" + m.filePath;
        }
        return "id:" + m.id;
    }

    private void notifySelectionChanged() {
        // Recounts from data each time instead of using selectedKeys.size(), so stale keys are
        // ignored.
        if (selectionChanged != null) selectionChanged.onSelectionChanged(getSelectedCount());
    }

    public void setCurrentIndex(int idx) {
        int prev = currentIndex;
        currentIndex = idx;
        // Only the old and the new row rebind. Passing -1 just clears the old highlight, and
        // indexes outside the list are skipped.
        if (prev >= 0 && prev < data.size()) notifyItemChanged(prev);
        if (currentIndex >= 0 && currentIndex < data.size()) notifyItemChanged(currentIndex);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media, parent, false);
        return new VH(v, this);
    }

    @Override
    public void onBindViewHolder(VH h, int pos) {
        BiliMedia m = data.get(pos);
        // Views are recycled, so a null entry must reset every part of the row, including the
        // checkbox and the background, or it would still show the previous item.
        if (m == null) {
            // 空条目:清空显示内容
            h.title.setText("");
            h.sub.setText("");
            h.cover.setImageResource(R.drawable.ic_music_note);
            h.playing.setVisibility(View.GONE);
            h.lyricsTag.setVisibility(View.GONE);
            h.downloadedTag.setVisibility(View.GONE);
            h.check.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            h.check.setChecked(false);
            h.itemView.setBackgroundColor(0);
            return;
        }
        h.title.setText(m.title);
        // When upper is missing, a label chosen by whether the item is local is shown instead.
        String up = m.upper == null || m.upper.isEmpty()
                ? (m.isLocal() ? "本地音乐" : "哔哩哔哩")
                : m.upper;
        // The 1000L factor makes the product a long before it is passed to Utils.formatTime.
        h.sub.setText(up + " · " + Utils.formatTime(m.duration * 1000L));
        if (m.cover != null && !m.cover.isEmpty()) {
            CoverLoader.load(m.cover, h.cover);
        } else {
            h.cover.setImageResource(R.drawable.ic_music_note);
        }

        // The highlight compares positions, not keys, so it follows whatever row sits at
        // currentIndex.
        boolean isPlaying = pos == currentIndex;
        h.playing.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        h.lyricsTag.setVisibility(LyricsStore.has(m.bvid) ? View.VISIBLE : View.GONE);
        // The downloaded tag is only considered for items that are not local.
        h.downloadedTag.setVisibility(
                !m.isLocal() && StateStore.isMediaDownloaded(m) ? View.VISIBLE : View.GONE);

        h.check.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        h.check.setChecked(isSelected(m));

        // 播放中 item 背景高亮(低透明度)
        h.itemView.setBackgroundColor(
                isPlaying ? 0x33FB7299 : 0x00000000);
    }

    @Override
    public int getItemCount() { return data.size(); }

    static class VH extends RecyclerView.ViewHolder {
        ImageView cover;
        TextView title, sub, lyricsTag, playing, downloadedTag;
        CheckBox check;

        VH(View v, MediaAdapter adapter) {
            super(v);
            cover = v.findViewById(R.id.media_cover);
            title = v.findViewById(R.id.media_item_title);
            sub = v.findViewById(R.id.media_item_sub);
            lyricsTag = v.findViewById(R.id.media_lyrics_tag);
            playing = v.findViewById(R.id.media_playing);
            downloadedTag = v.findViewById(R.id.media_downloaded_tag);
            check = v.findViewById(R.id.media_check);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // NO_POSITION means the row is no longer bound to a position, so the tap is
                    // dropped.
                    int pos = getBindingAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    if (adapter.selectionMode) {
                        adapter.toggleSelectionAt(pos);
                        return;
                    }
                    BiliMedia m = adapter.data.get(pos);
                    if (adapter.click != null && m != null) adapter.click.onMediaClick(m, pos);
                }
            });
            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    int pos = getBindingAdapterPosition();
                    // Without a long-click listener this returns false so the press is not
                    // consumed. A null item consumes the press without calling the listener.
                    if (pos == RecyclerView.NO_POSITION
                            || adapter.longClick == null) return false;
                    BiliMedia m = adapter.data.get(pos);
                    if (m == null) return true;
                    adapter.longClick.onMediaLongClick(m, pos);
                    return true;
                }
            });
        }
    }
}
