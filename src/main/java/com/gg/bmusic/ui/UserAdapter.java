/*
 * Shows user rows in a RecyclerView and reports taps to a listener passed at construction. submit
 * replaces the whole list and redraws all rows. onBindViewHolder fills in the name, a subtitle
 * built from UID, fan count and signature, and the avatar. Each VH looks up its adapter position
 * at click time to find the tapped user in the adapter's list.
 */
package com.gg.bmusic.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gg.bmusic.R;
import com.gg.bmusic.model.BiliUser;
import com.gg.bmusic.util.CoverLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UserAdapter extends RecyclerView.Adapter<UserAdapter.VH> {

    public interface OnUserClickListener {
        void onUserClick(BiliUser user);
    }

    private final List<BiliUser> data = new ArrayList<>();
    private final OnUserClickListener click;

    public UserAdapter(OnUserClickListener click) {
        this.click = click;
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list are
     * not seen; the argument must be non-null.
     */
    public void submit(List<BiliUser> list) {
        data.clear();
        data.addAll(list);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user, parent, false);
        return new VH(v, this);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        BiliUser u = data.get(position);
        h.name.setText(u.name);
        StringBuilder sub = new StringBuilder();
        sub.append("UID ").append(u.mid);
        // The fan count is appended only when positive, and the signature goes on its own line
        // only when non-empty.
        if (u.fans > 0) sub.append(" · 粉丝 ").append(formatCount(u.fans));
        if (u.sign != null && !u.sign.isEmpty()) sub.append("\n").append(u.sign);
        h.desc.setText(sub.toString());
        // Without an avatar URL, the placeholder is set explicitly so a recycled row does not keep
        // the previous user's image.
        if (u.face != null && !u.face.isEmpty()) {
            CoverLoader.load(u.face, h.face);
        } else {
            h.face.setImageResource(R.drawable.ic_music_note);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Prints one decimal with Locale.US so the separator is a dot: 123456 → 12.3万, 250000000 →
     * 2.5亿, and 9999 stays 9999. Rounding turns 99999 into 10.0万.
     */
    private static String formatCount(long n) {
        if (n >= 100_000_000L) {
            return String.format(Locale.US, "%.1f亿", n / 100_000_000d);
        }
        if (n >= 10_000L) {
            return String.format(Locale.US, "%.1f万", n / 10_000d);
        }
        return String.valueOf(n);
    }

    static class VH extends RecyclerView.ViewHolder {
        ImageView face;
        TextView name;
        TextView desc;

        VH(@NonNull View v, UserAdapter adapter) {
            super(v);
            face = v.findViewById(R.id.user_face);
            name = v.findViewById(R.id.user_name);
            desc = v.findViewById(R.id.user_desc);
            v.setOnClickListener(view -> {
                // The position is read at click time and can be NO_POSITION when the row has no
                // bound adapter position; the listener may also be null.
                int pos = getBindingAdapterPosition();
                if (pos != RecyclerView.NO_POSITION && adapter.click != null) {
                    adapter.click.onUserClick(adapter.data.get(pos));
                }
            });
        }
    }
}
