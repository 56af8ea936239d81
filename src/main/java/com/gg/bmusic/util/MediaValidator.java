package com.gg.bmusic.util;

import com.gg.bmusic.api.BiliApi;
import com.gg.bmusic.model.BiliMedia;
import com.gg.bmusic.storage.StateStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * B 站媒体死活校验。
 *
 * - 逐项调 pagelist：返回的 pages 为空，或接口错误被判定为视频失效，才视作"死"。
 * - 缺 bvid 或已记为失效的项直接判死。
 * - 其余网络错误时放行，并计为未校验。
 * - 同时最多 {@link #MAX_CONCURRENCY} 个请求在途。
 */
public final class MediaValidator {

    private static final int MAX_CONCURRENCY = 4;

    public interface Callback {
        /** 校验进度回调。done / total。 */
        void onProgress(int done, int total);
        /**
         * 校验结束。alive 是存活项列表；removed 是被判定死亡的数量；
         * unverified 是网络异常放行的项数。
         */
        void onDone(List<BiliMedia> alive, int removed, int unverified);
    }

    private MediaValidator() {}

    /**
     * 对输入列表逐项调 pagelist 过滤已死项。空列表立即 done。
     */
    public static void filterDead(List<BiliMedia> input, Callback cb) {
        // Without a callback nothing runs and no request is sent.
        if (cb == null) return;
        // Working on a copy keeps indexes stable if the caller changes its list during validation.
        final List<BiliMedia> all = input == null ? new ArrayList<BiliMedia>() : new ArrayList<>(input);
        final int total = all.size();
        if (total == 0) {
            cb.onProgress(0, 0);
            cb.onDone(new ArrayList<BiliMedia>(), 0, 0);
            return;
        }
        // Each alive item keeps its input slot, so the result stays in input order.
        final BiliMedia[] alive = new BiliMedia[total];
        // Single-element arrays let the local class and the anonymous callbacks update shared
        // counters.
        final int[] next = {0};
        final int[] inflight = {0};
        final int[] done = {0};
        final int[] removed = {0};
        final int[] unverified = {0};
        // Items that settle at once settle inside pump, so several pumps may see the end; only
        // the first reports it.
        final boolean[] finished = {false};

        class Window {
            void pump() {
                // At most 4 requests are in flight. Each settle frees a slot and pumps again,
                // refilling the window.
                while (inflight[0] < MAX_CONCURRENCY && next[0] < total) {
                    int idx = next[0]++;
                    inflight[0]++;
                    checkOne(idx);
                }
                if (inflight[0] == 0 && done[0] >= total && !finished[0]) {
                    finished[0] = true;
                    List<BiliMedia> kept = new ArrayList<>();
                    for (BiliMedia m : alive) if (m != null) kept.add(m);
                    cb.onDone(kept, removed[0], unverified[0]);
                }
            }

            void checkOne(final int idx) {
                final BiliMedia m = all.get(idx);
                final String bvid = m == null ? null : m.bvid;
                // Empty bvids and bvids already recorded as dead settle at once with no request,
                // but they still count as removed and report progress.
                if (bvid == null || bvid.isEmpty() || StateStore.isDeadBvid(bvid)) {
                    // 缺 bvid 或已记为失效 → 直接判死
                    settle(idx, false, false);
                    return;
                }
                BiliApi.pagelist(bvid, new BiliApi.DataCallback() {
                    @Override
                    public void onData(JSONObject data) {
                        JSONArray pages = data == null ? null : data.optJSONArray("pages");
                        // Data with a missing or empty pages array counts as dead.
                        boolean ok = pages != null && pages.length() > 0;
                        settle(idx, ok, false);
                    }
                    @Override
                    public void onError(String msg) {
                        // 网络层异常放行，计为未校验
                        settle(idx, true, true);
                    }

                    @Override
                    public void onError(String msg, int errKind, int errCode) {
                        // 接口判定视频失效则判死，否则放行并计为未校验
                        if (BiliApi.isVideoDead(errKind, errCode, msg)) {
                            settle(idx, false, false);
                        } else {
                            settle(idx, true, true);
                        }
                    }
                });
            }

            /** @param isAlive 是否判定存活；@param isUnverified 是否因网络异常未真正校验。 */
            void settle(int idx, boolean isAlive, boolean isUnverified) {
                if (isAlive) {
                    // Alive items fill their input slot, whatever order the responses arrive in.
                    alive[idx] = all.get(idx);
                    // Unverified items are also in alive; the count only reports how many were let
                    // through unchecked.
                    if (isUnverified) unverified[0]++;
                } else {
                    removed[0]++;
                }
                done[0]++;
                inflight[0]--;
                cb.onProgress(done[0], total);
                pump();
            }
        }

        new Window().pump();
    }
}
