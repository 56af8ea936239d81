/*
 * Plays online items and local audio files from a bound foreground Android service, with an
 * optional muted video player kept in step with the audio. Every play request goes through
 * playMedia. It resolves a downloaded copy, updates playlist and index, and bumps loadSeq. It then
 * either opens a local file or chains async page-list, view and play-URL lookups into
 * prepareAudio, and drops any callback whose captured loadSeq is stale. A 500 ms progress loop on
 * the main-looper handler drives UI progress, periodic state saving, listening stats, video
 * resync, prefetch of the next track and the early crossfade hand-off. Two single-thread executors
 * download audio and measure loudness, then post their results back through the handler.
 */
package com.gg.bmusic.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Surface;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import com.gg.bmusic.MainActivity;
import com.gg.bmusic.R;
import com.gg.bmusic.api.BiliApi;
import com.gg.bmusic.api.LyricsApi;
import com.gg.bmusic.model.BiliMedia;
import com.gg.bmusic.storage.AudioCacheManager;
import com.gg.bmusic.storage.AudioPrefetchStore;
import com.gg.bmusic.storage.LoudnessStore;
import com.gg.bmusic.storage.LyricsStore;
import com.gg.bmusic.storage.PlayHistoryStore;
import com.gg.bmusic.storage.SongLibraryStore;
import com.gg.bmusic.storage.SongNameStore;
import com.gg.bmusic.storage.StateStore;
import com.gg.bmusic.util.ArtworkLoader;
import com.gg.bmusic.util.LoudnessAnalyzer;
import com.gg.bmusic.util.LoudnessMeter;
import com.gg.bmusic.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaybackService extends Service {
    /**
     * These actions arrive through onStartCommand; the notification's three buttons send PREV,
     * TOGGLE and NEXT through actionIntent, and PLAY and PAUSE are handled the same way for any
     * other sender.
     */
    public static final String ACTION_TOGGLE = "com.gg.bmusic.action.TOGGLE";
    public static final String ACTION_PLAY = "com.gg.bmusic.action.PLAY";
    public static final String ACTION_PAUSE = "com.gg.bmusic.action.PAUSE";
    public static final String ACTION_NEXT = "com.gg.bmusic.action.NEXT";
    public static final String ACTION_PREV = "com.gg.bmusic.action.PREV";

    public static final String CHANNEL_ID = "bmusic_playback";
    /**
     * One id is shared by startForeground and updateNotification, so each rebuilt notification
     * replaces the foreground one instead of adding a second.
     */
    private static final int NOTIFICATION_ID = 45347;
    /**
     * Upper bound on how long an outgoing player handed off for a crossfade is kept alive if the
     * incoming player never starts and startCrossfadePlayback never runs.
     */
    private static final long CROSSFADE_HOLD_TIMEOUT_MS = 15000L;

    private final IBinder binder = new LocalBinder();
    /**
     * All volume ramps, the progress loop, auto-retry and results from the background executors
     * run through this main-looper handler, so the playback fields are only touched from that
     * thread after a post.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private AudioManager audioManager;
    private ExoPlayer audioPlayer;
    private ExoPlayer videoPlayer;
    private Surface videoSurface;
    private PlaybackListener listener;
    private MediaSession mediaSession;
    private Bitmap currentArtwork;

    // 自动重试模式：网络/连接异常时原地 5 秒后重试，确认失效才跳过。
    // 直接调 playMedia，进度由 autoRetrySeek 保留。
    private static final long AUTO_RETRY_INTERVAL_MS = 5000L;
    /**
     * True from the first scheduleAutoRetry until clearAutoRetry; while set, further failures only
     * re-arm the timer instead of starting a new retry cycle.
     */
    private boolean autoRetryMode = false;
    /**
     * Makes the retry message reach the listener once per retry cycle, not once every five
     * seconds.
     */
    private boolean autoRetryNotified = false;
    /**
     * Position saved by scheduleAutoRetry for autoRetryRunnable to resume from; also a fallback in
     * resumePosition.
     */
    private long autoRetrySeek = 0L;
    /**
     * Captured in onPlayerError before retry scheduling, so a retry after a player error restarts
     * in the same playing or paused state.
     */
    private boolean wasPlayingBeforeError = false;
    /**
     * Set only while autoRetryRunnable is inside playMedia.
     */
    private boolean retryInvoked = false;
    /**
     * This replays the current track at the saved position, playing or paused as scheduleAutoRetry
     * left pendingPlay. retryInvoked tells playMedia to keep the retry state and tells
     * shouldCrossfade to skip crossfading. The finally block makes sure the flag is cleared even
     * if playMedia throws.
     */
    private final Runnable autoRetryRunnable = new Runnable() {
        @Override
        public void run() {
            BiliMedia m = current;
            if (m == null) return;
            // The saved position goes into playMedia, which stores it in pendingSeek; if the retry
            // fails again before a player exists, resumePosition recovers it from pendingSeek, so
            // clearing autoRetrySeek here loses nothing.
            long keep = autoRetrySeek;
            autoRetrySeek = 0L;
            retryInvoked = true;
            try {
                playMedia(m, null, index, pendingPlay, keep);
            } finally {
                retryInvoked = false;
            }
        }
    };
    private final Random random = new Random();

    /**
     * Cap on shuffleHistory; when it grows past 200 entries, the oldest entry is dropped, so going
     * back only reaches the last 200 tracks.
     */
    private static final int MAX_SHUFFLE_HISTORY = 200;

    /**
     * A permutation of the indices of non-null playlist entries, rebuilt by rebuildShuffleOrder;
     * shuffleOrderCursor marks the entry being played.
     */
    private final List<Integer> shuffleOrder = new ArrayList<>();
    private int shuffleOrderCursor = -1;
    /**
     * Indices in the order they were actually played; shuffleHistoryCursor moves back in previous
     * and forward in next before any new random pick is drawn.
     */
    private final List<Integer> shuffleHistory = new ArrayList<>();
    private int shuffleHistoryCursor = -1;
    /**
     * Playlist size when the shuffle state was built, or -1 when there is none; a size mismatch
     * means the list was edited and the state is discarded.
     */
    private int shufflePlaylistSize = -1;
    /**
     * Tells persistState that the shuffle queue snapshot must be rewritten, or cleared when not in
     * shuffle mode.
     */
    private boolean shuffleStoreDirty = false;

    private static final float VOLUME_FULL = 1f;
    /**
     * Interval between ramp steps; a 1000 ms fade therefore takes about 50 setVolume calls.
     */
    private static final long FADE_STEP_MS = 20L;

    /**
     * Set while a pause fade-out is running; play clears it so the fade's completion callback no
     * longer pauses the player.
     */
    private boolean fadeOutPending = false;
    /**
     * Set when a player was prepared at volume 0; the first switch to playing then ramps up or
     * starts the crossfade.
     */
    private boolean fadeInPending = false;
    /**
     * Makes maybeStartCrossfadeBeforeEnd skip to the next track only once per track; playMedia
     * clears it.
     */
    private boolean crossfadeTriggered = false;
    /**
     * Outgoing player kept running during a crossfade, detached from mainListener so its events no
     * longer affect service state.
     */
    private ExoPlayer fadingOutPlayer;
    /**
     * Target player volume from loudness matching, 0 to 1; every fade-in and direct setVolume aims
     * at this value instead of full volume.
     */
    private float loudnessVolume = 1f;
    private boolean loudnessResolved = false;
    /**
     * Loudness of the first track measured or loaded in this service instance, NaN until then;
     * other tracks are scaled relative to it, and it is not saved.
     */
    private float loudnessBaselineLufs = Float.NaN;
    private final ExecutorService loudnessExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService prefetchExecutor = Executors.newSingleThreadExecutor();
    /**
     * Latest ramp token per player; a ramp step exits when the stored token is no longer its own,
     * so starting a new ramp or removing the entry cancels the old one.
     */
    private final Map<ExoPlayer, Object> volumeRampTokens = new HashMap<>();
    private final Runnable fadingOutReleaseRunnable = new Runnable() {
        @Override
        public void run() {
            releaseFadingOutPlayer();
        }
    };

    /**
     * Limits maybePrefetchNext to one prefetch per track; reset in resetPrefetchForNewTrack.
     */
    private boolean prefetchRequested = false;
    /**
     * Media key of the track whose downloaded file is in prefetchedFilePath;
     * takePrefetchedFilePath hands the file over only to a track with this key.
     */
    private String prefetchMediaKey = "";
    private String prefetchedFilePath;
    /**
     * Prefetched file taken by playMedia, consumed once by fetchPlayUrl in place of a play-URL
     * request.
     */
    private String pendingPrefetchedPath;
    /**
     * Stream id of the prefetched audio, used for loudness and prefetch-store keys while playing
     * from a prefetched file.
     */
    private long prefetchedStreamId = 0L;
    private StreamSet prefetchedStreams;
    private boolean playingFromPrefetch = false;
    private boolean baselineMeasureRequested = false;
    private boolean pendingLoudnessApply = false;
    /**
     * Volatile because background download loops read it; each increment cancels downloads,
     * measurements and callbacks started under an older token.
     */
    private volatile int prefetchToken = 0;
    /**
     * Volatile so executor tasks see the service shutdown and stop early.
     */
    private volatile boolean destroyed = false;

    private final Player.Listener mainListener;
    private final Player.Listener videoListener;
    private final Runnable progressRunnable;
    private final BroadcastReceiver becomingNoisyReceiver;
    private long currentFolderId = 0L;
    private String currentFolderTitle = "";

    /**
     * Entries may be null placeholders after a restore; navigation helpers skip nulls, and
     * restoreLast compacts them out.
     */
    private List<BiliMedia> playlist = new ArrayList<>();
    private int index = -1;
    private BiliMedia current;
    /**
     * Incremented per artwork request so only the latest load's callback updates the session and
     * notification.
     */
    private int artworkSeq = 0;
    // 异步播放准备防护：记录最新播放请求的序号，每次 playMedia 自增。
    // 旧请求的回调到达时序号不匹配直接丢弃，防止快速连续点歌时多路异步的竞态混乱。
    private volatile int loadSeq = 0;
    // 播放模式：0 顺序，1 单曲循环，2 随机。
    private int mode = StateStore.MODE_LIST_LOOP;
    /**
     * Index into audioStreams, which parseStreamData sorts by ascending bandwidth, so the last
     * index is the highest quality.
     */
    private int qualityIndex = 0;
    private boolean videoEnabled = false;
    /**
     * True from a play request until a player is prepared or reaches READY; the desktop lyrics
     * show position 0 while it is set.
     */
    private boolean loading = false;
    /**
     * Whether the next prepared player should start playing; also what the session reports when no
     * player exists yet.
     */
    private boolean pendingPlay = true;
    /**
     * Start position in ms for the next player to be prepared; prepare moves a positive value into
     * seekOnReady and then clears it.
     */
    private long pendingSeek = 0L;
    // 等待主播放器进入 READY 后执行的绝对 seek 位置（单位 ms）。
    // < 0 表示无需在 READY 时 seek。
    private long seekOnReady = -1L;
    /**
     * Audio position the video player seeks to once it becomes READY, or -1 for none.
     */
    private long videoSeekOnReady = -1L;
    // 启动时从 saved state 恢复的状态标记：在首个 READY 或失败处理后清零；
    // 恢复期间播放失败会原地重试有限次数。
    private boolean restoring = false;
    /**
     * Number of replays fail has made of the restored track; at most two.
     */
    private int restoreRetry = 0;

    /**
     * Audio and video DASH streams of the current online track; durlUrl is the single progressive
     * URL used when there is no DASH audio.
     */
    private List<BiliStream> audioStreams = new ArrayList<>();
    private List<BiliStream> videoStreams = new ArrayList<>();
    private String durlUrl = "";

    /**
     * Key code and down time of the last handled play/pause key press, used to ignore the matching
     * key-up.
     */
    private int lastMediaKeyCode = -1;
    private long lastMediaDownTime = -1L;

    /**
     * Time of the last periodic persistState from the progress loop.
     */
    private long lastPersistAt = 0L;
    /**
     * The stat fields collect one listening session per track key; settleTrackStats writes it to
     * the play history and resets them.
     */
    private String statKey = "";
    private long statStartedAt = 0L;
    private long statListenedMs = 0L;
    private long statMaxPositionMs = 0L;
    private long statDurationMs = 0L;
    private long statLastTickAt = 0L;
    private static final long MIN_STAT_LISTEN_MS = 5000L;
    private static final long MAX_STAT_TICK_MS = 2000L;
    /**
     * Mirrors the suppressed flag last given to setDesktopLyricsSuppressed, so a newly created
     * lyrics controller starts with the same setting.
     */
    private boolean appInForeground;

    /**
     * Created lazily by desktopLyrics() only while the setting is on, and released when it is
     * turned off or the service is destroyed.
     */
    private DesktopLyricsController desktopLyrics;

    /**
     * The listeners and runnables are built here because they are final fields that call instance
     * methods; they are attached to players and the handler later.
     */
    public PlaybackService() {
        this.becomingNoisyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // isPlaybackActive also counts a player that wants to play but is buffering, so an
                // unplugged headset pauses that case too.
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) && isPlaybackActive()) {
                    pause();
                }
            }
        };
        this.mainListener = new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // READY ends loading and any startup restore, then applies the deferred seek once
                // and clears it so later READY events do not seek again.
                if (playbackState == Player.STATE_READY) {
                    loading = false;
                    restoring = false;
                    if (seekOnReady >= 0L) {
                        audioPlayer.seekTo(seekOnReady);
                        seekOnReady = -1L;
                    }
                    // The notification is rebuilt so its toggle icon matches the real playing
                    // state once media is ready.
                    updateNotification(buildNotification(isPlaying()));
                    notifyTrackIfNeeded();
                } else if (playbackState == Player.STATE_ENDED) {
                    // STATE_ENDED only comes when a track reaches its end without an early
                    // crossfade hand-off.
                    onAudioEnded();
                }
                updateSessionState();
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // Playing makes the session active and starts the progress loop; stopping playback
                // stops the loop, so stats and saving only tick while playing.
                if (isPlaying) {
                    mediaSession.setActive(true);
                    startProgressLoop();
                    // Consumes the fade-in armed at prepare time: a crossfade ramps both players,
                    // otherwise the new player ramps from 0 to loudnessVolume or jumps to it when
                    // fading is off.
                    if (fadeInPending) {
                        fadeInPending = false;
                        if (isCrossfading()) {
                            startCrossfadePlayback();
                        } else if (StateStore.isFadeEnabled()) {
                            startVolumeRamp(audioPlayer, loudnessVolume, StateStore.getFadeDurationMs(), null);
                        } else {
                            audioPlayer.setVolume(loudnessVolume);
                        }
                    }
                } else {
                    stopProgressLoop();
                }
                if (videoPlayer != null) {
                    // The video player follows the audio player's playing state; it never drives
                    // playback itself.
                    videoPlayer.setPlayWhenReady(isPlaying);
                }
                updateSessionState();
                updateNotification(buildNotification(isPlaying));
                if (listener != null) {
                    listener.onPlayingChanged(isPlaying);
                }
                refreshDesktopLyrics();
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                String code = error.getErrorCodeName();
                // Records whether the user intended playback before the error, for
                // scheduleAutoRetry to restore.
                wasPlayingBeforeError = isPlaybackActive();
                // Local files fail at once because a retry cannot fix them; online items retry
                // every five seconds; the last fail only runs when no track is current.
                if (current != null && current.isLocal()) {
                    fail("本地音乐播放失败: " + code);
                    return;
                }
                if (current != null) {
                    scheduleAutoRetry();
                    return;
                }
                fail("播放失败: " + code);
            }
        };
        this.videoListener = new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_READY && videoSeekOnReady >= 0 && videoPlayer != null) {
                    videoPlayer.seekTo(videoSeekOnReady);
                    videoSeekOnReady = -1;
                }
            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                if (listener != null && videoSize != null) {
                    listener.onVideoSizeChanged(videoSize.width, videoSize.height);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // A video failure never affects audio: video is turned off, saved off, and the UI
                // is told to fall back to audio only.
                videoEnabled = false;
                stopVideoPlayer();
                persistState();
                if (listener != null) {
                    listener.onVideoChanged(false);
                    listener.onError("视频加载失败，已切换为纯音频");
                }
            }
        };
        // Runs every 500 ms while playing; it reposts itself until stopProgressLoop removes it.
        this.progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (audioPlayer != null) {
                    long posMs = audioPlayer.getCurrentPosition();
                    long durMs = audioPlayer.getDuration();
                    // ExoPlayer reports no duration before the media is prepared, so getDuration
                    // falls back to the stored duration in seconds times 1000.
                    if (durMs <= 0) {
                        durMs = getDuration();
                    }
                    if (listener != null) {
                        listener.onProgress(posMs, durMs);
                    }
                    refreshDesktopLyrics();
                    long now = System.currentTimeMillis();
                    accumulateTrackStats(posMs, durMs, now);
                    // Saves about every tenth tick, so a crash loses at most a few seconds of
                    // progress.
                    if (now - lastPersistAt > 5000L) {
                        lastPersistAt = now;
                        persistState();
                    }
                    updateSessionState();
                    // Resyncs the video when it drifts more than 300 ms from the audio, for
                    // example audio at 60000 and video at 59500 seeks video to 60000.
                    if (videoEnabled && videoPlayer != null && audioPlayer.isPlaying()
                            && videoPlayer.getPlaybackState() == Player.STATE_READY
                            && Math.abs(posMs - videoPlayer.getCurrentPosition()) > 300) {
                        videoPlayer.seekTo(posMs);
                    }
                    // The prefetch and crossfade checks both depend on the current position, so
                    // they run on every tick instead of on player events.
                    maybePrefetchNext(posMs, durMs);
                    maybeStartCrossfadeBeforeEnd(posMs, durMs);
                }
                handler.postDelayed(this, 500);
            }
        };
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stores are initialised before anything else, because the channel, session and later
        // calls read settings from them.
        StateStore.init(this);
        LyricsStore.init(this);
        SongLibraryStore.init(this);
        PlayHistoryStore.init(this);
        LoudnessStore.init(this);
        SongNameStore.init(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        createChannel();
        createMediaSession();
        registerBecomingNoisyReceiver();
    }

    /**
     * Actions from notification buttons are routed to the same methods the UI and media session
     * use.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_TOGGLE.equals(action)) {
                toggle();
            } else if (ACTION_PLAY.equals(action)) {
                play();
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_PREV.equals(action)) {
                previous(true);
            } else if (ACTION_NEXT.equals(action)) {
                next(true);
            }
        }
        // 有当前曲目时由系统在被杀后重建服务，否则不重建。
        if (current != null) {
            return START_STICKY;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // 退出应用（清出最近任务）时：未在播放才停止服务；正在播放则保持后台运行、通知栏常驻。
        if (!isPlaying()) {
            stopSelf();
            return;
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // destroyed is set first, so background tasks and posted callbacks stop, and loadSeq moves
        // on so that a track still loading does not build a player afterwards. The state and
        // stats are saved while the player and current track still exist.
        destroyed = true;
        // Move loadSeq past every in-flight request, so a play-URL callback that arrives after
        // destruction cannot build a new player.
        loadSeq++;
        persistState();
        settleTrackStats(false);
        clearAutoRetry();
        stopProgressLoop();
        releasePlayers();
        releaseFadingOutPlayer();
        // Bumping the token ends any running prefetch download loop and makes pending
        // onPrefetchDone and measurement callbacks return early.
        prefetchToken++;
        prefetchedFilePath = null;
        prefetchMediaKey = "";
        // shutdownNow drops queued work and interrupts running tasks; the tasks also check
        // destroyed themselves.
        loudnessExecutor.shutdownNow();
        prefetchExecutor.shutdownNow();
        AudioCacheManager.release();
        unregisterBecomingNoisyReceiver();
        DesktopLyricsController dl = desktopLyrics;
        if (dl != null) {
            dl.release();
            desktopLyrics = null;
        }
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }
        super.onDestroy();
    }

    /**
     * A newly attached listener gets the current track, playing state, mode, quality and video
     * state at once; with no current track it receives nothing until playback starts.
     */
    public void setListener(PlaybackListener listener) {
        this.listener = listener;
        if (listener != null && current != null) {
            listener.onTrackChanged(current, index);
            listener.onPlayingChanged(isPlaying());
            listener.onModeChanged(mode);
            notifyQualityTo(listener);
            listener.onVideoChanged(videoEnabled);
        }
    }

    /**
     * Returns null while desktop lyrics are off; otherwise creates the controller on first use
     * with the stored suppression flag.
     */
    private DesktopLyricsController desktopLyrics() {
        if (!StateStore.isDesktopLyricsEnabled()) {
            return null;
        }
        if (desktopLyrics == null) {
            desktopLyrics = new DesktopLyricsController(this);
            desktopLyrics.setSuppressed(appInForeground);
        }
        return desktopLyrics;
    }

    /**
     * Called from the progress loop, play state changes and seeks; when the setting was turned off
     * in the meantime, the existing controller is released here.
     */
    public void refreshDesktopLyrics() {
        if (destroyed) return;
        DesktopLyricsController dl = desktopLyrics();
        if (dl != null) {
            long position = loading ? 0L : getPosition();
            dl.sync(current, position);
        } else if (desktopLyrics != null) {
            desktopLyrics.release();
            desktopLyrics = null;
        }
    }

    public void updateDesktopLyricsSettings() {
        if (!StateStore.isDesktopLyricsEnabled()) {
            if (desktopLyrics != null) {
                desktopLyrics.release();
                desktopLyrics = null;
            }
            return;
        }
        DesktopLyricsController dl = desktopLyrics();
        if (dl != null) {
            dl.applyStyle();
        }
        refreshDesktopLyrics();
    }

    /**
     * The flag means the app is in the foreground; lyrics are resynced when it leaves the
     * foreground so the overlay shows the current line at once.
     */
    public void setDesktopLyricsSuppressed(boolean suppressed) {
        appInForeground = suppressed;
        if (desktopLyrics != null) {
            desktopLyrics.setSuppressed(suppressed);
        }
        if (!suppressed) {
            refreshDesktopLyrics();
        }
    }

    /**
     * Out-of-range or empty input is ignored silently rather than reported to the listener.
     */
    public void setPlaylistAndPlay(List<BiliMedia> media, int start, boolean playWhenReady, long seekPosition) {
        if (media == null || media.isEmpty() || start < 0 || start >= media.size()) {
            return;
        }
        playMedia(media.get(start), media, start, playWhenReady, seekPosition);
    }

    /**
     * 若该在线视频已被下载到本地，则返回指向本地副本的对象（播放时走本地、不消耗流量）。
     * 否则原样返回。
     */
    private BiliMedia resolveDownloadedMedia(BiliMedia m) {
        if (m == null || m.isLocal()) {
            return m;
        }
        String local = StateStore.getDownloadedUri(m);
        if (local != null && !local.isEmpty()) {
            return m.asLocalCopy(local);
        }
        return m;
    }

    /**
     * Starts loading a track. The steps before loadSeq++ must take the prefetched file before
     * resetting prefetch state, close the previous stats, and settle playlist and index. After it,
     * the old players are either released or handed off for a crossfade. A local file is then
     * opened at once; an online item without a cid goes through the page list, otherwise straight
     * to the play URL.
     */
    public void playMedia(BiliMedia media, List<BiliMedia> queue, int targetIndex, boolean playWhenReady, long seekPosition) {
        if (media == null) {
            return;
        }
        BiliMedia playable = resolveDownloadedMedia(media);
        // The previous track is kept so shouldCrossfade can compare it with the new one after
        // current has been replaced.
        BiliMedia previous = current;
        crossfadeTriggered = false;
        // The prefetched path must be taken before resetPrefetchForNewTrack clears it, and its
        // stream id is kept only when the file is really used.
        String prefetchedPath = takePrefetchedFilePath(playable);
        long keptPrefetchStreamId = prefetchedStreamId;
        resetPrefetchForNewTrack();
        pendingPrefetchedPath = prefetchedPath;
        playingFromPrefetch = prefetchedPath != null;
        prefetchedStreamId = prefetchedPath == null ? 0L : keptPrefetchStreamId;
        // A new track may start one baseline loudness measurement of its own.
        baselineMeasureRequested = false;
        // When the key changes, the stats of the previous track are settled before being reused
        // for this one.
        beginTrackStats(playable);
        // A retry keeps the retry state, so the user is not told again and the retry timer keeps
        // working.
        if (!retryInvoked) clearAutoRetry();
        // 若列表在外部被增删，旧的乱序序列会失效，下次需要重新构建。
        invalidateShuffleStateIfSizeChanged();
        // An explicit queue replaces the playlist. The index comes from targetIndex when in range,
        // else from identity lookup, else by bvid, else 0. For example targetIndex 9 with 5 items
        // and no match by either means plays item 0.
        if (queue != null && !queue.isEmpty()) {
            invalidateShuffleState();
            playlist = new ArrayList<>(queue);
            int resolvedIndex = targetIndex;
            if (resolvedIndex < 0 || resolvedIndex >= playlist.size()) {
                resolvedIndex = playlist.indexOf(media);
            }
            // 若对象在列表里找不到，按 bvid 在队列里查找。
            if (resolvedIndex < 0) {
                resolvedIndex = indexOfInPlaylist(media.bvid);
            }
            if (resolvedIndex < 0) {
                resolvedIndex = 0;
            }
            index = resolvedIndex;
            // The slot is replaced by the resolved item, so a downloaded copy keeps playing
            // locally when reached again through the list.
            playlist.set(index, playable);
        } else if (playlist.isEmpty()) {
            invalidateShuffleState();
            playlist.add(playable);
            index = 0;
        } else if (index >= 0 && index < playlist.size()) {
            playlist.set(index, playable);
        }
        // 异步防护：使本 playMedia 之前所有播放准备流程（含尚未返回的分P列表/视图/播放地址回调）失效。
        loadSeq++;

        current = playable;
        // Artwork loads in the background and later refreshes the metadata and notification.
        loadArtwork();
        // The service must be in the foreground before loading, so a paused-state notification is
        // shown at once.
        ensureForeground();
        pendingPlay = playWhenReady;
        pendingSeek = Math.max(0L, seekPosition);
        seekOnReady = -1L;
        loading = true;
        // releasePlayers and the crossfade branch both clear videoSurface, so it is saved here and
        // restored below for startVideoIfPossible.
        Surface surface = videoSurface;
        // For a crossfade, the playing player is kept as fadingOutPlayer instead of being
        // released, and video stops since only audio is crossfaded.
        if (shouldCrossfade(previous)) {
            stopProgressLoop();
            handOffForCrossfade();
            stopVideoPlayer();
            videoSurface = null;
        } else {
            releasePlayers();
            releaseFadingOutPlayer();
        }
        videoSurface = surface;
        // Stream lists are cleared so the quality UI and download URL never show the previous
        // track's streams while loading.
        audioStreams = new ArrayList<>();
        videoStreams = new ArrayList<>();
        durlUrl = "";

        // 本地音乐：不发起网络请求、不启动视频流、不弹网络错误。
        if (current.isLocal()) {
            videoEnabled = false;
            restoring = false; // 本地播放不走网络流程，须在此解除启动恢复标记
            stopVideoPlayer();
            if (listener != null) {
                listener.onTrackChanged(current, index);
                listener.onVideoChanged(false);
            }
            updateMetadata();
            updateSessionState();
            notifyLoading();
            prepareLocalAudio();
            return;
        }

        // Track change, metadata and buffering state are published before any network call, so the
        // UI shows the new title at once.
        if (listener != null) {
            listener.onTrackChanged(current, index);
        }
        updateMetadata();
        updateSessionState();
        notifyLoading();

        // Without a cid the play URL cannot be requested, so the page list is fetched first to
        // find the cid of the requested page.
        if (current.cid <= 0L) {
            // 捕获请求序号：若准备期间被用户切走（序号变化），本次流程即作废，
            // 避免陈旧的 fetchViewThenPlay/fetchPlayUrl 把当前播放器替换回旧歌。
            final int seq = loadSeq;
            BiliApi.pagelist(current.bvid, new BiliApi.DataCallback() {
                @Override
                public void onData(JSONObject data) {
                    if (seq != loadSeq) return;
                    // The page list may arrive either under "pages" or under "data"; if neither
                    // exists, the view request is tried instead.
                    JSONArray pages = data.optJSONArray("pages");
                    if (pages == null) {
                        pages = data.optJSONArray("data");
                    }
                    if (pages == null || pages.length() == 0) {
                        fetchViewThenPlay();
                        return;
                    }
                    // Defaults to the first page, then prefers the page whose "page" number
                    // matches; for current.page 3 with pages 1 to 5, the entry with "page":3 is
                    // chosen.
                    JSONObject matched = pages.optJSONObject(0);
                    for (int i = 0; i < pages.length(); i++) {
                        JSONObject page = pages.optJSONObject(i);
                        if (page != null && page.optInt("page", 1) == current.page) {
                            matched = page;
                            break;
                        }
                    }
                    if (matched != null) {
                        current.cid = matched.optLong("cid");
                        // The page duration is used only when the item has none yet.
                        if (current.duration <= 0L) {
                            current.duration = matched.optLong("duration");
                        }
                    }
                    // A found cid is announced with updated metadata before the play URL request;
                    // otherwise the view request may still supply it.
                    if (current.cid > 0L) {
                        if (listener != null) {
                            listener.onTrackChanged(current, index);
                        }
                        updateMetadata();
                        fetchPlayUrl();
                    } else {
                        fetchViewThenPlay();
                    }
                }

                @Override
                public void onError(String message) {
                    // The single-argument error is treated as a local error with no code, so it
                    // goes through the same dead-video or retry decision.
                    onError(message, BiliApi.KIND_LOCAL, -1);
                }

                @Override
                public void onError(String message, int errKind, int errCode) {
                    if (seq != loadSeq) return;
                    // A dead video is removed and skipped; any other error waits five seconds and
                    // retries in place.
                    if (BiliApi.isVideoDead(errKind, errCode, message)) {
                        handleDeadVideo(message);
                    } else {
                        scheduleAutoRetry();
                    }
                }
            });
        } else {
            fetchPlayUrl();
        }
    }

    /**
     * Rebuilds playback from saved state at startup and starts loading, playing or paused per the
     * startup setting. Returns false when nothing playable was saved. In shuffle mode a full queue
     * snapshot is preferred, and it is used only when it matches the main state exactly.
     */
    public boolean restoreLast() {
        StateStore.SavedState state = StateStore.loadState();
        if (state == null || (state.media == null && (state.playlist == null || state.playlist.isEmpty()))) {
            return false;
        }
        // 随机模式：优先从独立快照恢复完整播放队列；快照不存在或与主状态不一致时退回主状态的 playlist。
        StateStore.SavedQueue savedQueue = null;
        if (state.mode == StateStore.MODE_SHUFFLE) {
            StateStore.SavedQueue q = StateStore.loadQueue();
            if (isQueueSnapshotCompatible(q, state)) {
                savedQueue = q;
            }
        }
        if (savedQueue != null) {
            playlist = new ArrayList<>(savedQueue.playlist);
            index = savedQueue.index;
        } else {
            // The saved playlist list is used as is; if it is empty, the saved track alone becomes
            // the playlist.
            playlist = state.playlist;
            if (playlist.isEmpty()) {
                playlist.add(state.media);
            }
            index = state.index;
        }
        // An out-of-range saved index falls back to 0 before searching for a playable entry.
        if (index < 0 || index >= playlist.size()) {
            index = 0;
        }
        // 上次的索引可能落在 null 占位上，校正到最近的可播放条目。
        int playable = adjustToPlayableIndex(index);
        if (playable < 0) {
            return false;
        }
        index = playable;
        // 去掉 null 占位，并同步重映射乱序序列与历史中的索引。
        index = compactNullEntries(index,
                savedQueue == null ? null : savedQueue.shuffleOrder,
                savedQueue == null ? null : savedQueue.shuffleHistory);
        // Mode, quality, video and folder come from the main state even when the queue snapshot
        // was used.
        mode = state.mode;
        qualityIndex = state.qualityIndex;
        videoEnabled = state.videoEnabled;
        currentFolderId = state.folderId;
        currentFolderTitle = state.folderTitle;
        // 启动恢复时的系统音量恢复，用户可在设置中关闭以保持当前系统音量。
        if (StateStore.isStartupVolumeEnabled()) {
            setSystemVolume(state.volume);
        }
        // While restoring is set, fail replays the track up to twice before the error reaches the
        // user.
        restoring = true;
        restoreRetry = 0;
        boolean autoPlay = StateStore.isStartupPlayEnabled();
        // 目标媒体优先用主状态记录的那条；没有快照时在列表中按身份重新定位。
        BiliMedia target = state.media;
        if (target == null) {
            target = playlist.get(index);
        } else if (savedQueue == null) {
            // Without a snapshot, the saved window may have moved, so the saved track is found
            // again by key; if it is gone, the entry at index is played instead.
            int targetIndex = indexOfMediaKey(mediaKey(target));
            if (targetIndex >= 0) {
                index = targetIndex;
            } else {
                target = playlist.get(index);
            }
        }
        // 仅当目标与上次记录的曲目一致时才恢复进度。
        long startPos = state.media != null && mediaKey(target).equals(mediaKey(state.media))
                && StateStore.isRecordProgressEnabled() ? Math.max(0L, state.position) : 0L;
        // Only the saved track resumes at its saved position; a substitute starts from 0.
        playMedia(target, playlist, index, autoPlay, startPos);
        // Must come after playMedia, because playMedia calls invalidateShuffleState when given a
        // queue and would wipe a shuffle state restored earlier.
        if (savedQueue != null) {
            restoreShuffleState(savedQueue);
        }
        return true;
    }

    /**
     * Accepts the shuffle snapshot only when it proves to describe the same queue as the main
     * state. For example, totalCount 120, windowStart 40 and saved index 5 require q.index 45, and
     * each saved window item i must have the same key as snapshot item 40+i.
     */
    private boolean isQueueSnapshotCompatible(StateStore.SavedQueue q, StateStore.SavedState state) {
        if (q == null || q.playlist.isEmpty() || q.mode != StateStore.MODE_SHUFFLE
                || state.mode != StateStore.MODE_SHUFFLE
                || q.index < 0 || q.index >= q.playlist.size()) {
            return false;
        }
        // 快照须与主状态的总数、窗口片段和当前曲目一致，避免把别的队列误读为当前队列。
        if (q.playlist.size() != state.totalCount) {
            return false;
        }
        if (state.totalCount > 0 && q.index != state.windowStart + state.index) {
            return false;
        }
        if (state.playlist != null) {
            for (int i = 0; i < state.playlist.size(); i++) {
                int qi = state.windowStart + i;
                if (qi < 0 || qi >= q.playlist.size()
                        || !mediaKey(q.playlist.get(qi)).equals(mediaKey(state.playlist.get(i)))) {
                    return false;
                }
            }
        }
        if (!mediaKey(q.playlist.get(q.index)).equals(mediaKey(state.media))) {
            return false;
        }

        // 乱序序列是覆盖全部可播项的排列；历史只能引用可播项，且游标处就是当前项。
        int playable = 0;
        // Counts the non-null items; the order must contain exactly one index for each of them.
        for (BiliMedia item : q.playlist) if (item != null) playable++;
        if (q.shuffleOrder.size() != playable) return false;
        // The seen flags reject a shuffle order that repeats an index; the checks also reject one
        // that points at null items.
        boolean[] seen = new boolean[q.playlist.size()];
        for (Integer value : q.shuffleOrder) {
            if (value == null || value < 0 || value >= q.playlist.size()
                    || seen[value] || q.playlist.get(value) == null) return false;
            seen[value] = true;
        }
        // The history cursor must point at the current item, because ensureShuffleState otherwise
        // throws the restored state away.
        if (q.shuffleOrderCursor < 0 || q.shuffleOrderCursor >= q.shuffleOrder.size()
                || q.playlist.get(q.index) == null
                || q.shuffleHistory.isEmpty()
                || q.shuffleHistoryCursor < 0 || q.shuffleHistoryCursor >= q.shuffleHistory.size()
                || q.shuffleHistory.get(q.shuffleHistoryCursor) != q.index) return false;
        for (Integer value : q.shuffleHistory) {
            if (value == null || value < 0 || value >= q.playlist.size()
                    || q.playlist.get(value) == null) return false;
        }
        return true;
    }

    /** 恢复完整乱序队列快照的进度，使恢复后能展示整个队列并在其中回跳。 */
    private void restoreShuffleState(StateStore.SavedQueue q) {
        shuffleOrder.clear();
        shuffleOrder.addAll(q.shuffleOrder);
        shuffleOrderCursor = q.shuffleOrderCursor;
        shuffleHistory.clear();
        shuffleHistory.addAll(q.shuffleHistory);
        shuffleHistoryCursor = q.shuffleHistoryCursor;
        // The size is recorded so ensureShuffleState keeps the restored state, and it is not
        // marked dirty because it already matches storage.
        shufflePlaylistSize = playlist.size();
        shuffleStoreDirty = false;
    }

    /**
     * Identity key used to compare items across lists and in saved state. Local items give
     * "local:" plus the local id, or the path when the id is 0 or less. Online items give "bili:"
     * plus bvid and "#page", or "id:" plus id and page when bvid is empty. null gives "".
     */
    private static String mediaKey(BiliMedia media) {
        if (media == null) {
            return "";
        }
        if (media.isLocal()) {
            return media.localId > 0
                    ? "local:" + media.localId
                    : "local:" + (media.filePath == null ? "" : media.filePath);
        }
        String bvid = media.bvid == null ? "" : media.bvid;
        return bvid.isEmpty() ? "id:" + media.id + "#" + media.page : "bili:" + bvid + "#" + media.page;
    }

    /**
     * With no usable player, the current track is reloaded from the start and played; otherwise
     * playback toggles.
     */
    public void toggle() {
        if (audioPlayer == null || audioPlayer.getPlaybackState() == Player.STATE_IDLE) {
            if (current != null) {
                // 播放器不存在或处于空闲态时从头重新加载当前曲目。
                playMedia(current, null, index, true, 0L);
            }
            return;
        }
        if (audioPlayer.isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    /**
     * Resumes playback, undoing a pause fade still in progress; with no usable player, the track
     * is reloaded at the best known position.
     */
    public void play() {
        // A pause fade may still be running; clearing the flag stops its callback from pausing,
        // and hadFadeOut makes this call ramp the volume back.
        boolean hadFadeOut = fadeOutPending;
        fadeOutPending = false;
        if (audioPlayer == null || audioPlayer.getPlaybackState() == Player.STATE_IDLE) {
            if (current != null) {
                // 播放器不可用时重新加载当前曲目，并从记录的位置继续。
                playMedia(current, null, index, true, resumePosition());
            }
            return;
        }
        // Fades in when a pause fade was cancelled or the volume is near 0, unless a prepare-time
        // fade-in is already armed; for example volume 0.3 after a cancelled fade ramps back to
        // loudnessVolume.
        boolean needFadeIn = !fadeInPending && (hadFadeOut || audioPlayer.getVolume() <= 0.001f);
        if (needFadeIn) {
            if (StateStore.isFadeEnabled()) {
                startVolumeRamp(audioPlayer, loudnessVolume, StateStore.getFadeDurationMs(), null);
            } else {
                audioPlayer.setVolume(loudnessVolume);
            }
        }
        audioPlayer.play();
        if (videoPlayer != null) {
            videoPlayer.play();
        }
    }

    public void pause() {
        // 暂停须撤销自动重试等待态，否则在途重试会在暂停后重新拉起播放。
        clearAutoRetry();
        // A crossfade's outgoing player is stopped at once, so pausing silences both tracks.
        releaseFadingOutPlayer();
        boolean fading = false;
        if (audioPlayer != null) {
            // With fading on, the volume ramps to 0 first and the callback pauses only if the fade
            // was not cancelled and the same player is still current.
            if (StateStore.isFadeEnabled() && audioPlayer.isPlaying()) {
                fadeInPending = false;
                final ExoPlayer player = audioPlayer;
                fadeOutPending = true;
                fading = true;
                startVolumeRamp(player, 0f, StateStore.getFadeDurationMs(), new Runnable() {
                    @Override
                    public void run() {
                        if (fadeOutPending && audioPlayer == player) {
                            fadeOutPending = false;
                            try {
                                player.pause();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                });
            } else {
                audioPlayer.pause();
            }
            if (videoPlayer != null) {
                videoPlayer.pause();
            }
        } else {
            // With no player yet, the loading track will be prepared paused.
            pendingPlay = false;
        }
        if (!fading) {
            fadeOutPending = false;
        }
        // Each pause saves the position, so a restart resumes where it paused.
        persistState();
    }

    /**
     * Moves to the next track by mode. A one-item playlist restarts the current track. Shuffle
     * first replays forward history and then draws from the shuffle order. List loop wraps to the
     * next non-null entry.
     */
    public void next(boolean userInitiated) {
        if (current == null) {
            return;
        }
        if (playlist.size() <= 1) {
            seekTo(0L);
            play();
            return;
        }
        int nextIndex;
        if (mode == StateStore.MODE_SHUFFLE) {
            ensureShuffleState();
            // 乱序：按历史往下走；若历史已走到尽头，
            // 则抽取下一首新的随机曲目并记入历史。
            if (shuffleHistoryCursor + 1 < shuffleHistory.size()) {
                shuffleHistoryCursor++;
                nextIndex = shuffleHistory.get(shuffleHistoryCursor);
                // A history entry whose track was removed or nulled rebuilds shuffle state with
                // the current track at order position 0, so position 1 is the next pick.
                if (nextIndex < 0 || nextIndex >= playlist.size()
                        || playlist.get(nextIndex) == null) {
                    if (index < 0 || index >= playlist.size()) index = 0;
                    invalidateShuffleState();
                    ensureShuffleState();
                    if (shuffleOrder.size() <= 1) {
                        seekTo(0L);
                        play();
                        return;
                    }
                    shuffleOrderCursor = 1;
                    nextIndex = shuffleOrder.get(shuffleOrderCursor);
                    appendShuffleHistory(nextIndex);
                }
            } else {
                // When the order is used up, a new permutation is drawn that does not start with
                // the track just played, then the first entry is played.
                if (shuffleOrderCursor + 1 >= shuffleOrder.size()) {
                    rebuildShuffleOrder(-1, index);
                } else {
                    shuffleOrderCursor++;
                }
                if (shuffleOrder.size() <= 1) {
                    seekTo(0L);
                    play();
                    return;
                }
                nextIndex = shuffleOrder.get(shuffleOrderCursor);
                appendShuffleHistory(nextIndex);
            }
        } else {
            // In list and single mode, the next non-null entry wraps to the start; if there is
            // none, the current track restarts.
            nextIndex = findNextPlayableIndex(index);
            if (nextIndex < 0) { seekTo(0L); play(); return; }
        }
        playIndex(nextIndex);
    }

    /**
     * Steps back through shuffle history or to the previous non-null entry; more than five seconds
     * into a track it only restarts the track.
     */
    public void previous(boolean userInitiated) {
        if (current == null) {
            return;
        }
        // 当前歌曲播放超过 5 秒时，「上一首」转为回到该歌曲开头。
        if (audioPlayer != null && audioPlayer.getCurrentPosition() > 5000L) {
            seekTo(0L);
            return;
        }
        if (playlist.size() <= 1) {
            seekTo(0L);
            play();
            return;
        }
        int previousIndex;
        if (mode == StateStore.MODE_SHUFFLE) {
            ensureShuffleState();
            // At the oldest history entry there is nothing earlier, so the current track restarts
            // instead.
            if (shuffleHistoryCursor <= 0) {
                seekTo(0L);
                play();
                return;
            }
            shuffleHistoryCursor--;
            previousIndex = shuffleHistory.get(shuffleHistoryCursor);
            if (previousIndex < 0 || previousIndex >= playlist.size()
                    || playlist.get(previousIndex) == null) {
                // 历史项已不可播时，退回列表中的上一个可播项。
                previousIndex = findPreviousPlayableIndex(index);
                if (previousIndex < 0) { seekTo(0L); play(); return; }
            }
        } else {
            previousIndex = findPreviousPlayableIndex(index);
            if (previousIndex < 0) { seekTo(0L); play(); return; }
        }
        playIndex(previousIndex);
    }

    /**
     * Clears all shuffle state and marks it dirty, so persistState rewrites the queue snapshot or
     * clears it outside shuffle mode.
     */
    private void invalidateShuffleState() {
        shuffleOrder.clear();
        shuffleOrderCursor = -1;
        shuffleHistory.clear();
        shuffleHistoryCursor = -1;
        shufflePlaylistSize = -1;
        shuffleStoreDirty = true;
    }

    /**
     * Only a recorded size can be compared; -1 means there is no state to invalidate.
     */
    private void invalidateShuffleStateIfSizeChanged() {
        if (shufflePlaylistSize >= 0 && shufflePlaylistSize != playlist.size()) {
            invalidateShuffleState();
        }
    }

    /**
     * Keeps the shuffle state when its history cursor points at the current index. Otherwise it
     * restarts with the current track as the only history entry and at order position 0. For an
     * out-of-range or null current index, all lists stay empty.
     */
    private void ensureShuffleState() {
        if (shufflePlaylistSize >= 0 && shufflePlaylistSize != playlist.size()) {
            invalidateShuffleState();
        }
        if (shuffleHistoryCursor >= 0 && shuffleHistoryCursor < shuffleHistory.size()
                && shuffleHistory.get(shuffleHistoryCursor) == index) {
            return;
        }
        shuffleOrder.clear();
        shuffleOrderCursor = -1;
        shuffleHistory.clear();
        shuffleHistoryCursor = -1;
        shufflePlaylistSize = playlist.size();
        if (index >= 0 && index < playlist.size() && playlist.get(index) != null) {
            shuffleHistory.add(index);
            shuffleHistoryCursor = 0;
            rebuildShuffleOrder(index, -1);
        }
    }

    /**
     * Builds a new random order over the non-null playlist indices with a Fisher-Yates shuffle.
     * headIndex, when valid, is swapped to the front. Otherwise avoidIndex is moved away from
     * position 0 when it landed there, for example [3,1,4,0] with avoidIndex 3 swaps position 0
     * with a random position 1 to 3.
     */
    private void rebuildShuffleOrder(int headIndex, int avoidIndex) {
        shuffleOrder.clear();
        shuffleOrderCursor = -1;
        int size = playlist.size();
        // An empty or all-null playlist leaves an empty order with cursor -1, which callers treat
        // as nothing to shuffle.
        if (size == 0) return;
        List<Integer> order = new ArrayList<>(size);
        for (int i = 0; i < size; i++) if (playlist.get(i) != null) order.add(i);
        size = order.size();
        if (size == 0) return;
        for (int i = size - 1; i > 0; i--) Collections.swap(order, i, random.nextInt(i + 1));
        if (headIndex >= 0 && headIndex < playlist.size() && playlist.get(headIndex) != null) {
            int pos = order.indexOf(headIndex);
            if (pos > 0) Collections.swap(order, 0, pos);
        } else if (size > 1 && avoidIndex >= 0 && avoidIndex < playlist.size()
                && order.get(0) == avoidIndex) {
            Collections.swap(order, 0, 1 + random.nextInt(size - 1));
        }
        shuffleOrder.addAll(order);
        shuffleOrderCursor = 0;
        shufflePlaylistSize = playlist.size();
        shuffleStoreDirty = true;
    }

    /** 将一首新曲目追加至随机历史记录，若超出上限则去除最早的记录。 */
    private void appendShuffleHistory(int i) {
        // Invalid or null targets are not recorded, so history only holds playable indices.
        if (i < 0 || i >= playlist.size() || playlist.get(i) == null) return;
        shuffleHistory.add(i);
        shuffleHistoryCursor = shuffleHistory.size() - 1;
        // After dropping the oldest entry, the cursor is set again to the last entry, which is
        // still the track just added.
        if (shuffleHistory.size() > MAX_SHUFFLE_HISTORY) {
            shuffleHistory.remove(0);
            shuffleHistoryCursor = shuffleHistory.size() - 1;
        }
        shuffleStoreDirty = true;
    }

    /**
     * index is set before playMedia, because playMedia without a queue replaces the item at the
     * current index.
     */
    private void playIndex(int newIndex) {
        if (newIndex < 0 || newIndex >= playlist.size()) return;
        BiliMedia selected = playlist.get(newIndex);
        if (selected == null) return;
        index = newIndex;
        playMedia(selected, null, newIndex, true, 0L);
        // Moving between tracks changes the shuffle position, so the snapshot is saved with the
        // state.
        if (mode == StateStore.MODE_SHUFFLE) shuffleStoreDirty = true;
        persistState();
    }

    /**
     * Returns the next non-null index after from, wrapping around, or -1; from itself is never
     * returned. For size 5, from 3 checks 4, 0, 1 and 2; an out-of-range from starts at index 0.
     */
    private int findNextPlayableIndex(int from) {
        int size = playlist.size();
        if (size <= 0) return -1;
        int start = from >= 0 && from < size ? from : -1;
        for (int step = 1; step <= size; step++) {
            int candidate = (start + step) % size;
            if (candidate != from && playlist.get(candidate) != null) return candidate;
        }
        return -1;
    }

    /**
     * Mirror of findNextPlayableIndex going backwards; for size 5, from 0 checks 4, 3, 2 and 1,
     * and an out-of-range from starts at the last index.
     */
    private int findPreviousPlayableIndex(int from) {
        int size = playlist.size();
        if (size <= 0) return -1;
        int start = from >= 0 && from < size ? from : size;
        for (int step = 1; step <= size; step++) {
            int candidate = (start - step) % size;
            if (candidate < 0) candidate += size;
            if (candidate != from && playlist.get(candidate) != null) return candidate;
        }
        return -1;
    }

    /** target 不可播则就近向后挑第一个可播项（列表无可播项返回 -1）。 */
    private int adjustToPlayableIndex(int target) {
        int size = playlist.size();
        if (size <= 0) return -1;
        if (target >= 0 && target < size && playlist.get(target) != null) return target;
        int next = findNextPlayableIndex(target);
        if (next >= 0) return next;
        for (int i = 0; i < size; i++) if (playlist.get(i) != null) return i;
        return -1;
    }

    /** 移除 playlist 中的 null 占位项，并按同样规则重映射 positions/history 中的索引。
     *  仅由 {@link #restoreLast()} 启动恢复时调用；返回 curIndex 在新列表中的索引。 */
    private int compactNullEntries(int curIndex, List<Integer> positions, List<Integer> history) {
        int size = playlist.size();
        boolean hasNull = false;
        for (int i = 0; i < size; i++) if (playlist.get(i) == null) { hasNull = true; break; }
        if (!hasNull) return curIndex;
        // Maps each old index to its new one, or to -1 for a removed null; for [A, null, B] the
        // map is [0, -1, 1].
        int[] map = new int[size];
        List<BiliMedia> kept = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            BiliMedia m = playlist.get(i);
            if (m == null) { map[i] = -1; } else { map[i] = kept.size(); kept.add(m); }
        }
        playlist = kept;
        shiftIndices(positions, map);
        shiftIndices(history, map);
        // curIndex already points at a non-null entry from adjustToPlayableIndex, so its mapping
        // is never -1.
        return map[curIndex];
    }

    /**
     * Walks backwards so removing an entry does not shift the entries still to be visited; entries
     * that pointed at removed or invalid slots are dropped.
     */
    private static void shiftIndices(List<Integer> list, int[] map) {
        if (list == null || list.isEmpty()) return;
        for (int i = list.size() - 1; i >= 0; i--) {
            Integer v = list.get(i);
            if (v == null || v < 0 || v >= map.length || map[v] < 0) list.remove(i);
            else list.set(i, map[v]);
        }
    }

    private int indexOfMediaKey(String key) {
        for (int i = 0; i < playlist.size(); i++) {
            if (key.equals(mediaKey(playlist.get(i)))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Negative positions are clamped to 0; the position is saved at once, so a seek survives a
     * restart even before the next periodic save.
     */
    public void seekTo(long positionMs) {
        long safe = positionMs < 0L ? 0L : positionMs;
        if (audioPlayer != null) {
            audioPlayer.seekTo(safe);
        }
        if (videoPlayer != null) {
            videoPlayer.seekTo(safe);
        }
        StateStore.savePosition(safe);
        updateSessionState();
        refreshDesktopLyrics();
    }

    /**
     * Steps through the three modes in order and wraps, for example 2 back to 0; any shuffle state
     * is discarded.
     */
    public int cycleMode() {
        mode = (mode + 1) % 3;
        invalidateShuffleState();
        persistState();
        if (listener != null) {
            listener.onModeChanged(mode);
        }
        return mode;
    }

    /**
     * Values outside the list-loop to shuffle range are ignored; the same mode keeps the shuffle
     * state but still saves and notifies.
     */
    public void setMode(int newMode) {
        if (newMode < StateStore.MODE_LIST_LOOP || newMode > StateStore.MODE_SHUFFLE) return;
        if (newMode != mode) {
            invalidateShuffleState();
            mode = newMode;
        }
        persistState();
        if (listener != null) listener.onModeChanged(mode);
    }

    public int getMode() {
        return mode;
    }

    public boolean isPlaying() {
        return audioPlayer != null && audioPlayer.isPlaying();
    }

    /**
     * A prepared player reports its playWhenReady; before one exists, the requested pendingPlay
     * counts instead.
     */
    private boolean isPlaybackActive() {
        if (audioPlayer != null) {
            return audioPlayer.getPlayWhenReady();
        }
        return current != null && pendingPlay;
    }

    public BiliMedia getCurrent() {
        return current;
    }

    public boolean isLocalCurrent() {
        return current != null && current.isLocal();
    }

    /**
     * 返回当前播放音轨的直链（下载用）。
     * 仅在线视频返回真实直链；本地音乐或尚未取得流地址时返回空串。
     */
    public String getCurrentAudioUrl() {
        if (current == null || current.isLocal()) {
            return "";
        }
        // Empty before the play URL has been fetched, since audioUrl then has no streams and
        // durlUrl is "".
        String url = audioUrl();
        return url == null ? "" : url;
    }

    /**
     * 当前正在使用的音轨编码标识（如 mp4a.40.2 / ec-3 / fLaC），供播放页展示。
     * 本地音乐、没有 DASH 音频流或无 codecs 字段时返回空串。
     */
    public String getCurrentAudioCodecs() {
        if (current == null || current.isLocal() || audioStreams.isEmpty()) {
            return "";
        }
        // The index is clamped, so a stale qualityIndex never reads past the list.
        int idx = Math.min(Math.max(0, qualityIndex), audioStreams.size() - 1);
        return audioStreams.get(idx).codecs == null ? "" : audioStreams.get(idx).codecs;
    }

    public long getCurrentFolderId() {
        return currentFolderId;
    }

    public String getCurrentFolderTitle() {
        return currentFolderTitle;
    }

    public void setCurrentFolder(long folderId, String folderTitle) {
        currentFolderId = folderId;
        currentFolderTitle = folderTitle == null ? "" : folderTitle;
        persistState();
    }

    public int getIndex() {
        return index;
    }

    public List<BiliMedia> getPlaylistSnapshot() {
        return new ArrayList<>(playlist);
    }

    /**
     * Builds the queue the UI shows for the current mode. Single mode shows only the current
     * track. Shuffle shows the shuffle order, saving first when that order changed. List mode
     * shows the playlist. currentPosition is the current track's position in that view, and -1
     * when nothing is playing.
     */
    public QueueSnapshot getQueueSnapshot() {
        List<BiliMedia> items = new ArrayList<>();
        if (current == null || playlist.isEmpty()) {
            return new QueueSnapshot(items, -1, mode);
        }
        int cursor;
        if (mode == StateStore.MODE_SINGLE) {
            items.add(current);
            cursor = 0;
        } else if (mode == StateStore.MODE_SHUFFLE) {
            ensureShuffleState();
            if (shuffleStoreDirty) persistState();
            for (int i = 0; i < shuffleOrder.size(); i++) {
                int orderedIndex = shuffleOrder.get(i);
                if (orderedIndex >= 0 && orderedIndex < playlist.size()) {
                    items.add(playlist.get(orderedIndex));
                }
            }
            // Uses the order cursor when it points at the current track; otherwise looks the track
            // up, which gives -1 if it is not in the order.
            cursor = shuffleOrderCursor >= 0 && shuffleOrderCursor < shuffleOrder.size()
                    && shuffleOrder.get(shuffleOrderCursor) == index
                    ? shuffleOrderCursor : shuffleOrder.indexOf(index);
        } else {
            items.addAll(playlist);
            cursor = index;
        }
        return new QueueSnapshot(items, cursor, mode);
    }

    /**
     * cursor is read in the view from getQueueSnapshot; in shuffle mode, choosing a track cuts off
     * any forward history and appends the choice, so next continues from the chosen track's place
     * in the order.
     */
    public void playQueuePosition(int cursor) {
        QueueSnapshot snapshot = getQueueSnapshot();
        if (snapshot.items == null || cursor < 0 || cursor >= snapshot.items.size()) {
            return;
        }
        if (snapshot.mode == StateStore.MODE_SINGLE) {
            // In single mode the view only has the current track, so any valid position restarts
            // it.
            playIndex(index);
            return;
        }
        if (snapshot.mode == StateStore.MODE_SHUFFLE) {
            ensureShuffleState();
            if (cursor >= shuffleOrder.size()) return;
            int nextIndex = shuffleOrder.get(cursor);
            // Choosing the track already playing just moves the order cursor and restarts it, with
            // no new history entry.
            if (nextIndex == index) {
                shuffleOrderCursor = cursor;
                playIndex(nextIndex);
                return;
            }
            if (shuffleHistoryCursor >= 0 && shuffleHistoryCursor < shuffleHistory.size() - 1) {
                // For history [2,5,7] with the cursor on 5, picking 9 gives [2,5,9].
                shuffleHistory.subList(shuffleHistoryCursor + 1, shuffleHistory.size()).clear();
            }
            shuffleHistory.add(nextIndex);
            if (shuffleHistory.size() > MAX_SHUFFLE_HISTORY) shuffleHistory.remove(0);
            shuffleHistoryCursor = shuffleHistory.size() - 1;
            shuffleOrderCursor = cursor;
            shuffleStoreDirty = true;
            playIndex(nextIndex);
            return;
        }
        if (cursor < playlist.size()) {
            playIndex(cursor);
        }
    }

    /**
     * Immutable view built by getQueueSnapshot; items may contain null entries in list mode.
     */
    public static class QueueSnapshot {
        public final List<BiliMedia> items;
        public final int currentPosition;
        public final int mode;

        public QueueSnapshot(List<BiliMedia> items, int currentPosition, int mode) {
            this.items = items;
            this.currentPosition = currentPosition;
            this.mode = mode;
        }
    }

    public long getPosition() {
        return audioPlayer == null ? 0L : audioPlayer.getCurrentPosition();
    }

    /**
     * The player's duration is used when known; otherwise the item's duration, stored in seconds,
     * is converted to ms.
     */
    public long getDuration() {
        if (audioPlayer != null && audioPlayer.getDuration() > 0) {
            return audioPlayer.getDuration();
        }
        return current == null ? 0L : current.duration * 1000L;
    }

    public boolean isLoading() {
        return loading;
    }

    public int getQualityIndex() {
        return qualityIndex;
    }

    public int getQualityCount() {
        return audioStreams.size();
    }

    /**
     * Local tracks and tracks with only a progressive URL get fixed labels; DASH tracks get a
     * label from the stream id and bandwidth.
     */
    public String getQualityLabel() {
        if (isLocalCurrent()) {
            return "本地";
        }
        if (audioStreams.isEmpty()) {
            return durlUrl.isEmpty() ? "默认" : "标准";
        }
        int idx = Math.min(qualityIndex, audioStreams.size() - 1);
        BiliStream s = audioStreams.get(idx);
        return Utils.qualityLabel(s.id, s.bandwidth);
    }

    public String[] getQualityLabels() {
        if (isLocalCurrent()) {
            return new String[]{"本地"};
        }
        if (audioStreams.isEmpty()) {
            return new String[]{durlUrl.isEmpty() ? "默认" : "标准"};
        }
        String[] labels = new String[audioStreams.size()];
        for (int i = 0; i < audioStreams.size(); i++) {
            BiliStream s = audioStreams.get(i);
            labels[i] = Utils.qualityLabel(s.id, s.bandwidth);
        }
        return labels;
    }

    /**
     * Wraps from the highest quality back to the lowest, then reloads the stream.
     */
    public int nextQuality() {
        if (audioStreams.isEmpty()) {
            return qualityIndex;
        }
        qualityIndex = (qualityIndex + 1) % audioStreams.size();
        reloadAudio();
        return qualityIndex;
    }

    public void setQualityIndex(int index) {
        if (audioStreams.isEmpty() || index < 0 || index >= audioStreams.size() || index == qualityIndex) {
            return;
        }
        qualityIndex = index;
        reloadAudio();
    }

    /**
     * Rebuilds the audio player on the newly chosen stream, keeping the play state and position.
     */
    private void reloadAudio() {
        if (audioPlayer == null || current == null) {
            return;
        }
        boolean shouldPlay = audioPlayer.getPlayWhenReady();
        long pos = audioPlayer.getCurrentPosition();
        pendingPlay = shouldPlay;
        pendingSeek = pos;
        prepareAudio();
    }

    /**
     * Fallback values stand in until the AudioManager exists in onCreate.
     */
    public int getVolume() {
        if (audioManager == null) {
            return 8;
        }
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public int getMaxVolume() {
        if (audioManager == null) {
            return 15;
        }
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Sets the system music volume without UI flags and saves it for a startup restore.
     */
    public void setVolume(int volume) {
        if (audioManager == null) {
            return;
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        StateStore.saveVolume(volume);
    }

    /** 设置系统音量，启动恢复时的系统音量恢复使用。 */
    public void setSystemVolume(int volume) {
        if (audioManager == null) {
            return;
        }
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Clamps into the device range, for example 20 with a maximum of 15 sets 15.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(0, Math.min(max, volume)), 0);
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    /**
     * A new surface goes to an existing video player, or starts one when video is on but could not
     * start without a surface.
     */
    public void attachSurface(Surface surface) {
        videoSurface = surface;
        if (videoPlayer != null) {
            videoPlayer.setVideoSurface(surface);
        } else if (videoEnabled) {
            startVideoIfPossible();
        }
    }

    /**
     * Only the surface in use is detached, so a late detach of an old surface does not blank a new
     * one.
     */
    public void detachSurface(Surface surface) {
        if (videoSurface == surface && videoPlayer != null) {
            videoPlayer.setVideoSurface(null);
        }
    }

    /**
     * Local tracks have no video, so the request is turned into "off" and the listener is always
     * told so.
     */
    public void setVideoEnabled(boolean enabled) {
        if (isLocalCurrent()) {
            if (videoEnabled) {
                videoEnabled = false;
                stopVideoPlayer();
                persistState();
            }
            if (listener != null) {
                listener.onVideoChanged(false);
            }
            return;
        }
        if (videoEnabled == enabled) {
            return;
        }
        videoEnabled = enabled;
        if (videoEnabled) {
            startVideoIfPossible();
        } else {
            stopVideoPlayer();
        }
        persistState();
        if (listener != null) {
            listener.onVideoChanged(videoEnabled);
        }
    }

    public void toggleVideo() {
        setVideoEnabled(!videoEnabled);
    }

    /**
     * Fetches full video info when the page list gave no cid, merges it into current, republishes
     * the track and requests the play URL; fetchPlayUrl treats a still-missing cid as a dead
     * video.
     */
    private void fetchViewThenPlay() {
        if (current == null) {
            return;
        }
        // 捕获请求序号：若期间被用户切走，陈旧回调立即作废。
        final int seq = loadSeq;
        BiliApi.view(current.bvid, new BiliApi.DataCallback() {
            @Override
            public void onData(JSONObject data) {
                if (seq != loadSeq) return;
                current.mergeView(data);
                if (listener != null) {
                    listener.onTrackChanged(current, index);
                }
                updateMetadata();
                fetchPlayUrl();
            }

            @Override
            public void onError(String message) {
                onError(message, BiliApi.KIND_LOCAL, -1);
            }

            @Override
            public void onError(String message, int errKind, int errCode) {
                if (seq != loadSeq) return;
                if (BiliApi.isVideoDead(errKind, errCode, message)) {
                    handleDeadVideo(message);
                } else {
                    scheduleAutoRetry();
                }
            }
        });
    }

    /**
     * Gets streams for current. A prefetched file is used once instead of a network request; if it
     * cannot be opened, the normal play-URL request runs.
     */
    private void fetchPlayUrl() {
        if (current == null || current.bvid == null || current.bvid.isEmpty() || current.cid <= 0L) {
            // 缺少 bvid 或 cid 时无法取流，按失效处理。
            handleDeadVideo("无法获取视频分P信息，可能已失效");
            return;
        }
        // The path is consumed before use, so a later retry of this track goes through the
        // network.
        String prefetchedFile = pendingPrefetchedPath;
        if (prefetchedFile != null) {
            pendingPrefetchedPath = null;
            if (playPrefetchedFile(prefetchedFile)) return;
            playingFromPrefetch = false;
            prefetchedStreamId = 0L;
        }
        // 捕获请求序号：若期间被用户切走，陈旧回调立即作废，避免用旧歌地址替换当前播放器。
        final int seq = loadSeq;
        BiliApi.playUrl(current.bvid, current.cid, new BiliApi.DataCallback() {
            @Override
            public void onData(JSONObject data) {
                if (seq != loadSeq) return;
                applyStreams(parseStreamData(data));
            }

            @Override
            public void onError(String message) {
                onError(message, BiliApi.KIND_LOCAL, -1);
            }

            @Override
            public void onError(String message, int errKind, int errCode) {
                if (seq != loadSeq) return;
                if (BiliApi.isVideoDead(errKind, errCode, message)) {
                    handleDeadVideo(message);
                } else {
                    scheduleAutoRetry();
                }
            }
        });
    }

    /**
     * Opens a downloaded prefetch file as the audio player's source and takes over the stream
     * lists parsed during the prefetch. Returns false when the file is missing, empty or cannot be
     * opened, and the caller then fetches the play URL.
     */
    private boolean playPrefetchedFile(String filePath) {
        File file = filePath == null ? null : new File(filePath);
        if (file == null || !file.isFile() || file.length() <= 0L) {
            playingFromPrefetch = false;
            return false;
        }
        // After a crossfade hand-off, audioPlayer is already null here, so the outgoing player
        // keeps playing.
        if (audioPlayer != null) {
            audioPlayer.removeListener(mainListener);
            audioPlayer.release();
            audioPlayer = null;
        }
        try {
            audioPlayer = newAudioPlayer();
            ProgressiveMediaSource source = new ProgressiveMediaSource.Factory(new DefaultDataSource.Factory(this))
                    .createMediaSource(MediaItem.fromUri(Uri.fromFile(file)));
            audioPlayer.setMediaSource(source);
        } catch (Exception e) {
            playingFromPrefetch = false;
            return false;
        }
        // Loudness is set before applyFadeInOnPrepare, so the volume target of the fade-in is the
        // matched volume.
        applyStoredLoudness(current);
        if (pendingSeek > 0L) seekOnReady = pendingSeek;
        pendingSeek = 0L;
        applyFadeInOnPrepare();
        audioPlayer.setPlayWhenReady(pendingPlay);
        audioPlayer.prepare();
        // No network request follows here, so loading ends and any retry is cancelled. The streams
        // parsed with the prefetch serve quality, video and download; the prefetch took the last
        // audio stream, the highest.
        loading = false;
        clearAutoRetry();
        audioStreams = prefetchedStreams.audio;
        videoStreams = prefetchedStreams.video;
        durlUrl = prefetchedStreams.durl;
        qualityIndex = audioStreams.isEmpty() ? 0 : audioStreams.size() - 1;
        updateSessionState();
        notifyQuality();
        if (videoEnabled) startVideoIfPossible();
        return true;
    }

    /**
     * Installs freshly fetched streams and prepares the highest quality. With no audio stream and
     * no progressive URL the video counts as dead, and success ends any retry.
     */
    private void applyStreams(StreamSet streams) {
        if (streams == null) {
            return;
        }
        audioStreams = streams.audio;
        videoStreams = streams.video;
        durlUrl = streams.durl;
        if (audioStreams.isEmpty() && durlUrl.isEmpty()) {
            handleDeadVideo("没有可用的音频流，可能已失效");
            return;
        }
        clearAutoRetry();
        qualityIndex = audioStreams.isEmpty() ? 0 : audioStreams.size() - 1;
        prepareAudio();
        if (videoEnabled) {
            startVideoIfPossible();
        }
    }

    /**
     * Result of one play-URL response; audio is sorted by bandwidth, and durl is "" without a
     * progressive URL.
     */
    private static class StreamSet {
        final List<BiliStream> audio = new ArrayList<>();
        final List<BiliStream> video = new ArrayList<>();
        String durl = "";
    }

    // 纯解析，不依赖实例状态，供预取复用。
    private static StreamSet parseStreamData(JSONObject data) {
        StreamSet set = new StreamSet();
        if (data == null) return set;
        JSONObject dash = data.optJSONObject("dash");
        if (dash != null) {
            JSONArray audio = dash.optJSONArray("audio");
            if (audio != null) {
                for (int i = 0; i < audio.length(); i++) {
                    JSONObject item = audio.optJSONObject(i);
                    if (item == null) {
                        continue;
                    }
                    set.audio.add(new BiliStream(item.optLong("id"), item.optLong("bandwidth"),
                            item.optString("baseUrl", ""), item.optString("backupUrl", ""),
                            item.optString("codecs", "")));
                }
            }
            // Ascending bandwidth puts the highest quality last, which applyStreams and the
            // prefetch both pick.
            Collections.sort(set.audio, new Comparator<BiliStream>() {
                @Override
                public int compare(BiliStream a, BiliStream b) {
                    return Long.compare(a.bandwidth, b.bandwidth);
                }
            });
            JSONArray video = dash.optJSONArray("video");
            if (video != null) {
                for (int i = 0; i < video.length(); i++) {
                    JSONObject item = video.optJSONObject(i);
                    if (item == null) {
                        continue;
                    }
                    set.video.add(new BiliStream(item.optLong("id"), item.optLong("bandwidth"),
                            item.optString("baseUrl", ""), item.optString("backupUrl", ""),
                            item.optString("codecs", "")));
                }
            }
        }
        // Only the first progressive entry is used.
        JSONArray durl = data.optJSONArray("durl");
        if (durl != null && durl.length() > 0) {
            JSONObject item = durl.optJSONObject(0);
            if (item != null) {
                set.durl = item.optString("url", "");
            }
        }
        return set;
    }

    private String audioUrl() {
        return audioUrlOf(audioStreams, qualityIndex, durlUrl);
    }

    /**
     * Returns the URL of the stream at preferred, clamped into range, or durl when there are no
     * streams; for preferred 7 and three streams, index 2 is used.
     */
    private static String audioUrlOf(List<BiliStream> streams, int preferred, String durl) {
        if (streams == null || streams.isEmpty()) return durl == null ? "" : durl;
        int index = Math.min(Math.max(preferred, 0), streams.size() - 1);
        return streams.get(index).url();
    }

    /**
     * Every audio player handles audio focus and reports to mainListener; handOffForCrossfade
     * turns both off for the outgoing player.
     */
    private ExoPlayer newAudioPlayer() {
        ExoPlayer player = new ExoPlayer.Builder(this).build();
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build();
        player.setAudioAttributes(attributes, true);
        player.addListener(mainListener);
        return player;
    }

    /**
     * Built again on each call, so the cookie header reflects the current login; the referer and
     * user agent go with every stream request.
     */
    private DefaultHttpDataSource.Factory dataSourceFactory() {
        DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory()
                .setUserAgent(BiliApi.UA)
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(20000);
        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", "https://www.bilibili.com/");
        String cookie = BiliApi.cookieHeader();
        if (cookie != null && !cookie.isEmpty()) {
            headers.put("Cookie", cookie);
        }
        factory.setDefaultRequestProperties(headers);
        return factory;
    }

    private ProgressiveMediaSource mediaSource(String url) {
        return new ProgressiveMediaSource.Factory(dataSourceFactory())
                .createMediaSource(MediaItem.fromUri(url));
    }

    /**
     * Reads through the shared audio cache under the given key when one is set and the cache is
     * configured; FLAG_IGNORE_CACHE_ON_ERROR makes cache errors fall back to the network.
     */
    private ProgressiveMediaSource audioMediaSource(String uri, String cacheKey) {
        Cache cache = cacheKey == null || cacheKey.isEmpty() ? null : AudioCacheManager.ensureConfigured(this);
        if (cache == null) return mediaSource(uri);
        CacheDataSource.Factory dataSourceFactory = new CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(dataSourceFactory())
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
        MediaItem mediaItem = new MediaItem.Builder().setUri(uri).setCustomCacheKey(cacheKey).build();
        return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
    }

    /**
     * Builds a new audio player on the selected stream, releasing any current one first. It
     * applies loudness, the pending seek and the fade-in arming, then starts preparing; an empty
     * URL fails playback.
     */
    private void prepareAudio() {
        if (current == null) {
            return;
        }
        if (audioPlayer != null) {
            audioPlayer.removeListener(mainListener);
            audioPlayer.release();
            audioPlayer = null;
        }
        String uri = audioUrl();
        if (uri == null || uri.isEmpty()) {
            fail("音频地址为空");
            return;
        }
        audioPlayer = newAudioPlayer();
        audioPlayer.setMediaSource(audioMediaSource(uri, currentStreamCacheKey()));
        applyStoredLoudness(current);
        if (pendingSeek > 0L) seekOnReady = pendingSeek;
        pendingSeek = 0L;
        applyFadeInOnPrepare();
        audioPlayer.setPlayWhenReady(pendingPlay);
        audioPlayer.prepare();
        loading = false;
        updateSessionState();
        notifyQuality();
    }

    /**
     * Playback that is going to start with fading on begins at volume 0 and waits for
     * onIsPlayingChanged to ramp; otherwise the volume is set straight to loudnessVolume.
     */
    private void applyFadeInOnPrepare() {
        fadeInPending = false;
        if (audioPlayer == null) return;
        boolean fade = shouldFadeIn();
        if (!fade) {
            audioPlayer.setVolume(loudnessVolume);
            return;
        }
        audioPlayer.setVolume(0f);
        fadeInPending = true;
    }

    /**
     * Sets loudnessVolume for the new track from a stored measurement. Unknown tracks play at full
     * volume while a measurement starts. The first known value becomes the baseline and plays at
     * full volume, and later tracks get the gain between their loudness and the baseline.
     */
    private void applyStoredLoudness(BiliMedia media) {
        loudnessVolume = VOLUME_FULL;
        loudnessResolved = false;
        if (media == null || !StateStore.isLoudnessEnabled()) return;
        String key = loudnessKeyOf(media);
        if (key.isEmpty()) return;
        float lufs = LoudnessStore.getLufs(key);
        if (Float.isNaN(lufs)) {
            pendingLoudnessApply = true;
            // Local files are measured directly; online tracks are measured only when no baseline
            // exists yet, via a download of the stream.
            if (media.isLocal()) {
                measureLocalLoudness(media, key);
            } else {
                ensureBaselineMeasured(key, media);
            }
            return;
        }
        loudnessResolved = true;
        // 1000 表示该音频无法测量响度，保持原音量。
        if (lufs == LoudnessStore.LUFS_UNKNOWN) return;
        if (Float.isNaN(loudnessBaselineLufs)) {
            loudnessBaselineLufs = lufs;
            loudnessVolume = VOLUME_FULL;
            return;
        }
        double gain = LoudnessMeter.gainDbFor(lufs, loudnessBaselineLufs);
        loudnessVolume = LoudnessMeter.gainToVolume(gain);
    }

    /**
     * 本地音乐响度测量：文件已在本地，无需下载，直接交给预取文件的测量流程。
     */
    private void measureLocalLoudness(final BiliMedia media, final String key) {
        if (media == null || !media.isLocal() || media.filePath == null || media.filePath.isEmpty()) return;
        // The current prefetch token is passed, so switching tracks before the measurement
        // finishes drops its result.
        measurePrefetchedLoudness(media, media.filePath, key, prefetchToken);
    }

    /**
     * Measures the current online track to set the first baseline. It uses the prefetched file
     * when playing from one; otherwise it downloads the stream into the prefetch store, then
     * analyses it and stores the result. At most one run per track, and it stops when the track
     * changes or the service is destroyed.
     */
    private void ensureBaselineMeasured(String key, BiliMedia media) {
        if (key.isEmpty() || !Float.isNaN(loudnessBaselineLufs) || baselineMeasureRequested
                || !StateStore.isLoudnessEnabled() || media == null
                || destroyed) return;
        Context appContext = getApplicationContext();
        // A local file is preferred over a network download; with neither, nothing is measured.
        String filePath = playingFromPrefetch ? prefetchFilePathOfCurrent() : null;
        String uri = filePath == null ? audioUrl() : null;
        if (filePath == null && (uri == null || uri.isEmpty())) return;
        // The stream id in the key must match what will be played, so the prefetch store and
        // loudness keys line up with later lookups.
        long streamId = prefetchedStreamId;
        if (streamId <= 0L && !audioStreams.isEmpty()) {
            streamId = audioStreams.get(Math.min(Math.max(qualityIndex, 0), audioStreams.size() - 1)).id;
        }
        String prefetchKey = AudioPrefetchStore.keyOf(media, streamId);
        if (prefetchKey.isEmpty()) return;
        // Marked before the task runs, so later calls for the same track do not queue a second
        // download.
        baselineMeasureRequested = true;
        final int seq = loadSeq;
        loudnessExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (destroyed || seq != loadSeq) return;
                String path = filePath;
                File cacheDir = appContext.getCacheDir();
                try {
                    if (path == null) {
                        if (prefetchKey.isEmpty()) return;
                        File file = AudioPrefetchStore.tempFor(cacheDir, prefetchKey);
                        if (file == null) return;
                        File parent = file.getParentFile();
                        if (parent != null && !parent.exists() && !parent.mkdirs()) return;
                        long written = 0L;
                        DefaultHttpDataSource dataSource = null;
                        try {
                            dataSource = dataSourceFactory().createDataSource();
                            dataSource.open(new DataSpec(Uri.parse(uri)));
                            byte[] buffer = new byte[64 * 1024];
                            try (FileOutputStream output = new FileOutputStream(file)) {
                                // The download stops as soon as the service is destroyed or
                                // another track is requested; the partial file is discarded below.
                                while (!destroyed
                                        && seq == loadSeq) {
                                    int read = dataSource.read(buffer, 0, buffer.length);
                                    if (read == -1) break;
                                    output.write(buffer, 0, read);
                                    written += read;
                                }
                            }
                        } catch (Exception e) {
                            AudioPrefetchStore.discard(cacheDir, prefetchKey);
                            return;
                        } finally {
                            if (dataSource != null) {
                                try { dataSource.close(); } catch (Exception ignored) { }
                            }
                        }
                        if (destroyed
                                || seq != loadSeq) {
                            AudioPrefetchStore.discard(cacheDir, prefetchKey);
                            return;
                        }
                        // An empty download or a failed commit leaves no file in the store.
                        if (written <= 0L || !AudioPrefetchStore.commit(cacheDir, prefetchKey)) {
                            AudioPrefetchStore.discard(cacheDir, prefetchKey);
                            return;
                        }
                        // Trimming runs after each commit to keep the prefetch store within its
                        // limits.
                        AudioPrefetchStore.trim(cacheDir);
                        file = AudioPrefetchStore.fileFor(cacheDir, prefetchKey);
                        if (file == null) return;
                        path = file.getAbsolutePath();
                    }
                    if (destroyed || seq != loadSeq) return;
                    double lufs = LoudnessAnalyzer.integratedLufs(appContext, path);
                    if (Double.isNaN(lufs) || destroyed
                            || seq != loadSeq) return;
                    final float measured = (float) lufs;
                    LoudnessStore.setLufs(key, measured);
                    // The measured value is stored on this thread, while applying it to playback
                    // is posted to the main looper.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (destroyed
                                    || seq != loadSeq) return;
                            onLoudnessMeasured(measured);
                        }
                    });
                    prefetchSongName(media);
                } catch (Exception ignored) {
                }
            }
        });
    }

    private String prefetchFilePathOfCurrent() {
        if (current == null) return null;
        String key = AudioPrefetchStore.keyOf(current, prefetchedStreamId);
        if (!AudioPrefetchStore.isReady(getCacheDir(), key)) return null;
        File file = AudioPrefetchStore.fileFor(getCacheDir(), key);
        return file == null ? null : file.getAbsolutePath();
    }

    /**
     * Local keys use path and page; online keys add the stream id, so each quality has its own
     * entry, and without streams the prefetched stream id is used when playing from a prefetch.
     */
    private String loudnessKeyOf(BiliMedia media) {
        if (media == null) return "";
        if (media.isLocal()) {
            return LoudnessStore.keyOf(media.filePath, media.page, "");
        }
        long streamId = audioStreams.isEmpty()
                ? (playingFromPrefetch ? prefetchedStreamId : 0L)
                : audioStreams.get(Math.min(Math.max(qualityIndex, 0), audioStreams.size() - 1)).id;
        return LoudnessStore.keyOf(media.bvid, media.page, loudnessStreamPart(streamId));
    }

    /**
     * A stream id of 0 or less gives "", so the key then has no stream part.
     */
    private static String loudnessStreamPart(long streamId) {
        return streamId > 0L ? String.valueOf(streamId) : "";
    }

    /**
     * Measures a file already on disk in the background, unless the key already has a value. A
     * failed analysis is stored as unknown, so the file is not analysed again.
     */
    private void measurePrefetchedLoudness(BiliMedia media, String filePath, String key, int token) {
        if (filePath == null || filePath.isEmpty() || key.isEmpty() || media == null
                || !StateStore.isLoudnessEnabled() || destroyed
                || token != prefetchToken || LoudnessStore.hasMeasured(key)) return;
        Context appContext = getApplicationContext();
        loudnessExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (destroyed || token != prefetchToken
                        || LoudnessStore.hasMeasured(key)) return;
                double lufs = LoudnessAnalyzer.integratedLufs(appContext, filePath);
                if (destroyed || token != prefetchToken) return;
                if (Double.isNaN(lufs)) {
                    // 记为 1000，标记该音频无法测量。
                    LoudnessStore.setLufs(key, LoudnessStore.LUFS_UNKNOWN);
                } else {
                    final float measured = (float) lufs;
                    LoudnessStore.setLufs(key, measured);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (destroyed || token != prefetchToken) return;
                            onLoudnessMeasured(measured);
                        }
                    });
                }
            }
        });
    }

    /**
     * Handles a new measurement on the main looper. The first value sets the baseline; the current
     * volume is then recalculated from its own stored value. Changes under 0.01 are ignored. A
     * pending fade keeps the new loudnessVolume for its own target, since the ramp only runs when
     * no fade is pending.
     */
    private void onLoudnessMeasured(float lufs) {
        boolean wasNaN = Float.isNaN(loudnessBaselineLufs);
        if (wasNaN) loudnessBaselineLufs = lufs;
        if (!pendingLoudnessApply && !wasNaN) return;
        pendingLoudnessApply = false;
        if (current == null || audioPlayer == null || !StateStore.isLoudnessEnabled()) return;
        float oldVolume = loudnessVolume;
        String key = loudnessKeyOf(current);
        float stored = key.isEmpty() ? Float.NaN : LoudnessStore.getLufs(key);
        if (Float.isNaN(stored) || stored == LoudnessStore.LUFS_UNKNOWN || Float.isNaN(loudnessBaselineLufs)) {
            return;
        }
        double gain = LoudnessMeter.gainDbFor(stored, loudnessBaselineLufs);
        float newVolume = LoudnessMeter.gainToVolume(gain);
        if (Math.abs(newVolume - oldVolume) < 0.01f) return;
        loudnessVolume = newVolume;
        if (audioPlayer.isPlaying() && !fadeInPending && !fadeOutPending) {
            if (StateStore.isFadeEnabled()) {
                startVolumeRamp(audioPlayer, newVolume, StateStore.getFadeDurationMs(), null);
            } else {
                audioPlayer.setVolume(newVolume);
            }
        }
    }

    /**
     * The key includes the selected stream's id, so each quality is cached separately; 0 when
     * there are no DASH streams.
     */
    private String currentStreamCacheKey() {
        long streamId = audioStreams.isEmpty()
                ? 0L
                : audioStreams.get(Math.min(Math.max(qualityIndex, 0), audioStreams.size() - 1)).id;
        return AudioCacheManager.cacheKey(current, streamId);
    }

    /**
     * Opens current.filePath as a URI through the default data source, which also reads local file
     * and content URIs; an open failure reports the reason.
     */
    private void prepareLocalAudio() {
        if (current == null) {
            return;
        }
        if (audioPlayer != null) {
            audioPlayer.removeListener(mainListener);
            audioPlayer.release();
            audioPlayer = null;
        }
        String uri = current.filePath;
        if (uri == null || uri.isEmpty()) {
            fail("本地音乐文件路径为空");
            return;
        }
        try {
            audioPlayer = newAudioPlayer();
            applyStoredLoudness(current);
            ProgressiveMediaSource source = new ProgressiveMediaSource.Factory(new DefaultDataSource.Factory(this))
                    .createMediaSource(MediaItem.fromUri(Uri.parse(uri)));
            audioPlayer.setMediaSource(source);
        } catch (Exception e) {
            fail("无法打开本地音乐：" + (e.getMessage() == null ? "未知错误" : e.getMessage()));
            return;
        }
        if (pendingSeek > 0L) seekOnReady = pendingSeek;
        pendingSeek = 0L;
        applyFadeInOnPrepare();
        audioPlayer.setPlayWhenReady(pendingPlay);
        audioPlayer.prepare();
        loading = false;
        updateSessionState();
        notifyQuality();
    }

    /**
     * Starts video only when enabled, online, with a surface, and not already running; with no
     * usable URL, video is switched off and saved off.
     */
    private void startVideoIfPossible() {
        if (!videoEnabled || current == null || current.isLocal() || videoSurface == null || videoPlayer != null) {
            return;
        }
        BiliStream selected = chooseVideoStream();
        String uri = selected == null ? durlUrl : selected.url();
        if (uri == null || uri.isEmpty()) {
            videoEnabled = false;
            persistState();
            if (listener != null) {
                listener.onVideoChanged(false);
            }
            return;
        }
        // The video player is muted and has no audio attributes, so all sound and focus handling
        // stays with the audio player.
        ExoPlayer player = new ExoPlayer.Builder(this).build();
        player.setVolume(0f);
        player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        player.addListener(videoListener);
        player.setVideoSurface(videoSurface);
        player.setMediaSource(mediaSource(uri));
        // The video seeks to the audio position once READY; the progress loop then keeps it within
        // 300 ms.
        long pos = audioPlayer == null ? 0L : audioPlayer.getCurrentPosition();
        if (pos > 0L) {
            videoSeekOnReady = pos;
        }
        player.setPlayWhenReady(audioPlayer != null && audioPlayer.getPlayWhenReady());
        player.prepare();
        videoPlayer = player;
        if (listener != null) {
            listener.onVideoChanged(true);
        }
    }

    /**
     * Picks the highest quality id, and between equal ids the higher bandwidth.
     */
    private BiliStream chooseVideoStream() {
        if (videoStreams.isEmpty()) {
            return null;
        }
        BiliStream best = videoStreams.get(0);
        for (BiliStream stream : videoStreams) {
            if (stream.id > best.id || (stream.id == best.id && stream.bandwidth > best.bandwidth)) {
                best = stream;
            }
        }
        return best;
    }

    private void stopVideoPlayer() {
        if (videoPlayer != null) {
            videoPlayer.removeListener(videoListener);
            videoPlayer.release();
            videoPlayer = null;
        }
    }

    /**
     * Clears videoSurface too; playMedia saves the surface first and puts it back afterwards.
     */
    private void releasePlayers() {
        stopProgressLoop();
        if (audioPlayer != null) {
            volumeRampTokens.remove(audioPlayer);
            audioPlayer.removeListener(mainListener);
            audioPlayer.release();
            audioPlayer = null;
        }
        stopVideoPlayer();
        videoSurface = null;
    }

    /**
     * Ramps a player's volume linearly over wall-clock time in 20 ms steps and runs onFinished at
     * the end. For 0 to 0.8 over 400 ms, the volume is 0.2 at 100 ms. A new ramp on the same
     * player replaces the token and cancels this one.
     */
    private void startVolumeRamp(final ExoPlayer player, final float targetVolume,
                                 final long durationMs, final Runnable onFinished) {
        if (player == null) {
            return;
        }
        final Object token = new Object();
        volumeRampTokens.put(player, token);
        final float fromVolume = clampVolume(player.getVolume());
        final float toVolume = clampVolume(targetVolume);
        // A zero duration or a change under 0.001 sets the volume at once and calls onFinished
        // synchronously.
        if (durationMs <= 0L || Math.abs(toVolume - fromVolume) < 0.001f) {
            try {
                player.setVolume(toVolume);
            } catch (Exception ignored) {
            }
            volumeRampTokens.remove(player);
            if (onFinished != null) {
                onFinished.run();
            }
            return;
        }
        final long start = System.currentTimeMillis();
        final Runnable[] step = new Runnable[1];
        step[0] = new Runnable() {
            @Override
            public void run() {
                if (volumeRampTokens.get(player) != token) {
                    return;
                }
                long elapsed = System.currentTimeMillis() - start;
                float progress = Math.min(1f, elapsed / (float) durationMs);
                try {
                    player.setVolume(clampVolume(fromVolume + (toVolume - fromVolume) * progress));
                } catch (Exception ignored) {
                    volumeRampTokens.remove(player);
                    return;
                }
                if (progress >= 1f) {
                    volumeRampTokens.remove(player);
                    if (onFinished != null) {
                        onFinished.run();
                    }
                    return;
                }
                handler.postDelayed(step[0], FADE_STEP_MS);
            }
        };
        handler.post(step[0]);
    }

    /**
     * Crossfades only with both fade settings on, outside a retry, while the current player is
     * playing, and for a different track; restarting the same track reloads in place.
     */
    private boolean shouldCrossfade(BiliMedia nextMedia) {
        if (!StateStore.isFadeEnabled() || !StateStore.isCrossfadeEnabled()) {
            return false;
        }
        // 重试时不做交叉淡入，原地重新加载即可。
        if (retryInvoked) {
            return false;
        }
        if (audioPlayer == null || !audioPlayer.isPlaying() || current == null || nextMedia == null) {
            return false;
        }
        return !mediaKey(current).equals(mediaKey(nextMedia));
    }

    /**
     * Detaches the playing player so it keeps sounding while the next track loads. Focus handling
     * is turned off for it, so the incoming player's focus request does not make ExoPlayer pause
     * it. The hold timeout releases it if the crossfade never starts.
     */
    private void handOffForCrossfade() {
        if (audioPlayer == null) {
            return;
        }
        releaseFadingOutPlayer();
        ExoPlayer outgoing = audioPlayer;
        audioPlayer = null;
        outgoing.removeListener(mainListener);
        try {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build();
            outgoing.setAudioAttributes(attributes, false);
        } catch (Exception ignored) {
        }
        fadingOutPlayer = outgoing;
        fadeOutPending = false;
        handler.removeCallbacks(fadingOutReleaseRunnable);
        handler.postDelayed(fadingOutReleaseRunnable, CROSSFADE_HOLD_TIMEOUT_MS);
    }

    /**
     * Runs when the incoming player starts playing. The outgoing player ramps to 0 and the
     * incoming one to loudnessVolume over the same duration. The backstop release is reset to one
     * second after the fade should end.
     */
    private void startCrossfadePlayback() {
        if (audioPlayer == null) {
            return;
        }
        long duration = StateStore.getCrossfadeDurationMs();
        if (fadingOutPlayer != null) {
            final ExoPlayer outgoing = fadingOutPlayer;
            startVolumeRamp(outgoing, 0f, duration, new Runnable() {
                @Override
                public void run() {
                    releaseFadingOutPlayer();
                }
            });
            handler.removeCallbacks(fadingOutReleaseRunnable);
            handler.postDelayed(fadingOutReleaseRunnable, duration + 1000L);
        }
        startVolumeRamp(audioPlayer, loudnessVolume, duration, null);
    }

    private boolean isCrossfading() {
        return fadingOutPlayer != null;
    }

    /**
     * Also cancels the backstop timer and the outgoing ramp; safe to call when no crossfade is
     * running.
     */
    private void releaseFadingOutPlayer() {
        handler.removeCallbacks(fadingOutReleaseRunnable);
        ExoPlayer outgoing = fadingOutPlayer;
        if (outgoing == null) {
            return;
        }
        volumeRampTokens.remove(outgoing);
        try {
            outgoing.stop();
        } catch (Exception ignored) {
        }
        try {
            outgoing.release();
        } catch (Exception ignored) {
        }
        fadingOutPlayer = null;
    }

    /**
     * Only playback that is going to start gets a fade-in; paused preparation sets the volume at
     * once.
     */
    private boolean shouldFadeIn() {
        return StateStore.isFadeEnabled() && pendingPlay;
    }

    /**
     * Predicts the index next(false) will play, without moving any cursor. It returns -1 when a
     * shuffle order is used up, because next would then draw a new random one.
     */
    private int peekNextIndex() {
        if (playlist.size() <= 1) {
            return -1;
        }
        if (mode == StateStore.MODE_SHUFFLE) {
            ensureShuffleState();
            if (shuffleHistoryCursor >= 0 && shuffleHistoryCursor + 1 < shuffleHistory.size()) {
                int candidate = shuffleHistory.get(shuffleHistoryCursor + 1);
                return candidate >= 0 && candidate < playlist.size()
                        && playlist.get(candidate) != null ? candidate : -1;
            }
            if (shuffleOrderCursor >= 0 && shuffleOrderCursor + 1 < shuffleOrder.size()) {
                int candidate = shuffleOrder.get(shuffleOrderCursor + 1);
                return candidate >= 0 && candidate < playlist.size()
                        && playlist.get(candidate) != null ? candidate : -1;
            }
            return -1;
        }
        int next = findNextPlayableIndex(index);
        return next >= 0 && next != index ? next : -1;
    }

    /**
     * Starts one prefetch per track once playback passes halfway; for a 200000 ms track it fires
     * at or after 100000 ms, and not in single mode or for local tracks.
     */
    private void maybePrefetchNext(long positionMs, long durationMs) {
        if (prefetchRequested || durationMs <= 0L || positionMs <= 0L
                || positionMs * 2L < durationMs) {
            return;
        }
        // 单曲循环不会播放下一首，无需预取。
        if (mode == StateStore.MODE_SINGLE) return;
        int next = peekNextIndex();
        if (next < 0) return;
        final BiliMedia media = playlist.get(next);
        if (media == null || media.isLocal()) return;
        prefetchRequested = true;
        // A new token cancels any older prefetch and identifies the callbacks of this one.
        final int token = ++prefetchToken;
        if (media.cid > 0L) {
            resolveAndPrefetch(media, token);
            return;
        }
        // Only the "pages" array is read here; without a matching page the prefetch stops silently
        // and is not tried again for this track.
        BiliApi.pagelist(media.bvid, new BiliApi.DataCallback() {
            @Override
            public void onData(JSONObject data) {
                if (token != prefetchToken) return;
                JSONArray pages = data.optJSONArray("pages");
                long cid = 0L;
                long duration = 0L;
                if (pages != null) {
                    for (int i = 0; i < pages.length(); i++) {
                        JSONObject p = pages.optJSONObject(i);
                        if (p != null && p.optInt("page", 1) == media.page) {
                            cid = p.optLong("cid");
                            duration = p.optLong("duration");
                            break;
                        }
                    }
                }
                if (cid <= 0L) return;
                media.cid = cid;
                if (media.duration <= 0L && duration > 0L) {
                    media.duration = duration;
                }
                resolveAndPrefetch(media, token);
            }

            @Override
            public void onError(String message) {
            }

            @Override
            public void onError(String message, int errKind, int errCode) {
            }
        });
    }

    /**
     * Requests the next track's play URL and downloads the highest audio stream, or the
     * progressive URL without DASH audio; errors skip the prefetch silently.
     */
    private void resolveAndPrefetch(final BiliMedia media, final int token) {
        BiliApi.playUrl(media.bvid, media.cid, new BiliApi.DataCallback() {
            @Override
            public void onData(JSONObject data) {
                if (token != prefetchToken) return;
                StreamSet set = parseStreamData(data);
                if (set.audio.isEmpty() && set.durl.isEmpty()) return;
                BiliStream audio = set.audio.isEmpty() ? null : set.audio.get(set.audio.size() - 1);
                String uri = audio == null ? set.durl : audio.url();
                long streamId = audio == null ? 0L : audio.id;
                if (uri == null || uri.isEmpty()) return;
                downloadPrefetch(media, uri, streamId, token, set);
            }

            @Override
            public void onError(String message) {
            }

            @Override
            public void onError(String message, int errKind, int errCode) {
            }
        });
    }

    /**
     * Downloads the chosen stream into the prefetch store on the prefetch executor, reusing a file
     * that is already complete. It writes to a temp file and commits only a finished, non-empty
     * download for the current token.
     */
    private void downloadPrefetch(final BiliMedia media, final String uri, final long streamId,
                                  final int token, final StreamSet streams) {
        if (destroyed) return;
        Context appContext = getApplicationContext();
        final String key = AudioPrefetchStore.keyOf(media, streamId);
        if (key.isEmpty()) return;
        prefetchExecutor.execute(new Runnable() {
            @Override
            public void run() {
                File cacheDir = appContext.getCacheDir();
                if (AudioPrefetchStore.isReady(cacheDir, key)) {
                    File ready = AudioPrefetchStore.fileFor(cacheDir, key);
                    if (ready != null) {
                        onPrefetchDone(media, streamId, token, ready.getAbsolutePath(), streams);
                    }
                    return;
                }
                File temp = AudioPrefetchStore.tempFor(cacheDir, key);
                if (temp == null) return;
                File parent = temp.getParentFile();
                if (parent != null && !parent.exists() && !parent.mkdirs()) return;
                long written = 0L;
                DefaultHttpDataSource dataSource = null;
                try {
                    dataSource = dataSourceFactory().createDataSource();
                    dataSource.open(new DataSpec(Uri.parse(uri)));
                    byte[] buffer = new byte[64 * 1024];
                    try (FileOutputStream output = new FileOutputStream(temp)) {
                        // do-while reads at least one chunk before checking the token, and a token
                        // change stops the loop; the commit check below then discards the partial
                        // file.
                        do {
                            int read = dataSource.read(buffer, 0, buffer.length);
                            if (read == -1) break;
                            output.write(buffer, 0, read);
                            written += read;
                        } while (token == prefetchToken);
                    }
                } catch (Exception ignored) {
                    AudioPrefetchStore.discard(cacheDir, key);
                    return;
                } finally {
                    if (dataSource != null) {
                        try { dataSource.close(); } catch (Exception ignored) { }
                    }
                }
                if (token != prefetchToken || written <= 0L
                        || !AudioPrefetchStore.commit(cacheDir, key)) {
                    AudioPrefetchStore.discard(cacheDir, key);
                    return;
                }
                AudioPrefetchStore.trim(cacheDir);
                File ready = AudioPrefetchStore.fileFor(cacheDir, key);
                if (ready != null) {
                    onPrefetchDone(media, streamId, token, ready.getAbsolutePath(), streams);
                }
            }
        });
    }

    /**
     * Called on the prefetch executor; the file details are posted to the main looper so
     * takePrefetchedFilePath sees them, while loudness measurement and song-name lookup start from
     * here.
     */
    private void onPrefetchDone(final BiliMedia media, final long streamId,
                                final int token, final String filePath, final StreamSet streams) {
        if (destroyed || token != prefetchToken) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (token != prefetchToken) return;
                prefetchMediaKey = mediaKey(media);
                prefetchedFilePath = filePath;
                prefetchedStreamId = streamId;
                prefetchedStreams = streams;
            }
        });
        measurePrefetchedLoudness(media, filePath,
                LoudnessStore.keyOf(media.bvid, media.page, loudnessStreamPart(streamId)), token);
        prefetchSongName(media);
    }

    /**
     * Starts keyword resolution for the next online track ahead of time; the callback ignores the
     * result.
     */
    private void prefetchSongName(BiliMedia media) {
        if (media == null || media.isLocal() || media.bvid == null || media.bvid.isEmpty()) {
            return;
        }
        LyricsApi.resolveKeywords(media, false, new LyricsApi.KeywordCallback() {
            @Override
            public void onKeywords(List<String> keywords) {
                // 仅为预先解析歌曲名，结果无需使用。
            }
        });
    }

    /**
     * Hands over the prefetched file only to the track it was downloaded for and clears it, so it
     * is used at most once.
     */
    private String takePrefetchedFilePath(BiliMedia media) {
        if (prefetchedFilePath == null) return null;
        if (!mediaKey(media).equals(prefetchMediaKey)) return null;
        String path = prefetchedFilePath;
        prefetchedFilePath = null;
        prefetchMediaKey = "";
        playingFromPrefetch = true;
        return path;
    }

    /**
     * Cancels any prefetch of the previous track and allows a new one for this track.
     */
    private void resetPrefetchForNewTrack() {
        prefetchRequested = false;
        prefetchMediaKey = "";
        prefetchedFilePath = null;
        prefetchToken++;
    }

    /**
     * Resets every retry field and cancels a pending retry, so no retry can restart playback
     * afterwards.
     */
    private void clearAutoRetry() {
        autoRetryMode = false;
        autoRetryNotified = false;
        autoRetrySeek = 0L;
        wasPlayingBeforeError = false;
        handler.removeCallbacks(autoRetryRunnable);
    }

    /**
     * Prefers the live player position, then the saved retry position, then the pending start
     * position; with no player and autoRetrySeek 0, pendingSeek 42000 gives 42000.
     */
    private long resumePosition() {
        return audioPlayer != null && audioPlayer.getCurrentPosition() > 0
                ? audioPlayer.getCurrentPosition()
                : (autoRetrySeek > 0 ? autoRetrySeek : Math.max(0L, pendingSeek));
    }

    /**
     * 异常时自动重试：原地 5 秒后再试，不跳歌，保留进度。
     * 确认失效的视频走 handleDeadVideo。
     */
    private void scheduleAutoRetry() {
        if (current == null) return;
        boolean first = !autoRetryMode;
        if (first) {
            autoRetryMode = true;
            autoRetryNotified = false;
        }
        // The position is stored twice: autoRetrySeek for the runnable, and pendingSeek so the
        // session shows it while no player exists.
        autoRetrySeek = resumePosition();
        pendingSeek = autoRetrySeek;
        // wasPlayingBeforeError is only set in onPlayerError. A failed API request comes before
        // any player exists, and the intent that playMedia set stays.
        if (audioPlayer != null) pendingPlay = wasPlayingBeforeError;
        // Removing first keeps exactly one retry pending, five seconds after the latest failure.
        handler.removeCallbacks(autoRetryRunnable);
        handler.postDelayed(autoRetryRunnable, AUTO_RETRY_INTERVAL_MS);
        // The retry state shows as buffering and the progress loop stops, so no stats or saves run
        // against a failed player.
        loading = true;
        stopProgressLoop();
        updateSessionState();
        if (listener != null && !autoRetryNotified) {
            autoRetryNotified = true;
            listener.onError("网络或连接异常，5 秒后自动重试");
        }
    }

    /**
     * 视频已失效时：记入失效表，从当前列表移除该视频并自动跳到下一首可播放内容。
     */
    private void handleDeadVideo(String reason) {
        clearAutoRetry(); // 终结任何在途自动重试
        BiliMedia deadVideo = current;
        if (deadVideo == null) {
            return;
        }
        restoring = false;
        restoreRetry = 0;
        // The bvid is recorded as dead and removed from the cached folder list, so it is not
        // offered again.
        StateStore.addDeadBvid(deadVideo.bvid);
        if (currentFolderId > 0 && deadVideo.bvid != null && !deadVideo.bvid.isEmpty()) {
            StateStore.removeBvidFromFolderCache(currentFolderId, deadVideo.bvid);
        }
        String deadTitle = deadVideo.title == null ? "" : deadVideo.title;
        // Removal is by bvid; a track not found in the playlist stops playback and reports the
        // error.
        int removeIdx = indexOfInPlaylist(deadVideo.bvid);
        if (removeIdx < 0) {
            loading = false;
            pendingPlay = false;
            persistState();
            updateSessionState();
            if (listener != null) {
                listener.onError("视频已失效: " + reason);
            }
            return;
        }
        playlist.remove(removeIdx);
        loading = false;
        // After removal, the item that moved into the removed slot plays next. For five items
        // removing index 2 plays the old fourth item; removing the last wraps to index 0.
        int nextIndex = adjustToPlayableIndex(removeIdx);
        if (nextIndex >= 0) {
            index = nextIndex;
            persistState();
            if (listener != null) {
                listener.onError("视频已失效，自动跳过: " + deadTitle);
            }
            // Passing the playlist as the queue also resets shuffle state, since the indices
            // changed.
            playMedia(playlist.get(index), playlist, index, true, 0L);
            return;
        }
        pendingPlay = false;
        index = -1;
        persistState();
        updateSessionState();
        if (listener != null) {
            listener.onError("视频已失效，播放列表中没有其他可播放内容: " + deadTitle);
        }
    }

    /**
     * Returns the first non-null entry with this bvid, or -1 for a null bvid or no match.
     */
    private int indexOfInPlaylist(String bvid) {
        if (bvid == null) return -1;
        for (int i = 0; i < playlist.size(); i++) {
            BiliMedia m = playlist.get(i);
            if (m != null && bvid.equals(m.bvid)) return i;
        }
        return -1;
    }

    /**
     * Ends the current attempt as failed: loading stops and playback stays paused. While
     * restoring, it replays instead of reporting the error.
     */
    private void fail(String message) {
        // 失败路径须撤销自动重试状态，否则重试会把播放偷偷拉回。
        clearAutoRetry();
        releaseFadingOutPlayer();
        loading = false;
        boolean wasPending = pendingPlay;
        if (pendingPlay) {
            pendingPlay = false;
        }
        updateSessionState();
        // While restoring, a failure replays the same track up to two more times, from position 0
        // and playing or paused as before, before the error is reported.
        if (restoring && restoreRetry < 2 && current != null && !playlist.isEmpty()) {
            restoreRetry++;
            playMedia(current, playlist, index, wasPending, 0L);
            return;
        }
        restoring = false;
        if (listener != null) {
            listener.onError(message);
        }
    }

    /**
     * Skips to the next track while the current one still has crossfade time left, so both
     * overlap. With a 5000 ms crossfade and a 180000 ms track, this fires at 175000 ms or later.
     * Tracks shorter than twice the crossfade are skipped by the second condition.
     */
    private void maybeStartCrossfadeBeforeEnd(long positionMs, long durationMs) {
        if (crossfadeTriggered || durationMs <= 0L || positionMs <= 0L) return;
        // 单曲循环不交叉淡入下一首；列表/随机模式在曲尾提前衔接。
        if (mode == StateStore.MODE_SINGLE || playlist.size() <= 1 || !StateStore.isFadeEnabled()
                || !StateStore.isCrossfadeEnabled() || audioPlayer == null || !audioPlayer.isPlaying()) {
            return;
        }
        long crossfade = StateStore.getCrossfadeDurationMs();
        if (durationMs - positionMs > crossfade || positionMs < crossfade) return;
        crossfadeTriggered = true;
        // The track counts as completed because it is left this close to its end.
        settleTrackStats(true);
        statKey = mediaKey(current);
        next(false);
    }

    /**
     * Single mode restarts both players in place without playMedia, so the same player and streams
     * are reused; other modes move on as if next were pressed automatically.
     */
    private void onAudioEnded() {
        if (current == null) return;
        // Completion is recorded before moving on, so reached equals the full duration.
        settleTrackStats(true);
        statKey = mediaKey(current);
        if (mode == StateStore.MODE_SINGLE) {
            if (audioPlayer != null) {
                audioPlayer.seekTo(0L);
                audioPlayer.play();
            }
            if (videoPlayer != null) {
                videoPlayer.seekTo(0L);
                videoPlayer.play();
            }
            return;
        }
        next(false);
    }

    private void notifyTrackIfNeeded() {
        if (listener != null && current != null) {
            listener.onTrackChanged(current, index);
        }
    }

    private void notifyQuality() {
        if (listener != null) {
            notifyQualityTo(listener);
        }
    }

    /**
     * Sends the quality index, its label and the number of DASH audio streams.
     */
    private void notifyQualityTo(PlaybackListener target) {
        target.onQualityChanged(qualityIndex, getQualityLabel(), audioStreams.size());
    }

    /**
     * Called before loading starts; republishes the track and resets the lyrics overlay to
     * position 0 while loading is set.
     */
    private void notifyLoading() {
        if (listener != null && current != null) {
            listener.onTrackChanged(current, index);
        }
        refreshDesktopLyrics();
    }

    /**
     * A new key settles the previous stats first; the same key, as in a retry or restored replay,
     * keeps the counters, so the listen continues.
     */
    private void beginTrackStats(BiliMedia media) {
        String key = mediaKey(media);
        if (!key.equals(statKey)) {
            settleTrackStats(false);
            statKey = key;
        }
        if (statDurationMs <= 0L && media != null) {
            statDurationMs = Math.max(0L, media.duration) * 1000L;
        }
    }

    /**
     * Only counts while the player is actually playing. Ticks up to 2000 ms apart add their real
     * gap, for example 500 ms per tick. A longer gap, such as after the device slept, adds
     * nothing.
     */
    private void accumulateTrackStats(long positionMs, long durationMs, long now) {
        if (audioPlayer == null || !audioPlayer.isPlaying()) {
            return;
        }
        if (durationMs > 0) {
            statDurationMs = durationMs;
        }
        if (statStartedAt == 0L) {
            statStartedAt = now;
        }
        if (statLastTickAt > 0L) {
            long dt = now - statLastTickAt;
            if (dt > 0L && dt <= MAX_STAT_TICK_MS) {
                statListenedMs += dt;
            }
        }
        statLastTickAt = now;
        if (positionMs > statMaxPositionMs) {
            statMaxPositionMs = positionMs;
        }
    }

    /**
     * Records a history entry once at least 5000 ms were listened; reached is the full duration
     * for a completed track, otherwise the farthest position played. Then all counters reset.
     */
    private void settleTrackStats(boolean completed) {
        BiliMedia media = current;
        long listened = statListenedMs;
        long duration = statDurationMs > 0L ? statDurationMs : (media == null ? 0L : Math.max(0L, media.duration) * 1000L);
        long reached = completed && duration > 0L ? duration : statMaxPositionMs;
        if (media != null && listened >= MIN_STAT_LISTEN_MS) {
            PlayHistoryStore.record(statKey, media.title, media.upper, duration, listened, reached,
                    statStartedAt > 0L ? statStartedAt : System.currentTimeMillis());
        }
        statStartedAt = 0L;
        statListenedMs = 0L;
        statMaxPositionMs = 0L;
        statLastTickAt = 0L;
        // Seeds the duration from current, so the next session has a duration before the player
        // reports one.
        statDurationMs = media == null ? 0L : Math.max(0L, media.duration) * 1000L;
    }

    /**
     * Removing first keeps only one loop running, even when playing starts again without a stop in
     * between.
     */
    private void startProgressLoop() {
        stopProgressLoop();
        handler.post(progressRunnable);
    }

    private void stopProgressLoop() {
        handler.removeCallbacks(progressRunnable);
    }

    /**
     * Channels only exist from Android O; low importance keeps playback updates silent.
     */
    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "音乐播放",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    private void registerBecomingNoisyReceiver() {
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // From Android 13 the receiver is registered as not exported, since only the system's
        // noisy broadcast is wanted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(becomingNoisyReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(becomingNoisyReceiver, filter);
        }
    }

    /**
     * Unregistering a receiver that was never registered throws IllegalArgumentException, which is
     * ignored.
     */
    private void unregisterBecomingNoisyReceiver() {
        try {
            unregisterReceiver(becomingNoisyReceiver);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Session callbacks route to the same methods as the UI and notification, and the session is
     * active from creation.
     */
    private void createMediaSession() {
        mediaSession = new MediaSession(this, "bMusic");
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                play();
            }

            @Override
            public void onPause() {
                pause();
            }

            @Override
            public void onSkipToNext() {
                next(true);
            }

            @Override
            public void onSkipToPrevious() {
                previous(true);
            }

            @Override
            public void onSeekTo(long pos) {
                seekTo(pos);
            }

            @Override
            public void onStop() {
                pause();
            }

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                if (mediaButtonIntent == null) {
                    return false;
                }
                KeyEvent event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event == null) {
                    return false;
                }
                int keyCode = event.getKeyCode();
                int action = event.getAction();
                if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                        || keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
                    // 按下时切换；同一次按键的抬起事件忽略，避免重复切换。
                    if (action == KeyEvent.ACTION_DOWN) {
                        toggle();
                        lastMediaKeyCode = keyCode;
                        lastMediaDownTime = event.getDownTime();
                        return true;
                    }
                    // A key-up whose down was handled is ignored; a key-up with no recorded down
                    // toggles once.
                    if (action == KeyEvent.ACTION_UP) {
                        if (lastMediaKeyCode == keyCode
                                && lastMediaDownTime == event.getDownTime()) {
                            lastMediaKeyCode = -1;
                            lastMediaDownTime = -1L;
                            return true;
                        }
                        toggle();
                        return true;
                    }
                    return true;
                }
                // For other keys, only the down event acts; the other events are consumed.
                if (action != KeyEvent.ACTION_DOWN) {
                    return true;
                }
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        play();
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        pause();
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        next(true);
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        previous(true);
                        return true;
                    // Unhandled keys return false so the system may process them.
                    default:
                        return false;
                }
            }
        });
        mediaSession.setActive(true);
        updateSessionState();
    }

    /**
     * Publishes the available actions and a state. With a player it reports playing or paused at
     * the player position. Without one but with a track it reports buffering or paused at
     * pendingSeek. Without a track it reports none.
     */
    private void updateSessionState() {
        if (mediaSession == null) {
            return;
        }
        PlaybackState.Builder builder = new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY
                        | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_PLAY_PAUSE
                        | PlaybackState.ACTION_STOP
                        | PlaybackState.ACTION_SKIP_TO_NEXT
                        | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackState.ACTION_SEEK_TO);
        if (current != null && audioPlayer != null) {
            boolean playing = audioPlayer.isPlaying();
            builder.setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                    audioPlayer.getCurrentPosition(), 1f);
        } else if (current != null) {
            builder.setState(loading ? PlaybackState.STATE_BUFFERING : PlaybackState.STATE_PAUSED,
                    pendingSeek, 1f);
        } else {
            builder.setState(PlaybackState.STATE_NONE, 0L, 1f);
        }
        mediaSession.setPlaybackState(builder.build());
    }

    /**
     * Clears the old artwork at once; the callback only applies when it is the latest request, the
     * track is still current and the session exists.
     */
    private void loadArtwork() {
        final BiliMedia media = current;
        final int seq = ++artworkSeq;
        currentArtwork = null;
        if (media == null) {
            return;
        }
        ArtworkLoader.load(this, media, new ArtworkLoader.Callback() {
            @Override
            public void onArtwork(Bitmap artwork) {
                if (seq != artworkSeq || current != media || mediaSession == null) {
                    return;
                }
                currentArtwork = artwork;
                updateMetadata();
                updateSessionState();
                updateNotification(buildNotification(isPlaying()));
            }
        });
    }

    /**
     * The artist falls back to a source label when the uploader is empty, and the duration comes
     * from the item in seconds, converted to ms.
     */
    private void updateMetadata() {
        if (mediaSession == null) {
            return;
        }
        MediaMetadata.Builder builder = new MediaMetadata.Builder();
        if (current != null) {
            builder.putString(MediaMetadata.METADATA_KEY_TITLE, current.title);
            builder.putString(MediaMetadata.METADATA_KEY_ARTIST, current.upper == null || current.upper.isEmpty()
                    ? (current.isLocal() ? "本地音乐" : "哔哩哔哩") : current.upper);
            builder.putLong(MediaMetadata.METADATA_KEY_DURATION, Math.max(0L, current.duration) * 1000L);
            if (currentArtwork != null && !currentArtwork.isRecycled()) {
                builder.putBitmap(MediaMetadata.METADATA_KEY_ART, currentArtwork);
                builder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, currentArtwork);
            }
        }
        mediaSession.setMetadata(builder.build());
    }

    /**
     * Each button uses its own request code, so the three PendingIntents stay separate.
     */
    private PendingIntent actionIntent(String action, int requestCode) {
        Intent intent = new Intent(this, PlaybackService.class).setAction(action);
        return PendingIntent.getService(this, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The toggle button shows pause or play from the given flag; the three actions sit at
     * positions 0, 1 and 2, all shown in compact view.
     */
    private Notification buildNotification(boolean playing) {
        Intent open = new Intent(this, MainActivity.class);
        PendingIntent openPending = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        if (currentArtwork != null && !currentArtwork.isRecycled()) {
            builder.setLargeIcon(currentArtwork);
        }
        builder.setSmallIcon(R.drawable.ic_music_note)
                .setContentIntent(openPending)
                .setContentTitle(current == null ? "bMusic" : current.title)
                .setContentText(current == null ? "未在播放" : (current.upper == null || current.upper.isEmpty()
                        ? (current.isLocal() ? "本地音乐" : "哔哩哔哩") : current.upper))
                .setOngoing(true)
                .setShowWhen(false)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .addAction(new Notification.Action.Builder(Icon.createWithResource(this, R.drawable.ic_skip_previous),
                        "上一首", actionIntent(ACTION_PREV, 1)).build())
                .addAction(new Notification.Action.Builder(Icon.createWithResource(this,
                        playing ? R.drawable.ic_pause : R.drawable.ic_play_arrow),
                        playing ? "暂停" : "播放", actionIntent(ACTION_TOGGLE, 2)).build())
                .addAction(new Notification.Action.Builder(Icon.createWithResource(this, R.drawable.ic_skip_next),
                        "下一首", actionIntent(ACTION_NEXT, 3)).build());
        Notification.MediaStyle style = new Notification.MediaStyle()
                .setMediaSession(mediaSession.getSessionToken())
                .setShowActionsInCompactView(0, 1, 2);
        builder.setStyle(style);
        return builder.build();
    }

    private void updateNotification(Notification notification) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Always starts with the paused icon; the real state is drawn once the player reports READY or
     * a playing change.
     */
    private void ensureForeground() {
        startForegroundCompat(buildNotification(false));
    }

    /**
     * From Android Q the media-playback service type is passed with startForeground.
     */
    private void startForegroundCompat(Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private void persistState() {
        if (current == null) {
            return;
        }
        // 「记录播放进度」关闭时固定记录起点。
        long pos = StateStore.isRecordProgressEnabled()
                ? (audioPlayer == null ? pendingSeek : audioPlayer.getCurrentPosition()) : 0L;
        if (pos < 0L) {
            pos = 0L;
        }
        StateStore.saveState(playlist, index, pos, mode, qualityIndex, getVolume(), videoEnabled,
                currentFolderId, currentFolderTitle);
        // 乱序状态有变化时随主状态一起保存；非随机模式清除队列快照。
        if (!shuffleStoreDirty) return;
        if (mode == StateStore.MODE_SHUFFLE) {
            StateStore.saveQueue(playlist, index, mode, shuffleOrder, shuffleOrderCursor,
                    shuffleHistory, shuffleHistoryCursor);
        } else {
            StateStore.clearQueue();
        }
        shuffleStoreDirty = false;
    }

    /**
     * Keeps ramp and loudness volumes within 0 to 1.
     */
    private static float clampVolume(float volume) {
        if (volume < 0f) {
            return 0f;
        }
        if (volume > VOLUME_FULL) {
            return VOLUME_FULL;
        }
        return volume;
    }

    /**
     * UI callbacks, all called on the main looper from the service's handlers and player
     * listeners.
     */
    public interface PlaybackListener {
        void onTrackChanged(BiliMedia media, int index);

        void onPlayingChanged(boolean playing);

        void onProgress(long positionMs, long durationMs);

        void onQualityChanged(int index, String label, int count);

        void onVideoChanged(boolean enabled);

        void onVideoSizeChanged(int width, int height);

        void onModeChanged(int mode);

        void onError(String message);
    }

    /**
     * Gives bound clients in the same process direct access to the service instance.
     */
    public class LocalBinder extends Binder {
        public PlaybackService getService() {
            return PlaybackService.this;
        }
    }

    /**
     * One DASH stream entry; id is the quality id, and bandwidth orders the audio streams.
     */
    private static class BiliStream {
        long id;
        long bandwidth;
        String baseUrl;
        String backupUrl;
        // DASH 编码标识（如 avc1/hev1/mp4a/fLaC/ec-3）；JSON 无 codecs 字段时为空串
        String codecs;

        BiliStream(long id, long bandwidth, String baseUrl, String backupUrl, String codecs) {
            this.id = id;
            this.bandwidth = bandwidth;
            this.baseUrl = baseUrl;
            this.backupUrl = backupUrl;
            this.codecs = codecs;
        }

        /**
         * Falls back to the backup URL when the base URL is empty.
         */
        String url() {
            if (baseUrl != null && !baseUrl.isEmpty()) {
                return baseUrl;
            }
            return backupUrl;
        }
    }
}
