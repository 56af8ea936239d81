/*
 * Binds playlist rows from its own copy of a folder list and forwards row, delete and rename taps
 * to listeners supplied by the owner. Two display settings apply to every row, the edit-button
 * flag and the current folder id, so changing either rebinds the whole range. Tap handlers are
 * attached once per view holder and look up the folder by its adapter position at tap time.
 */
package com.gg.bmusic.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gg.bmusic.R;
import com.gg.bmusic.model.BiliFolder;
import com.gg.bmusic.util.CoverLoader;

import java.util.ArrayList;
import java.util.List;

/** 收藏夹列表适配器 */
public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.VH> {

    public interface OnFolderClickListener { void onFolderClick(BiliFolder folder); }
    public interface OnFolderDeleteListener { void onFolderDelete(BiliFolder folder); }
    public interface OnFolderRenameListener { void onFolderRename(BiliFolder folder); }

    /**
     * Owned copy: submit replaces its contents, so changes to the caller's list do not show until
     * submit is called again.
     */
    private final List<BiliFolder> data = new ArrayList<>();
    private OnFolderDeleteListener deleteListener;
    private OnFolderRenameListener renameListener;
    private final OnFolderClickListener click;
    /**
     * Controls both the delete and the rename buttons.
     */
    private boolean deleteVisible = false;
    /** 当前播放歌单 id，用于高亮 */
    private long currentFolderId = 0;

    public FolderAdapter(OnFolderClickListener click) { this.click = click; }

    /**
     * Replaces all rows and triggers a full rebind.
     */
    public void submit(List<BiliFolder> list) {
        data.clear();
        data.addAll(list);
        notifyDataSetChanged();
    }

    public void setDeleteListener(OnFolderDeleteListener l) { this.deleteListener = l; }
    public void setRenameListener(OnFolderRenameListener l) { this.renameListener = l; }

    /**
     * Returns early when the value is unchanged, to avoid rebinding every row.
     */
    public void setDeleteVisible(boolean visible) {
        if (deleteVisible == visible) return;
        deleteVisible = visible;
        notifyItemRangeChanged(0, data.size());
    }

    /**
     * The fragment passes 0 when no playback service is present; an unchanged id returns early
     * without a rebind.
     */
    public void setCurrentFolderId(long folderId) {
        if (currentFolderId == folderId) return;
        currentFolderId = folderId;
        notifyItemRangeChanged(0, data.size());
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_folder, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        BiliFolder f = data.get(pos);
        h.name.setText(f.title);
        // Collected folders get a label in front of the item count; created folders show only the
        // count.
        h.count.setText((f.collected ? "收藏的 · " : "") + f.mediaCount + " 个内容");
        // A null or empty cover falls back to the note drawable; otherwise the image is loaded
        // through CoverLoader.
        if (f.cover == null || f.cover.isEmpty()) {
            h.cover.setImageResource(R.drawable.ic_music_note);
        } else {
            CoverLoader.load(f.cover, h.cover);
        }
        boolean playing = f.id == currentFolderId;
        // Both branches set a colour, so a recycled row never keeps the previous row's highlight.
        h.itemView.setBackgroundColor(playing ? 0x33FB7299 : 0x00000000);
        // Rename follows the same flag as delete, so both buttons always show or hide together.
        h.delete.setVisibility(deleteVisible ? View.VISIBLE : View.GONE);
        h.rename.setVisibility(deleteVisible ? View.VISIBLE : View.GONE);
    }

    @Override public int getItemCount() { return data.size(); }

    class VH extends RecyclerView.ViewHolder {
        ImageView cover; TextView name, count; ImageButton rename, delete;
        VH(@NonNull View v) {
            super(v);
            cover = v.findViewById(R.id.folder_cover);
            name = v.findViewById(R.id.folder_name);
            count = v.findViewById(R.id.folder_count);
            rename = v.findViewById(R.id.folder_rename);
            delete = v.findViewById(R.id.folder_delete);
            v.setOnClickListener(view -> {
                // The position is read at tap time rather than captured at bind, so the tap maps
                // to the right folder after submit changes the list; taps at NO_POSITION are
                // ignored.
                int i = getBindingAdapterPosition();
                if (i != RecyclerView.NO_POSITION && click != null)
                    click.onFolderClick(data.get(i));
            });
            delete.setOnClickListener(view -> {
                int i = getBindingAdapterPosition();
                if (i != RecyclerView.NO_POSITION && deleteListener != null)
                    deleteListener.onFolderDelete(data.get(i));
            });
            rename.setOnClickListener(view -> {
                int i = getBindingAdapterPosition();
                if (i != RecyclerView.NO_POSITION && renameListener != null)
                    renameListener.onFolderRename(data.get(i));
            });
        }
    }
}
