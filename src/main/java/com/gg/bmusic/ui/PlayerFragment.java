/*
 * Drives the player page from the PlaybackService that MainActivity holds: the page pulls the
 * service's state when its view is created and on every resume, and its public update methods take
 * later changes. One area shows exactly one of three things: track details, an embedded video
 * SurfaceView, or the lyrics panel. applyViewMode picks which one from the page's lyricsVisible
 * flag and the service's video flag. Lyrics are loaded per bvid through LyricsStore and an async
 * LyricsApi request, with requestingBvid and lyricSeq dropping stale answers; the playback
 * position is mapped to a lyric line by binary search so that line is highlighted and scrolled
 * into view. The page also starts single or whole-playlist downloads and shows a progress dialog
 * for the batch.
 */
package com.gg.bmusic.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gg.bmusic.MainActivity;
import com.gg.bmusic.R;
import com.gg.bmusic.api.LyricsApi;
import com.gg.bmusic.model.BiliMedia;
import com.gg.bmusic.model.Lyrics;
import com.gg.bmusic.model.LyricsLine;
import com.gg.bmusic.player.PlaybackService;
import com.gg.bmusic.storage.LyricsStore;
import com.gg.bmusic.storage.SongLibraryStore;
import com.gg.bmusic.storage.StateStore;
import com.gg.bmusic.util.BatchDownloadHelper;
import com.gg.bmusic.util.CoverLoader;
import com.gg.bmusic.util.DownloadHelper;
import com.gg.bmusic.util.SongTitleParser;
import com.gg.bmusic.util.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 播放页 Fragment：
 * <ul>
 *   <li>默认显示大图封面 + 歌名 + UP + 控件；封面上叠加"视频加载"按钮</li>
 *   <li>点击"视频加载"切到内嵌 SurfaceView 观看视频；按钮上变成"视频关闭"</li>
 *   <li>视频播放时：封面区域切换为 SurfaceView；按钮保持</li>
 * </ul>
 */
public class PlayerFragment extends Fragment {

    /**
     * View references stay null until onViewCreated runs, which is why the public update methods
     * and the button-position helpers return early when one of them is null.
     */
    private ImageView cover;
    private TextView title;
    private TextView upper;
    private View videoContainer;
    private View detailView;
    private SurfaceView videoSurface;
    private FloatingActionButton videoFab;
    private FloatingActionButton downloadFab;
    private FloatingActionButton playlistFab;
    private FloatingActionButton lyricsFab;
    private View lyricsPanel;
    private TextView lyricsHeader;
    private RecyclerView lyricsList;
    private TextView lyricsStatus;

    private LyricsAdapter lyricsAdapter;
    /**
     * Lyrics currently on screen; null while a status message is shown instead, which makes
     * updateProgress do nothing.
     */
    private Lyrics currentLyrics;
    /**
     * Index of the highlighted lyric line, -1 for none; reset whenever the shown lines are
     * replaced so the next progress update counts as a change.
     */
    private int currentLyricLine = -1;
    private boolean lyricsVisible = false;
    /**
     * bvid whose lyrics are shown or being fetched; the empty string means none. loadLyricsFor
     * skips a bvid equal to this one, and failures reset it to empty so the same track can be
     * tried again.
     */
    private String requestingBvid = "";
    /**
     * Request counter: each automatic lyrics request takes the next value, and its callback
     * applies only while the counter still equals that value. A manual fetch also bumps it, so an
     * automatic answer still in flight is dropped.
     */
    private int lyricSeq = 0;
    /**
     * True from surfaceCreated until surfaceDestroyed; onResume reattaches the surface only while
     * it is true.
     */
    private boolean surfaceBound = false;
    /**
     * Last video size reported through updateVideoSize; 0 until a positive size arrives, and
     * applyVideoAspect does nothing while either value is 0.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * Batch progress dialog; set while shown and cleared when dismissed by this page.
     */
    private ProgressDialog batchDialog;
    /**
     * Running batch download started here; cleared when it finishes or is cancelled.
     */
    private BatchDownloadHelper.Task batchTask;

    public static PlayerFragment newInstance() {
        return new PlayerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_player, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        cover = view.findViewById(R.id.player_cover);
        title = view.findViewById(R.id.player_title);
        upper = view.findViewById(R.id.player_upper);
        videoContainer = view.findViewById(R.id.video_container);
        detailView = view.findViewById(R.id.player_detail);
        videoSurface = view.findViewById(R.id.video_surface);
        videoFab = view.findViewById(R.id.player_video_fab);
        downloadFab = view.findViewById(R.id.player_download_fab);
        playlistFab = view.findViewById(R.id.player_playlist_fab);
        lyricsFab = view.findViewById(R.id.player_lyrics_fab);
        lyricsPanel = view.findViewById(R.id.lyrics_panel);
        lyricsHeader = view.findViewById(R.id.lyrics_header);
        lyricsList = view.findViewById(R.id.lyrics_list);
        lyricsStatus = view.findViewById(R.id.lyrics_status);
        // A LinearLayoutManager is required because updateProgress casts the list's layout manager
        // to it for scrolling.
        lyricsList.setLayoutManager(new LinearLayoutManager(getContext()));
        lyricsAdapter = new LyricsAdapter();
        lyricsList.setAdapter(lyricsAdapter);

        // The button only tells the service to switch; no view changes here, and the icon and
        // visible area change only when updateVideo runs.
        videoFab.setOnClickListener(v -> {
            PlaybackService svc = service();
            if (svc != null) svc.toggleVideo();
        });
        downloadFab.setOnClickListener(v -> showDownloadDialog());
        playlistFab.setOnClickListener(v -> {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showPlaylistDialog();
            }
        });
        lyricsFab.setOnClickListener(v -> toggleLyrics());
        // Tapping the status text retries the automatic lookup. After a failure requestingBvid is
        // empty, so the request runs again; while a request for the same bvid is still loading,
        // loadLyricsFor returns early.
        lyricsStatus.setOnClickListener(v -> {
            PlaybackService svc = service();
            if (svc != null && svc.getCurrent() != null) {
                loadLyricsFor(svc.getCurrent());
            }
        });
        view.findViewById(R.id.lyrics_rematch_btn).setOnClickListener(v -> showManualSearchDialog());
        // Both buttons are placed from the stored video-button position, because the lyrics
        // button's corner depends on where the video button sits.
        applyVideoBtnPos(StateStore.getVideoBtnPos());
        applyLyricsBtnPos(StateStore.getVideoBtnPos());

        // The Surface goes to the service as soon as it exists and is taken back before it is
        // destroyed, so the service never holds a dead Surface through these callbacks.
        videoSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) {
                surfaceBound = true;
                PlaybackService svc = service();
                if (svc != null) svc.attachSurface(holder.getSurface());
            }
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }
            @Override public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceBound = false;
                PlaybackService svc = service();
                if (svc != null) svc.detachSurface(holder.getSurface());
            }
        });

        // Posted so it runs after layout; before layout the container's size is 0 and
        // applyVideoAspect would return without doing anything.
        videoContainer.post(this::applyVideoAspect);

        refreshFromService();
    }

    /**
     * Maps the stored position to the button's gravity. The three named constants get their
     * corners and any other value falls to bottom-end. The cast needs the button's parent to be a
     * FrameLayout.
     */
    private void applyVideoBtnPos(int pos) {
        if (videoFab == null) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) videoFab.getLayoutParams();
        switch (pos) {
            case StateStore.VIDEO_BTN_LEFT_TOP: lp.gravity = Gravity.TOP | Gravity.START; break;
            case StateStore.VIDEO_BTN_RIGHT_TOP: lp.gravity = Gravity.TOP | Gravity.END; break;
            case StateStore.VIDEO_BTN_LEFT_BOTTOM: lp.gravity = Gravity.BOTTOM | Gravity.START; break;
            default: lp.gravity = Gravity.BOTTOM | Gravity.END; break;
        }
        videoFab.setLayoutParams(lp);
    }

    /**
     * The lyrics button always stays on the start side: bottom-start by default, top-start only
     * when the video button takes bottom-start.
     */
    private void applyLyricsBtnPos(int videoBtnPos) {
        if (lyricsFab == null) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) lyricsFab.getLayoutParams();
        // 视频按钮在左下角时，歌词按钮移到左上角避免重叠
        boolean videoOnBottomLeft = videoBtnPos == StateStore.VIDEO_BTN_LEFT_BOTTOM;
        if (videoOnBottomLeft) {
            lp.gravity = Gravity.TOP | Gravity.START;
        } else {
            lp.gravity = Gravity.BOTTOM | Gravity.START;
        }
        lyricsFab.setLayoutParams(lp);
    }

    /**
     * Returns null when the fragment is detached or the activity has no service yet; every caller
     * treats null as "not ready" and skips its work.
     */
    private PlaybackService service() {
        MainActivity a = (MainActivity) getActivity();
        return a == null ? null : a.getPlaybackService();
    }

    /**
     * Pushes the whole current state through the same update methods used for later changes. Track
     * first, so local tracks have already hidden their buttons and switched video off before
     * updateVideo and updateProgress run.
     */
    private void refreshFromService() {
        PlaybackService svc = service();
        if (svc == null) return;
        if (svc.getCurrent() != null) updateTrack(svc.getCurrent(), svc.getIndex());
        updatePlaying(svc.isPlaying());
        updateMode(svc.getMode());
        updateQuality(svc.getQualityIndex(), svc.getQualityLabel(), svc.getQualityCount());
        updateVideo(svc.isVideoEnabled());
        updateProgress(svc.getPosition(), svc.getDuration());
    }

    // ── 数据更新 ────────────────────────────
    public void updateTrack(BiliMedia m, int index) {
        // A null title view means the view does not exist yet; refreshFromService repeats this
        // call once it does.
        if (m == null || title == null) return;
        title.setText(m.title);
        String artist;
        if (m.upper != null && !m.upper.isEmpty()) {
            artist = m.upper;
        } else if (m.isLocal()) {
            artist = "本地音乐";
        } else {
            artist = "哔哩哔哩";
        }
        upper.setText(artist);
        if (m.cover != null && !m.cover.isEmpty()) {
            CoverLoader.load(m.cover, cover);
        } else {
            cover.setImageResource(R.drawable.ic_music_note);
        }
        boolean local = m.isLocal();
        updateActionButtons(local);
        if (local) {
            PlaybackService svc = service();
            if (svc != null && svc.isVideoEnabled()) svc.setVideoEnabled(false);
        }
        loadLyricsFor(m);
    }

    /**
     * The video and download buttons are shown only for non-local tracks and hidden for local
     * ones.
     */
    private void updateActionButtons(boolean local) {
        if (videoFab != null) videoFab.setVisibility(local ? View.GONE : View.VISIBLE);
        if (downloadFab != null) downloadFab.setVisibility(local ? View.GONE : View.VISIBLE);
    }

    /**
     * Downloads the current track using the audio URL and codecs the service is playing now, with
     * the title and uploader as song name and artist. Each callback toasts only while the fragment
     * is still attached, so a download that outlives the page reports nothing here.
     */
    private void downloadCurrent() {
        Context ctx = getContext();
        if (ctx == null) return;
        PlaybackService svc = service();
        if (svc == null || svc.getCurrent() == null) {
            Toast.makeText(ctx, R.string.not_ready, Toast.LENGTH_SHORT).show();
            return;
        }
        BiliMedia media = svc.getCurrent();
        if (media.isLocal()) return;
        String audioUrl = svc.getCurrentAudioUrl();
        String audioCodecs = svc.getCurrentAudioCodecs();
        String cachedSongName = media.title;
        String cachedArtist = media.upper;
        // The application context is passed, not the fragment's, so the download does not keep the
        // fragment's context in use.
        DownloadHelper.download(ctx.getApplicationContext(), media, audioUrl, audioCodecs,
                cachedSongName, cachedArtist, new DownloadHelper.Callback() {
                    @Override public void onCacheUsed() {
                        if (getContext() != null) {
                            Toast.makeText(getContext(), R.string.download_from_cache, Toast.LENGTH_SHORT).show();
                        }
                    }
                    @Override public void onFallbackToNetwork() {
                        if (getContext() != null) {
                            Toast.makeText(getContext(), R.string.download_started, Toast.LENGTH_SHORT).show();
                        }
                    }
                    @Override public void onCacheMiss() {
                        if (getContext() != null) {
                            Toast.makeText(getContext(), R.string.download_unavailable, Toast.LENGTH_SHORT).show();
                        }
                    }
                    // The downloaded entry is recorded whenever a uri comes back, even after the
                    // page is gone; only the toast depends on being attached.
                    @Override public void onSuccess(String fileName, Uri uri) {
                        if (uri != null) {
                            StateStore.saveDownloaded(media, uri.toString(), fileName);
                        }
                        if (getContext() != null) {
                            Toast.makeText(getContext(), getString(R.string.download_success, fileName), Toast.LENGTH_LONG).show();
                        }
                    }
                    @Override public void onError(String message) {
                        if (getContext() != null) {
                            Toast.makeText(getContext(), getString(R.string.download_failed, message), Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Offers the current track and, when more than one playlist item qualifies, a batch entry. For
     * example, a playlist of three with one local file gives two downloadable items and two
     * entries. Index 0 downloads the current track and any other index starts the batch. The
     * playlist snapshot is taken when the dialog opens, so the batch uses the list as it was then.
     */
    private void showDownloadDialog() {
        PlaybackService svc = service();
        if (svc == null || svc.getCurrent() == null) {
            if (getContext() != null) {
                Toast.makeText(getContext(), R.string.not_ready, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if (svc.getCurrent().isLocal()) return;
        List<BiliMedia> playlist = svc.getPlaylistSnapshot();
        int downloadable = countDownloadable(playlist);
        String[] items;
        if (downloadable > 1) {
            items = new String[]{
                    getString(R.string.download_current),
                    getString(R.string.batch_download_list, downloadable)
            };
        } else {
            items = new String[]{getString(R.string.download_current)};
        }
        // requireContext throws once the fragment is detached, so the dialog is skipped in that
        // case.
        if (getContext() == null) return;
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.download_music)
                .setItems(items, (dialog, which) -> {
                    dialog.dismiss();
                    if (which == 0) {
                        downloadCurrent();
                    } else {
                        confirmBatchDownload(playlist);
                    }
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    /**
     * Counts items that are non-null, not local and have a non-empty bvid; a null list counts as
     * 0.
     */
    private static int countDownloadable(List<BiliMedia> playlist) {
        int count = 0;
        if (playlist != null) {
            for (BiliMedia m : playlist) {
                if (m != null && !m.isLocal() && m.bvid != null && !m.bvid.isEmpty()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * The count is recomputed from the same snapshot so the confirmation shows how many items the
     * batch will try.
     */
    private void confirmBatchDownload(List<BiliMedia> playlist) {
        if (getContext() == null) return;
        int c = countDownloadable(playlist);
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.batch_download_title)
                .setMessage(getString(R.string.batch_download_confirm, c))
                .setPositiveButton(R.string.download_music, (dialog, which) -> {
                    dialog.dismiss();
                    startBatchDownload(playlist);
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    /**
     * Only one batch can run at a time, checked through the helper's own running flag. The
     * returned task is kept so the dialog can cancel it.
     */
    private void startBatchDownload(List<BiliMedia> playlist) {
        if (getContext() == null) return;
        if (BatchDownloadHelper.isRunning()) {
            Toast.makeText(getContext(), R.string.batch_download_busy, Toast.LENGTH_SHORT).show();
            return;
        }
        batchTask = BatchDownloadHelper.download(getContext().getApplicationContext(),
                playlist, buildBatchCallback());
        showBatchProgress(batchTask);
    }

    /**
     * onProgress touches the dialog only while it is showing. The maximum is at least 1, so an
     * empty batch still has a valid bar, and progress is capped at the total, so done 5 of total 4
     * shows 4. A null or empty title becomes an empty detail.
     */
    private BatchDownloadHelper.Callback buildBatchCallback() {
        return new BatchDownloadHelper.Callback() {
            @Override
            public void onProgress(int done, int total, String currentTitle) {
                if (batchDialog != null && batchDialog.isShowing()) {
                    batchDialog.setMax(Math.max(1, total));
                    batchDialog.setProgress(Math.min(done, total));
                    String detail = currentTitle == null || currentTitle.isEmpty() ? "" : currentTitle;
                    batchDialog.setMessage(getString(R.string.batch_download_progress, done, total, detail));
                }
            }

            @Override
            public void onItemFailed(BiliMedia media, String reason) {
            }

            // Dismisses and clears the dialog and the task, then toasts the success and failure
            // counts; the skipped count is appended only when it is above 0.
            @Override
            public void onFinished(int success, int failed, int skipped) {
                if (batchDialog != null) {
                    batchDialog.dismiss();
                    batchDialog = null;
                }
                batchTask = null;
                if (getContext() != null) {
                    String msg = getString(R.string.batch_download_done, success, failed);
                    if (skipped > 0) {
                        msg += getString(R.string.batch_download_skipped, skipped);
                    }
                    Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                }
            }
        };
    }

    /**
     * When a dialog is already showing, only its bars are refreshed. Otherwise a new cancelable
     * dialog is built: both the cancel button and a back-press or outside-tap cancel route to
     * cancelBatchTask.
     */
    private void showBatchProgress(BatchDownloadHelper.Task task) {
        if (getContext() == null || task == null) return;
        if (batchDialog != null && batchDialog.isShowing()) {
            batchDialog.setMax(Math.max(1, task.getTotal()));
            batchDialog.setProgress(Math.min(task.getDone(), task.getTotal()));
            return;
        }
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
     * Cancels the task, detaches its callback and clears the field. After this, no progress or
     * finish callback reaches the page, so the finish toast is not shown for a cancelled batch.
     */
    private void cancelBatchTask() {
        if (batchTask != null) {
            batchTask.cancel();
            batchTask.setCallback(null);
            batchTask = null;
        }
    }

    /**
     * Dismisses the dialog and detaches the callback so a running batch no longer touches the
     * destroyed views; the batch itself is not cancelled.
     */
    @Override
    public void onDestroyView() {
        if (batchDialog != null) {
            batchDialog.dismiss();
            batchDialog = null;
        }
        if (batchTask != null) {
            batchTask.setCallback(null);
        }
        super.onDestroyView();
    }

    /**
     * Chooses in order: no bvid shows "not found"; the same bvid as requestingBvid does nothing,
     * whether its lyrics are shown or still loading; a cached non-empty result is shown at once;
     * otherwise a loading status is shown and an async request tagged with a new sequence number
     * starts.
     */
    private void loadLyricsFor(BiliMedia media) {
        if (media == null || lyricsPanel == null) return;
        String bvid = media.bvid;
        if (bvid == null || bvid.isEmpty()) {
            showLyricsStatus(getString(R.string.lyrics_not_found));
            return;
        }
        if (requestingBvid.equals(bvid)) return;
        Lyrics cached = LyricsStore.get(bvid);
        if (cached != null && !cached.lines.isEmpty()) {
            requestingBvid = bvid;
            showLyrics(cached);
            return;
        }
        requestingBvid = bvid;
        showLyricsStatus(getString(R.string.lyrics_loading));
        int seq = ++lyricSeq;
        LyricsApi.load(media, new LyricsApi.LyricsCallback() {
            @Override public void onLyrics(Lyrics lyrics) {
                // Apply the result only while the page is attached, the track has not changed and
                // no newer request started since this one.
                if (getContext() == null || !requestingBvid.equals(bvid) || seq != lyricSeq) return;
                // An empty result clears requestingBvid so tapping the status or reopening the
                // panel can try this track again.
                if (lyrics == null || lyrics.lines.isEmpty()) {
                    requestingBvid = "";
                    showLyricsStatus(getString(R.string.lyrics_not_found));
                    return;
                }
                // Cached before showing, so a later loadLyricsFor for this bvid is served from the
                // store without a request.
                LyricsStore.put(bvid, lyrics);
                showLyrics(lyrics);
            }

            @Override public void onError(String message) {
                if (getContext() == null || !requestingBvid.equals(bvid) || seq != lyricSeq) return;
                requestingBvid = "";
                showLyricsStatus(getString(R.string.lyrics_not_found));
            }
        });
    }

    /**
     * The default keyword is the primary song name parsed from title and uploader against the song
     * library, falling back to the raw title and then to an empty string. The media is captured
     * when the dialog opens, and fetchManualLyric later checks that it is still the current track.
     */
    private void showManualSearchDialog() {
        PlaybackService svc = service();
        if (svc == null || svc.getCurrent() == null || lyricsPanel == null) return;
        BiliMedia media = svc.getCurrent();
        String default_ = SongTitleParser.parseWithLibrary(
                media.title, media.upper, SongLibraryStore.getEntries()).primary;
        if (default_ == null || default_.isEmpty()) {
            default_ = media.title == null ? "" : media.title;
        }
        final EditText input = new EditText(getContext());
        input.setSingleLine(true);
        input.setHint(getString(R.string.lyrics_search_hint, default_));
        input.setText(default_);
        // Puts the cursor after the prefilled text so typing appends to it.
        if (input.getText().length() > 0) input.setSelection(input.getText().length());
        FrameLayout container = new FrameLayout(getContext());
        // A 16dp margin converted to pixels: at a density of 2.75 that is 44 px, rounded.
        int pad = Math.round(getResources().getDisplayMetrics().density * 16);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(pad, pad, pad, 0);
        container.addView(input, lp);
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.lyrics_rematch)
                .setView(container)
                .setPositiveButton(R.string.search, (dialog, which) -> {
                    String keyword = input.getText().toString().trim();
                    dialog.dismiss();
                    // A keyword that is empty after trimming only shows a toast; no search is
                    // sent.
                    if (keyword.isEmpty()) {
                        Toast.makeText(getContext(), R.string.lyrics_search_empty, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    doManualSearch(media, keyword);
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    /**
     * Candidates are listed in the order the search returns them, and the chosen row index picks
     * the same candidate for the fetch.
     */
    private void doManualSearch(BiliMedia media, String keyword) {
        Toast.makeText(getContext(), R.string.lyrics_searching, Toast.LENGTH_SHORT).show();
        LyricsApi.search(keyword, new LyricsApi.SearchCallback() {
            @Override public void onResults(List<LyricsApi.SongCandidate> results) {
                // Results are shown even if the track has changed meanwhile; the current-track
                // check happens only when the lyric itself comes back.
                if (getContext() == null) return;
                if (results == null || results.isEmpty()) {
                    Toast.makeText(getContext(), R.string.lyrics_search_no_result, Toast.LENGTH_SHORT).show();
                    return;
                }
                String[] items = new String[results.size()];
                for (int i = 0; i < results.size(); i++) {
                    LyricsApi.SongCandidate c = results.get(i);
                    items[i] = formatCandidate(c);
                }
                new AlertDialog.Builder(requireContext())
                        .setTitle(R.string.lyrics_search_title)
                        .setItems(items, (dialog, which) -> {
                            dialog.dismiss();
                            fetchManualLyric(media, keyword, results.get(which));
                        })
                        .setNegativeButton(R.string.close, null)
                        .show();
            }

            @Override public void onError(String message) {
                if (getContext() == null) return;
                Toast.makeText(getContext(),
                        getString(R.string.lyrics_search_failed, message),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The bvid is captured now so the answer can be matched against whatever track is current when
     * it arrives.
     */
    private void fetchManualLyric(BiliMedia media, String keyword, LyricsApi.SongCandidate candidate) {
        final String bvid = media.bvid;
        Toast.makeText(getContext(), R.string.lyrics_fetching, Toast.LENGTH_SHORT).show();
        LyricsApi.fetchLyric(candidate, new LyricsApi.LyricsCallback() {
            @Override public void onLyrics(Lyrics lyrics) {
                // A manual result is applied only while this track is still the current one. If
                // the track changed during the fetch, the result is discarded.
                if (getContext() == null || !isCurrentTrack(bvid)) return;
                // Bumping the counter makes any automatic request still in flight fail its
                // sequence check, and setting requestingBvid makes loadLyricsFor skip this track,
                // so neither can replace the manual choice.
                lyricSeq++;
                // The keyword is stored with the lyrics and goes into the cache with them.
                lyrics.matchedKeyword = keyword;
                requestingBvid = bvid;
                LyricsStore.put(bvid, lyrics);
                showLyrics(lyrics);
                Toast.makeText(getContext(),
                        getString(R.string.lyrics_updated, lyrics.sourceName),
                        Toast.LENGTH_SHORT).show();
            }

            @Override public void onError(String message) {
                if (getContext() == null || !isCurrentTrack(bvid)) return;
                Toast.makeText(getContext(),
                        getString(R.string.lyrics_fetch_failed, message),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * False when the service is unavailable or nothing is playing; otherwise tracks are compared
     * by bvid only.
     */
    private boolean isCurrentTrack(String bvid) {
        PlaybackService svc = service();
        return svc != null && svc.getCurrent() != null && bvid.equals(svc.getCurrent().bvid);
    }

    /**
     * Builds one dialog row: the title, then " - artist", " · source" and the formatted duration,
     * each added only when present. A candidate with only a title shows the title alone.
     */
    private static String formatCandidate(LyricsApi.SongCandidate c) {
        StringBuilder sb = new StringBuilder(c.title);
        if (c.artist != null && !c.artist.isEmpty()) sb.append(" - ").append(c.artist);
        if (c.sourceName != null && !c.sourceName.isEmpty()) sb.append(" · ").append(c.sourceName);
        if (c.durationMs > 0) sb.append(" ").append(Utils.formatTime(c.durationMs));
        return sb.toString();
    }

    /**
     * Resetting the line to -1 makes the next progress update count as a change, so a line is
     * highlighted and scrolled to. updateProgress is called at once with the service's position so
     * the highlight is right without waiting for the next tick.
     */
    private void showLyrics(Lyrics lyrics) {
        currentLyrics = lyrics;
        currentLyricLine = -1;
        if (lyricsHeader != null) {
            lyricsHeader.setText(getString(R.string.lyrics_source_format,
                    lyrics.songTitle, lyrics.artist, lyrics.sourceName));
        }
        lyricsAdapter.setLines(lyrics.lines);
        lyricsList.setVisibility(View.VISIBLE);
        lyricsStatus.setVisibility(View.GONE);
        PlaybackService svc = service();
        if (svc != null) updateProgress(svc.getPosition(), svc.getDuration());
    }

    /**
     * Clearing currentLyrics makes updateProgress return early until real lyrics are shown again.
     */
    private void showLyricsStatus(String text) {
        currentLyrics = null;
        currentLyricLine = -1;
        lyricsAdapter.setLines(Collections.<LyricsLine>emptyList());
        if (lyricsHeader != null) lyricsHeader.setText(R.string.lyrics);
        lyricsStatus.setText(text);
        lyricsStatus.setVisibility(View.VISIBLE);
        lyricsList.setVisibility(View.GONE);
    }

    /**
     * Flips the panel and updates the button. Opening it turns video off through the service and
     * loads lyrics unless the current bvid is already requested. applyViewMode already hides video
     * while lyrics are open, so the panel shows before the service's video flag changes.
     */
    private void toggleLyrics() {
        lyricsVisible = !lyricsVisible;
        applyViewMode();
        if (lyricsFab != null) {
            lyricsFab.setImageResource(lyricsVisible ? R.drawable.ic_lyrics_off : R.drawable.ic_lyrics);
            lyricsFab.setContentDescription(getString(lyricsVisible ? R.string.lyrics_close : R.string.lyrics_open));
        }
        if (lyricsVisible) {
            PlaybackService svc = service();
            if (svc != null) {
                // 展开歌词时关闭视频
                if (svc.isVideoEnabled()) {
                    svc.toggleVideo();
                }
                BiliMedia current = svc.getCurrent();
                if (current != null && !requestingBvid.equals(current.bvid)) {
                    loadLyricsFor(current);
                }
            }
        }
    }

    /**
     * Acts only when the line under the position changes. The new line is highlighted and, if the
     * list is visible and laid out, scrolled to a third of the list's height from the top. Before
     * the first timestamp the line is -1, which clears the highlight without scrolling.
     */
    public void updateProgress(long posMs, long durMs) {
        if (currentLyrics == null || lyricsList == null) return;
        int line = findLyricLine(posMs);
        if (line != currentLyricLine) {
            currentLyricLine = line;
            lyricsAdapter.setCurrent(line);
            if (lyricsList.getVisibility() == View.VISIBLE && line >= 0) {
                int height = lyricsList.getHeight();
                if (height > 0) {
                    ((LinearLayoutManager) lyricsList.getLayoutManager())
                            .scrollToPositionWithOffset(line, height / 3);
                }
            }
        }
    }

    /**
     * Binary search for the last line whose time is at or before the position, so the lines must
     * be sorted by time. With times 0, 5000 and 12000 and a position of 7000: mid 1 fits, so ans
     * is 1 and lo is 2; mid 2 is later, so hi is 1 and the search stops at 1. A position before
     * the first time gives -1.
     */
    private int findLyricLine(long posMs) {
        List<LyricsLine> lines = currentLyrics.lines;
        if (lines == null || lines.isEmpty()) return -1;
        int lo = 0, hi = lines.size() - 1, ans = -1;
        while (lo <= hi) {
            // The unsigned shift halves the sum without going negative on overflow.
            int mid = (lo + hi) >>> 1;
            if (lines.get(mid).timeMs <= posMs) {
                ans = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return ans;
    }

    public void updatePlaying(boolean playing) {
    }

    public void updateQuality(int index, String label, int total) {
    }

    public void updateError(String message) {
    }

    public void updateMode(int mode) {
    }

    /** 同步视频相关的 UI 状态 */
    public void updateVideo(boolean enabled) {
        if (videoContainer == null || detailView == null) return;
        PlaybackService svc = service();
        // Whether the track is local is read from the service, not from the caller.
        boolean local = svc != null && svc.getCurrent() != null && svc.getCurrent().isLocal();
        updateActionButtons(local);
        if (local) {
            enabled = false;
        }
        if (enabled && lyricsVisible) {
            lyricsVisible = false;
            if (lyricsFab != null) {
                lyricsFab.setImageResource(R.drawable.ic_lyrics);
                lyricsFab.setContentDescription(getString(R.string.lyrics_open));
            }
        }
        applyViewMode();
        if (videoFab != null) {
            videoFab.setImageResource(enabled ? R.drawable.ic_videocam_off : R.drawable.ic_videocam);
            videoFab.setContentDescription(getString(enabled ? R.string.video_close : R.string.video_load));
        }
        if (enabled) {
            videoContainer.post(this::applyVideoAspect);
        }
    }

    /**
     * Ignores non-positive sizes and repeats of the current size; a new size is stored and applied
     * after layout.
     */
    public void updateVideoSize(int width, int height) {
        if (width <= 0 || height <= 0) return;
        if (videoWidth == width && videoHeight == height) return;
        videoWidth = width;
        videoHeight = height;
        videoContainer.post(this::applyVideoAspect);
    }

    /**
     * Fits the video inside the container at its own ratio, trying full width first. In a 1080x600
     * container a 1920x1080 video would need height 608, which is too tall, so height becomes 600
     * and width round(600 x 1.7778) = 1067. In a 1080x1920 container it fits at 1080x608. The
     * surface is centered.
     */
    private void applyVideoAspect() {
        if (videoContainer == null || videoSurface == null) return;
        int containerW = videoContainer.getWidth();
        int containerH = videoContainer.getHeight();
        if (containerW <= 0 || containerH <= 0 || videoWidth <= 0 || videoHeight <= 0) return;

        float videoAspect = (float) videoWidth / (float) videoHeight;
        int targetW = containerW;
        int targetH = Math.round(targetW / videoAspect);
        if (targetH > containerH) {
            targetH = containerH;
            targetW = Math.round(targetH * videoAspect);
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(targetW, targetH, Gravity.CENTER);
        videoSurface.setLayoutParams(lp);
    }

    /**
     * Exactly one area is shown: lyrics when the panel is open, else video when the service has it
     * enabled, else the track details.
     */
    private void applyViewMode() {
        PlaybackService svc = service();
        boolean video = svc != null && svc.isVideoEnabled();
        if (videoContainer != null) {
            videoContainer.setVisibility(!lyricsVisible && video ? View.VISIBLE : View.GONE);
        }
        if (lyricsPanel != null) {
            lyricsPanel.setVisibility(lyricsVisible ? View.VISIBLE : View.GONE);
        }
        if (detailView != null) {
            detailView.setVisibility(!lyricsVisible && !video ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Pulls fresh state, then reattaches a surface that is still bound and valid, since onPause
     * detached it even though the surface itself may still exist.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshFromService();
        if (surfaceBound) {
            PlaybackService svc = service();
            if (svc != null && videoSurface != null && videoSurface.getHolder().getSurface().isValid()) {
                svc.attachSurface(videoSurface.getHolder().getSurface());
            }
        }
    }

    @Override
    public void onPause() {
        // Detaches whenever the surface is valid, whether or not surfaceBound is set.
        super.onPause();
        // 离开播放页时解绑 Surface
        PlaybackService svc = service();
        if (svc != null && videoSurface != null && videoSurface.getHolder().getSurface().isValid()) {
            svc.detachSurface(videoSurface.getHolder().getSurface());
        }
    }

    /**
     * Holds its own copy of the lines and the index of the highlighted row, -1 for none.
     */
    private static class LyricsAdapter extends RecyclerView.Adapter<LyricsAdapter.VH> {
        private final List<LyricsLine> lines = new ArrayList<>();
        private int current = -1;

        /**
         * Copies the given lines, treating null as empty, and resets the highlight because the old
         * index may not fit the new list.
         */
        void setLines(List<LyricsLine> data) {
            lines.clear();
            if (data != null) lines.addAll(data);
            current = -1;
            notifyDataSetChanged();
        }

        /**
         * Refreshes only the old and the new row; indices outside the list, such as -1, are
         * skipped.
         */
        void setCurrent(int index) {
            int old = current;
            current = index;
            if (old >= 0 && old < lines.size()) notifyItemChanged(old);
            if (current >= 0 && current < lines.size()) notifyItemChanged(current);
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView tv = new TextView(parent.getContext());
            tv.setTextSize(16f);
            tv.setGravity(Gravity.CENTER);
            int pad = dp(parent.getContext(), 10);
            tv.setPadding(dp(parent.getContext(), 24), pad, dp(parent.getContext(), 24), pad);
            tv.setLineSpacing(0f, 1.2f);
            tv.setTextColor(0xFF9E9E9E);
            return new VH(tv);
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            // Both the active and the normal style are set on every bind, so a recycled row never
            // keeps an old highlight.
            LyricsLine line = lines.get(position);
            boolean active = position == current;
            holder.text.setText(line.text);
            holder.text.setTextColor(active ? 0xFFFB7299 : 0xFF9E9E9E);
            holder.text.setTextSize(active ? 18f : 16f);
            holder.text.setTypeface(null, active ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        }

        @Override
        public int getItemCount() {
            return lines.size();
        }

        /**
         * Converts dp to pixels with the display density, rounded to the nearest pixel.
         */
        private static int dp(Context c, int dp) {
            return Math.round(dp * c.getResources().getDisplayMetrics().density);
        }

        static class VH extends RecyclerView.ViewHolder {
            final TextView text;

            VH(TextView itemView) {
                super(itemView);
                this.text = itemView;
            }
        }
    }
}
