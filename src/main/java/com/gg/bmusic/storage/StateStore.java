/*
 * Persists the player's settings, playback state, saved queue, playlist library, per-folder media
 * caches, download records and block and removal lists in two Android SharedPreferences files: one
 * general file, and one holding only the WebDAV password and the S3 sk. All members are static,
 * and init must run before anything is stored. Until then, reads fall back to defaults or empty
 * results and writes are skipped. Structured data is kept as JSON strings that are read, changed
 * in memory and written back whole with apply(), which writes asynchronously. Backup export and
 * import go through the same getters and setters, so restored values are clamped and validated the
 * same way as ones set in the app.
 */
package com.gg.bmusic.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.gg.bmusic.model.BiliFolder;
import com.gg.bmusic.model.BiliMedia;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only holder. The private constructor prevents instances, and all state lives in the two
 * preference handles below.
 */
public final class StateStore {
    /**
     * Play modes are stored as plain ints in both the saved state and the saved queue. loadState
     * and loadQueue fall back to MODE_LIST_LOOP when the field is absent.
     */
    public static final int MODE_LIST_LOOP = 0;
    public static final int MODE_SINGLE = 1;
    public static final int MODE_SHUFFLE = 2;
    /**
     * Folder id reserved for the local playlist. Its title is kept under its own key, and
     * upsertPlaylist, renamePlaylist, removePlaylist and getLocalPlaylistCount treat it specially.
     * Because it is negative, saveFolderCache and loadFolderCache, which require a positive id,
     * ignore it.
     */
    public static final long LOCAL_PLAYLIST_ID = -1001L;

    /**
     * Corner codes 0 to 3. setVideoBtnPos maps anything outside this range to
     * VIDEO_BTN_RIGHT_BOTTOM, which is also the default when nothing is stored.
     */
    public static final int VIDEO_BTN_LEFT_TOP = 0;
    public static final int VIDEO_BTN_RIGHT_TOP = 1;
    public static final int VIDEO_BTN_LEFT_BOTTOM = 2;
    public static final int VIDEO_BTN_RIGHT_BOTTOM = 3;

    private static final String PREFS = "bmusic_state";
    // secrets 放进独立 prefs
    private static final String SECRETS_PREFS = "bmusic_secrets";
    /**
     * Placeholder written into exported backups in place of a non-empty secret. On import, it
     * means the local value should be kept.
     */
    private static final String REDACTED = "__redacted__";
    private static final String KEY_APK_TREE_URI = "apk_tree_uri";

    // 保存播放状态时的窗口大小，以及当前歌曲之前保留的条数
    private static final int SAVED_PLAYLIST_WINDOW = 100;
    private static final int SAVED_WINDOW_BEFORE = 50;

    // 死链 bvid 上限，超出时踢掉最旧的
    private static final int DEAD_BVID_MAX = 3000;
    /**
     * Applied separately to each folder's removed list by addRemovedBvids.
     */
    private static final int REMOVED_BVID_MAX = 3000;

    private static final String KEY_LAST = "last";
    private static final String KEY_PLAYLISTS = "playlists";
    private static final String KEY_QUEUE = "queue";
    private static final String KEY_LOCAL_PLAYLIST_SONGS = "local_playlist_songs";
    private static final String KEY_LOCAL_PLAYLIST_COUNT = "local_playlist_count";
    private static final String KEY_LOCAL_PLAYLIST_TITLE = "local_playlist_title";
    private static final String KEY_BLOCKED_LOCAL_MEDIA = "blocked_local_media";
    private static final String KEY_LOCAL_FILE_REGEX_FILTERS = "local_file_regex_filters";
    /**
     * The full key is this prefix followed by the folder id. clearAllRemovedBvids finds every such
     * key by this prefix.
     */
    private static final String KEY_REMOVED_BVIDS_PREFIX = "removed_bvids_";

    private static final String KEY_AUTO_LOGIN = "auto_login";
    private static final String KEY_STARTUP_PLAY = "startup_play";
    private static final String KEY_STARTUP_VOLUME = "startup_volume";
    private static final String KEY_CROSSFADE_DURATION_MS = "crossfade_duration_ms";
    private static final String KEY_FADE_DURATION_MS = "fade_duration_ms";
    private static final String KEY_FADE_ENABLED = "fade_enabled";
    private static final String KEY_CROSSFADE_ENABLED = "crossfade_enabled";
    private static final String KEY_LOUDNESS_ENABLED = "loudness_enabled";
    private static final String KEY_AUDIO_CACHE_ENABLED = "audio_cache_enabled";
    private static final String KEY_AUDIO_CACHE_MAX_MB = "audio_cache_max_mb";
    private static final String KEY_DESKTOP_LYRICS_ENABLED = "desktop_lyrics_enabled";
    private static final String KEY_DESKTOP_LYRICS_LINES = "desktop_lyrics_lines";
    private static final String KEY_DESKTOP_LYRICS_FONT_SP = "desktop_lyrics_font_sp";
    private static final String KEY_DESKTOP_LYRICS_ALPHA = "desktop_lyrics_alpha";
    private static final String KEY_DESKTOP_LYRICS_X = "desktop_lyrics_x";
    private static final String KEY_DESKTOP_LYRICS_Y = "desktop_lyrics_y";
    private static final String KEY_BACKUP_TYPE = "backup_type";
    private static final String KEY_WEBDAV_URL = "webdav_url";
    private static final String KEY_WEBDAV_USER = "webdav_user";
    private static final String KEY_WEBDAV_PASS = "webdav_pass";
    private static final String KEY_S3_ENDPOINT = "s3_endpoint";
    private static final String KEY_S3_BUCKET = "s3_bucket";
    private static final String KEY_S3_REGION = "s3_region";
    private static final String KEY_S3_AK = "s3_ak";
    private static final String KEY_S3_SK = "s3_sk";
    private static final String KEY_S3_KEY = "s3_key";
    private static final String KEY_RECORD_PROGRESS = "record_progress";
    private static final String KEY_VIDEO_BTN_POS = "video_btn_pos";
    private static final String KEY_DOWNLOAD_TREE_URI = "download_tree_uri";
    private static final String KEY_DOWNLOADED_MEDIA = "downloaded_media";

    private static final String KEY_LOCAL_SCAN_DIR_URI = "local_scan_dir_uri";
    private static final String KEY_LOCAL_SCAN_DIR_NAME = "local_scan_dir_name";
    private static final String KEY_LOCAL_SCAN_DIR_PATH = "local_scan_dir_path";

    public static final String BACKUP_LOCAL = "local";
    public static final String BACKUP_WEBDAV = "webdav";
    public static final String BACKUP_S3 = "s3";
    /**
     * Defaults returned when a key has never been written, and also when prefs is still null.
     */
    public static final boolean CROSSFADE_ENABLED_DEFAULT = true;
    public static final boolean FADE_ENABLED_DEFAULT = true;
    public static final boolean LOUDNESS_ENABLED_DEFAULT = true;
    public static final boolean AUDIO_CACHE_ENABLED_DEFAULT = true;
    public static final int AUDIO_CACHE_DEFAULT_MAX_MB = 512;
    public static final boolean DESKTOP_LYRICS_ENABLED_DEFAULT = false;
    public static final int DESKTOP_LYRICS_DEFAULT_LINES = 2;
    public static final int DESKTOP_LYRICS_DEFAULT_FONT_SP = 18;
    public static final int DESKTOP_LYRICS_DEFAULT_ALPHA = 90;
    public static final int FADE_DEFAULT_DURATION_MS = 300;
    public static final int CROSSFADE_DEFAULT_DURATION_MS = 5000;
    /**
     * Setters clamp values into these ranges. Getters return the default, not the nearest bound,
     * when a stored value lies outside them.
     */
    private static final int FADE_MIN_DURATION_MS = 50;
    private static final int FADE_MAX_DURATION_MS = 5000;
    private static final int AUDIO_CACHE_MIN_MAX_MB = 64;
    private static final int CROSSFADE_MIN_DURATION_MS = 500;
    private static final int CROSSFADE_MAX_DURATION_MS = 30000;
    /**
     * Preset choices for callers. The getters and setters here enforce only the min and max
     * ranges, not membership in these arrays.
     */
    public static final int[] FADE_DURATION_OPTIONS_MS = {250, 500, 1000};
    public static final int[] CROSSFADE_DURATION_OPTIONS_MS = {2500, 5000, 7500, 12000};
    public static final int[] AUDIO_CACHE_MAX_MB_OPTIONS = {256, 512, 1024, 2048};
    public static final int[] DESKTOP_LYRICS_LINE_OPTIONS = {1, 2, 3};
    public static final int[] DESKTOP_LYRICS_FONT_OPTIONS = {14, 18, 22, 26, 30};
    public static final int[] DESKTOP_LYRICS_ALPHA_OPTIONS = {50, 70, 90, 100};

    /**
     * Null until init runs. Public methods check this before touching storage.
     */
    private static SharedPreferences prefs;
    /**
     * Holds only the WebDAV password and the S3 sk. Their getters return "" while this is null.
     */
    private static SharedPreferences secrets;

    private StateStore() {
    }

    /**
     * Defaults to false, both when the key is unset and before init.
     */
    public static boolean isAutoLoginEnabled() {
        return prefs != null && prefs.getBoolean(KEY_AUTO_LOGIN, false);
    }

    public static void setAutoLoginEnabled(boolean enabled) {
        if (prefs == null) {
            return;
        }
        prefs.edit().putBoolean(KEY_AUTO_LOGIN, enabled).apply();
    }

    /**
     * Defaults to true, and also returns true before init. This is the opposite fallback to
     * isAutoLoginEnabled.
     */
    public static boolean isStartupPlayEnabled() {
        return prefs == null || prefs.getBoolean(KEY_STARTUP_PLAY, true);
    }

    public static void setStartupPlayEnabled(boolean enabled) {
        if (prefs == null) {
            return;
        }
        prefs.edit().putBoolean(KEY_STARTUP_PLAY, enabled).apply();
    }

    public static boolean isStartupVolumeEnabled() {
        return prefs == null || prefs.getBoolean(KEY_STARTUP_VOLUME, true);
    }

    public static void setStartupVolumeEnabled(boolean enabled) {
        if (prefs == null) {
            return;
        }
        prefs.edit().putBoolean(KEY_STARTUP_VOLUME, enabled).apply();
    }

    public static boolean isRecordProgressEnabled() {
        return prefs != null && prefs.getBoolean(KEY_RECORD_PROGRESS, false);
    }

    /**
     * The flag is written first. When the flag is turned off, the saved position inside the "last"
     * record is also reset to 0, so the next restore starts from the beginning.
     */
    public static void setRecordProgressEnabled(boolean enabled) {
        if (prefs == null) {
            return;
        }
        prefs.edit().putBoolean(KEY_RECORD_PROGRESS, enabled).apply();
        if (!enabled) {
            // 关闭记录时把 last 里的 position 归零
            try {
                // With no "last" record, "{}" is parsed here. The result is a record holding only
                // position 0, which makes hasSavedState true. Parse or write errors are swallowed.
                JSONObject o = new JSONObject(prefs.getString(KEY_LAST, "{}"));
                o.put("position", 0);
                prefs.edit().putString(KEY_LAST, o.toString()).apply();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * For example, a stored 40000 lies outside 500..30000, so 5000 is returned rather than 30000.
     */
    public static int getCrossfadeDurationMs() {
        if (prefs == null) {
            return CROSSFADE_DEFAULT_DURATION_MS;
        }
        int value = prefs.getInt(KEY_CROSSFADE_DURATION_MS, CROSSFADE_DEFAULT_DURATION_MS);
        if (value >= CROSSFADE_MIN_DURATION_MS && value <= CROSSFADE_MAX_DURATION_MS) {
            return value;
        }
        return CROSSFADE_DEFAULT_DURATION_MS;
    }

    public static void setCrossfadeDurationMs(int value) {
        if (prefs == null) {
            return;
        }
        // Clamps into 500..30000 before storing. For example, 100 is stored as 500 and 45000 as
        // 30000.
        int clamped = Math.max(CROSSFADE_MIN_DURATION_MS, Math.min(CROSSFADE_MAX_DURATION_MS, value));
        prefs.edit().putInt(KEY_CROSSFADE_DURATION_MS, clamped).apply();
    }

    public static boolean isFadeEnabled() {
        return prefs == null || prefs.getBoolean(KEY_FADE_ENABLED, FADE_ENABLED_DEFAULT);
    }

    public static void setFadeEnabled(boolean enabled) {
        if (prefs == null) {
            return;
        }
        prefs.edit().putBoolean(KEY_FADE_ENABLED, enabled).apply();
    }

    public static boolean isCrossfadeEnabled() {
        return prefs == null || prefs.getBoolean(KEY_CROSSFADE_ENABLED, CROSSFADE_ENABLED_DEFAULT);
    }

    public static void setCrossfadeEnabled(boolean enabled) {
        if (prefs == null) {
            return;
        }
        prefs.edit().putBoolean(KEY_CROSSFADE_ENABLED, enabled).apply();
    }

    /**
     * Valid range is 50..5000. Out-of-range stored values read as 300.
     */
    public static int getFadeDurationMs() {
        if (prefs == null) {
            return FADE_DEFAULT_DURATION_MS;
        }
        int value = prefs.getInt(KEY_FADE_DURATION_MS, FADE_DEFAULT_DURATION_MS);
        if (value >= FADE_MIN_DURATION_MS && value <= FADE_MAX_DURATION_MS) {
            return value;
        }
        return FADE_DEFAULT_DURATION_MS;
    }

    public static void setFadeDurationMs(int value) {
        if (prefs == null) {
            return;
        }
        // For example, 10 is stored as 50 and 9000 as 5000.
        int clamped = Math.max(FADE_MIN_DURATION_MS, Math.min(FADE_MAX_DURATION_MS, value));
        prefs.edit().putInt(KEY_FADE_DURATION_MS, clamped).apply();
    }

    public static boolean isLoudnessEnabled() {
        return prefs == null || prefs.getBoolean(KEY_LOUDNESS_ENABLED, LOUDNESS_ENABLED_DEFAULT);
    }

    public static void setLoudnessEnabled(boolean enabled) {
        if (prefs == null) {
            return;
        }
        prefs.edit().putBoolean(KEY_LOUDNESS_ENABLED, enabled).apply();
    }

    public static boolean isAudioCacheEnabled() {
        return prefs == null || prefs.getBoolean(KEY_AUDIO_CACHE_ENABLED, AUDIO_CACHE_ENABLED_DEFAULT);
    }

    public static void setAudioCacheEnabled(boolean enabled) {
        if (prefs == null) {
            return;
        }
        prefs.edit().putBoolean(KEY_AUDIO_CACHE_ENABLED, enabled).apply();
    }

    /**
     * Only a lower bound is checked. A stored value under 64 reads as 512, and there is no upper
     * limit.
     */
    public static int getAudioCacheMaxMb() {
        if (prefs == null) {
            return AUDIO_CACHE_DEFAULT_MAX_MB;
        }
        int value = prefs.getInt(KEY_AUDIO_CACHE_MAX_MB, AUDIO_CACHE_DEFAULT_MAX_MB);
        return value < AUDIO_CACHE_MIN_MAX_MB ? AUDIO_CACHE_DEFAULT_MAX_MB : value;
    }

    public static void setAudioCacheMaxMb(int value) {
        if (prefs == null) {
            return;
        }
        // Raises the value to at least 64, so 10 is stored as 64. Larger values are kept as given.
        prefs.edit().putInt(KEY_AUDIO_CACHE_MAX_MB, Math.max(AUDIO_CACHE_MIN_MAX_MB, value)).apply();
    }

    /**
     * The 1024L operands make the product long. For example, 512 gives 536,870,912, and 4096 MB
     * gives 4,294,967,296, which would overflow int arithmetic.
     */
    public static long getAudioCacheMaxBytes() {
        return getAudioCacheMaxMb() * 1024L * 1024L;
    }

    /**
     * Off by default, and off before init.
     */
    public static boolean isDesktopLyricsEnabled() {
        return prefs != null && prefs.getBoolean(KEY_DESKTOP_LYRICS_ENABLED, DESKTOP_LYRICS_ENABLED_DEFAULT);
    }

    public static void setDesktopLyricsEnabled(boolean enabled) {
        if (prefs == null) {
            return;
        }
        prefs.edit().putBoolean(KEY_DESKTOP_LYRICS_ENABLED, enabled).apply();
    }

    public static int getDesktopLyricsLines() {
        if (prefs == null) {
            return DESKTOP_LYRICS_DEFAULT_LINES;
        }
        int value = prefs.getInt(KEY_DESKTOP_LYRICS_LINES, DESKTOP_LYRICS_DEFAULT_LINES);
        // Accepts 1 to 3 lines. Anything else stored reads as 2.
        return value < 1 || value > 3 ? DESKTOP_LYRICS_DEFAULT_LINES : value;
    }

    public static void setDesktopLyricsLines(int value) {
        if (prefs == null) {
            return;
        }
        prefs.edit().putInt(KEY_DESKTOP_LYRICS_LINES, Math.max(1, Math.min(3, value))).apply();
    }

    public static int getDesktopLyricsFontSp() {
        if (prefs == null) {
            return DESKTOP_LYRICS_DEFAULT_FONT_SP;
        }
        int value = prefs.getInt(KEY_DESKTOP_LYRICS_FONT_SP, DESKTOP_LYRICS_DEFAULT_FONT_SP);
        // Accepts 12..34 sp, which is wider than DESKTOP_LYRICS_FONT_OPTIONS. Outside values read
        // as 18.
        return value < 12 || value > 34 ? DESKTOP_LYRICS_DEFAULT_FONT_SP : value;
    }

    public static void setDesktopLyricsFontSp(int value) {
        if (prefs == null) {
            return;
        }
        prefs.edit().putInt(KEY_DESKTOP_LYRICS_FONT_SP, Math.max(12, Math.min(34, value))).apply();
    }

    public static int getDesktopLyricsAlpha() {
        if (prefs == null) {
            return DESKTOP_LYRICS_DEFAULT_ALPHA;
        }
        int value = prefs.getInt(KEY_DESKTOP_LYRICS_ALPHA, DESKTOP_LYRICS_DEFAULT_ALPHA);
        // Accepts 30..100. For example, a stored 20 reads as 90.
        return value < 30 || value > 100 ? DESKTOP_LYRICS_DEFAULT_ALPHA : value;
    }

    public static void setDesktopLyricsAlpha(int value) {
        if (prefs == null) {
            return;
        }
        prefs.edit().putInt(KEY_DESKTOP_LYRICS_ALPHA, Math.max(30, Math.min(100, value))).apply();
    }

    /**
     * Offsets are stored without range checks. The caller supplies the value to use when none has
     * been saved.
     */
    public static int getDesktopLyricsOffsetX(int defaultValue) {
        return prefs == null ? defaultValue : prefs.getInt(KEY_DESKTOP_LYRICS_X, defaultValue);
    }

    public static int getDesktopLyricsOffsetY(int defaultValue) {
        return prefs == null ? defaultValue : prefs.getInt(KEY_DESKTOP_LYRICS_Y, defaultValue);
    }

    public static void setDesktopLyricsOffsets(int x, int y) {
        if (prefs == null) {
            return;
        }
        // Both coordinates go through one editor, so they are applied together.
        prefs.edit()
                .putInt(KEY_DESKTOP_LYRICS_X, x)
                .putInt(KEY_DESKTOP_LYRICS_Y, y)
                .apply();
    }

    /**
     * Acts as the whitelist for the backup type, since setBackupType stores any string. An unknown
     * stored value reads as BACKUP_LOCAL.
     */
    public static String getBackupType() {
        if (prefs == null) {
            return BACKUP_LOCAL;
        }
        String value = prefs.getString(KEY_BACKUP_TYPE, BACKUP_LOCAL);
        if (BACKUP_LOCAL.equals(value) || BACKUP_WEBDAV.equals(value) || BACKUP_S3.equals(value)) {
            return value;
        }
        return BACKUP_LOCAL;
    }

    public static void setBackupType(String value) {
        if (prefs == null) {
            return;
        }
        prefs.edit().putString(KEY_BACKUP_TYPE, value).apply();
    }

    // 非敏感字段走 prefs；密码走 secrets
    public static void saveWebdavConfig(String url, String username, String password) {
        if (prefs == null) {
            return;
        }
        prefs.edit()
                .putString(KEY_WEBDAV_URL, url == null ? "" : url)
                .putString(KEY_WEBDAV_USER, username == null ? "" : username)
                .apply();
        if (secrets != null) {
            secrets.edit().putString(KEY_WEBDAV_PASS, password == null ? "" : password).apply();
        }
    }

    public static String getWebdavUrl() {
        return prefs == null ? "" : prefs.getString(KEY_WEBDAV_URL, "");
    }

    public static String getWebdavUser() {
        return prefs == null ? "" : prefs.getString(KEY_WEBDAV_USER, "");
    }

    /**
     * Reads only from the secrets file. migrateSecrets moves any older copy out of the general
     * file during init.
     */
    public static String getWebdavPass() {
        return secrets == null ? "" : secrets.getString(KEY_WEBDAV_PASS, "");
    }

    // 注意：Sk 也是敏感，走 secrets；其他非敏感走 prefs
    public static void saveS3Config(String endpoint, String bucket, String region, String ak, String sk, String key) {
        if (prefs == null) {
            return;
        }
        prefs.edit()
                .putString(KEY_S3_ENDPOINT, endpoint == null ? "" : endpoint)
                .putString(KEY_S3_BUCKET, bucket == null ? "" : bucket)
                .putString(KEY_S3_REGION, region == null ? "" : region)
                .putString(KEY_S3_AK, ak == null ? "" : ak)
                .putString(KEY_S3_KEY, key == null ? "" : key)
                .apply();
        if (secrets != null) {
            secrets.edit().putString(KEY_S3_SK, sk == null ? "" : sk).apply();
        }
    }

    public static String getS3Endpoint() { return prefs == null ? "" : prefs.getString(KEY_S3_ENDPOINT, ""); }
    public static String getS3Bucket() { return prefs == null ? "" : prefs.getString(KEY_S3_BUCKET, ""); }
    public static String getS3Region() { return prefs == null ? "" : prefs.getString(KEY_S3_REGION, ""); }
    public static String getS3Ak() { return prefs == null ? "" : prefs.getString(KEY_S3_AK, ""); }
    public static String getS3Sk() { return secrets == null ? "" : secrets.getString(KEY_S3_SK, ""); }
    public static String getS3Key() { return prefs == null ? "" : prefs.getString(KEY_S3_KEY, ""); }

    public static int getVideoBtnPos() {
        return prefs == null ? VIDEO_BTN_RIGHT_BOTTOM : prefs.getInt(KEY_VIDEO_BTN_POS, VIDEO_BTN_RIGHT_BOTTOM);
    }

    public static void setVideoBtnPos(int pos) {
        if (prefs == null) {
            return;
        }
        // Out-of-range positions are replaced, not rejected. For example, 7 is stored as
        // VIDEO_BTN_RIGHT_BOTTOM.
        if (pos < VIDEO_BTN_LEFT_TOP || pos > VIDEO_BTN_RIGHT_BOTTOM) {
            pos = VIDEO_BTN_RIGHT_BOTTOM;
        }
        prefs.edit().putInt(KEY_VIDEO_BTN_POS, pos).apply();
    }

    /**
     * Returns "" when no download directory has been chosen.
     */
    public static String getDownloadTreeUri() {
        return prefs == null ? "" : prefs.getString(KEY_DOWNLOAD_TREE_URI, "");
    }

    public static void setDownloadTreeUri(String uri) {
        if (prefs == null) {
            return;
        }
        prefs.edit().putString(KEY_DOWNLOAD_TREE_URI, uri == null ? "" : uri).apply();
    }

    // APK 下载目录独立于音频下载目录
    public static String getApkTreeUri() {
        return prefs == null ? "" : prefs.getString(KEY_APK_TREE_URI, "");
    }

    public static void setApkTreeUri(String uri) {
        if (prefs == null) {
            return;
        }
        prefs.edit().putString(KEY_APK_TREE_URI, uri == null ? "" : uri).apply();
    }

    /**
     * Builds the key "bvid#page", so bvid "abc" with page 2 gives "abc#2". Returns "" when there
     * is no bvid, and callers treat "" as nothing to look up or store.
     */
    private static String downloadedKey(BiliMedia media) {
        if (media == null || media.bvid == null || media.bvid.isEmpty()) {
            return "";
        }
        return media.bvid + "#" + media.page;
    }

    /**
     * True only when a record exists for this media's key and its uri is non-empty.
     */
    public static boolean isMediaDownloaded(BiliMedia media) {
        return !getDownloadedUri(media).isEmpty();
    }

    /**
     * Downloads are kept as one JSON object keyed by downloadedKey. Each value holds uri, display,
     * title and time. Any parse error reads as "not downloaded".
     */
    public static String getDownloadedUri(BiliMedia media) {
        if (prefs == null) {
            return "";
        }
        String key = downloadedKey(media);
        if (key.isEmpty()) {
            return "";
        }
        try {
            JSONObject all = new JSONObject(prefs.getString(KEY_DOWNLOADED_MEDIA, "{}"));
            JSONObject item = all.optJSONObject(key);
            return item == null ? "" : item.optString("uri", "");
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Replaces any earlier record for the same bvid and page. time is the wall-clock milliseconds
     * at save. Saving is skipped when there is no key or the uri is empty.
     */
    public static void saveDownloaded(BiliMedia media, String uri, String displayName) {
        if (prefs == null) {
            return;
        }
        String key = downloadedKey(media);
        if (key.isEmpty() || uri == null || uri.isEmpty()) {
            return;
        }
        try {
            JSONObject all = new JSONObject(prefs.getString(KEY_DOWNLOADED_MEDIA, "{}"));
            JSONObject item = new JSONObject();
            item.put("uri", uri);
            item.put("display", displayName == null ? "" : displayName);
            item.put("title", media.title == null ? "" : media.title);
            item.put("time", System.currentTimeMillis());
            all.put(key, item);
            prefs.edit().putString(KEY_DOWNLOADED_MEDIA, all.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes back only when the key was present, so removing an unknown media costs no write.
     */
    public static void removeDownloaded(BiliMedia media) {
        if (prefs == null) {
            return;
        }
        String key = downloadedKey(media);
        if (key.isEmpty()) {
            return;
        }
        try {
            JSONObject all = new JSONObject(prefs.getString(KEY_DOWNLOADED_MEDIA, "{}"));
            if (all.has(key)) {
                all.remove(key);
                prefs.edit().putString(KEY_DOWNLOADED_MEDIA, all.toString()).apply();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Switches to the application context before opening both files. This must run before any
     * other method has effect.
     */
    public static void init(Context context) {
        context = context.getApplicationContext();
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // 单独 prefs 存 secrets
        secrets = context.getSharedPreferences(SECRETS_PREFS, Context.MODE_PRIVATE);
        // Runs after both files are open, because the migration reads the general file and writes
        // the secrets file.
        migrateSecrets();
    }

    /**
     * Moves the WebDAV password and S3 sk from the general file into the secrets file. A value
     * already in secrets wins over the old copy. If only one old key exists, the missing one is
     * written to secrets as "" when secrets lacks it. Once the old keys are gone, later calls
     * return at the first check.
     */
    private static void migrateSecrets() {
        if (prefs == null || secrets == null) {
            return;
        }
        boolean hasOldWebdavPass = prefs.contains(KEY_WEBDAV_PASS);
        boolean hasOldS3Sk = prefs.contains(KEY_S3_SK);
        if (!hasOldWebdavPass && !hasOldS3Sk) {
            return;
        }
        SharedPreferences.Editor secretsEdit = secrets.edit();
        if (!secrets.contains(KEY_WEBDAV_PASS)) {
            secretsEdit.putString(KEY_WEBDAV_PASS, prefs.getString(KEY_WEBDAV_PASS, ""));
        }
        if (!secrets.contains(KEY_S3_SK)) {
            secretsEdit.putString(KEY_S3_SK, prefs.getString(KEY_S3_SK, ""));
        }
        secretsEdit.apply();
        // The old copies are removed only after their values have been placed in the secrets
        // editor.
        prefs.edit()
                .remove(KEY_WEBDAV_PASS)
                .remove(KEY_S3_SK)
                .apply();
    }

    /**
     * Saves the whole queue without windowing, unlike saveState. Null entries become {} so later
     * items keep their positions. Null elements in the shuffle lists are skipped. A null list
     * saves nothing.
     */
    public static void saveQueue(List<BiliMedia> list, int index, int mode,
                                 List<Integer> shuffleOrder, int shuffleOrderCursor,
                                 List<Integer> shuffleHistory, int shuffleHistoryCursor) {
        if (prefs == null || list == null) {
            return;
        }
        try {
            JSONObject o = new JSONObject();
            o.put("index", index);
            o.put("mode", mode);
            o.put("orderCursor", shuffleOrderCursor);
            o.put("historyCursor", shuffleHistoryCursor);
            o.put("order", toJsonArray(shuffleOrder));
            o.put("history", toJsonArray(shuffleHistory));
            JSONArray arr = new JSONArray();
            for (BiliMedia media : list) {
                arr.put(media == null ? new JSONObject() : media.toJson());
            }
            o.put("playlist", arr);
            prefs.edit().putString(KEY_QUEUE, o.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns null when nothing is saved, the JSON fails to parse, or the playlist is empty.
     * Cursors default to -1 and index to 0. index is not checked against the playlist length here.
     */
    public static SavedQueue loadQueue() {
        if (prefs == null) {
            return null;
        }
        String json = prefs.getString(KEY_QUEUE, "");
        if (json.isEmpty()) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(json);
            SavedQueue q = new SavedQueue();
            q.index = o.optInt("index", 0);
            q.mode = o.optInt("mode", MODE_LIST_LOOP);
            q.shuffleOrderCursor = o.optInt("orderCursor", -1);
            q.shuffleHistoryCursor = o.optInt("historyCursor", -1);
            q.shuffleOrder = toIntList(o.optJSONArray("order"));
            q.shuffleHistory = toIntList(o.optJSONArray("history"));
            JSONArray arr = o.optJSONArray("playlist");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject item = arr.optJSONObject(i);
                    // An empty object reads back as a null entry, matching how saveQueue stored
                    // null media.
                    q.playlist.add(item == null || item.length() == 0 ? null : BiliMedia.fromJson(item));
                }
            }
            if (q.playlist.isEmpty()) {
                return null;
            }
            return q;
        } catch (Exception e) {
            return null;
        }
    }

    public static void clearQueue() {
        if (prefs == null) {
            return;
        }
        prefs.edit().remove(KEY_QUEUE).apply();
    }

    /**
     * A null list gives an empty array, so "order" and "history" are always present in the saved
     * queue.
     */
    private static JSONArray toJsonArray(List<Integer> values) {
        JSONArray arr = new JSONArray();
        if (values == null) {
            return arr;
        }
        for (Integer value : values) {
            if (value != null) arr.put(value.intValue());
        }
        return arr;
    }

    /**
     * optInt yields 0 for elements that are not numbers, so a malformed entry becomes index 0
     * rather than being dropped.
     */
    private static List<Integer> toIntList(JSONArray arr) {
        List<Integer> list = new ArrayList<>();
        if (arr == null) {
            return list;
        }
        for (int i = 0; i < arr.length(); i++) {
            list.add(arr.optInt(i));
        }
        return list;
    }

    /**
     * Writes the "last" playback record, keeping at most 100 playlist entries around the current
     * song plus windowStart and totalCount. Null media in the window become {}. Any error is
     * swallowed and leaves the previous record in place.
     */
    public static void saveState(List<BiliMedia> list, int index, long position,
                                 int mode, int qualityIndex, int volume,
                                 boolean videoEnabled, long folderId, String folderTitle) {
        if (prefs == null) {
            return;
        }
        try {
            int total = list == null ? 0 : list.size();
            // 列表过长时只保存当前歌曲附近的一段窗口
            int start;
            int end;
            if (total > SAVED_PLAYLIST_WINDOW) {
                // Centers the window 50 before the current index and clamps it to the list. For
                // total 250: index 200 gives start 150 and end 250; index 10 gives start 0; index
                // 240 gives start min(150,190) = 150.
                start = Math.max(0, Math.min(total - SAVED_PLAYLIST_WINDOW, index - SAVED_WINDOW_BEFORE));
                end = start + SAVED_PLAYLIST_WINDOW;
            } else {
                start = 0;
                end = total;
            }
            int relIndex = index - start;
            // Math.max(1, ...) keeps index 0 valid for an empty window. For total 250 and index
            // 200, relIndex is 50.
            if (relIndex < 0 || relIndex >= Math.max(1, end - start)) relIndex = 0;
            int savedIndex = 0;
            // An index outside the list is saved as 0, with windowStart reset to 0.
            if (index >= 0 && index < Math.max(1, total)) {
                savedIndex = relIndex;
            } else {
                start = 0;
            }
            JSONObject o = new JSONObject();
            o.put("index", savedIndex);
            o.put("windowStart", start);
            // The full list length is stored so a restore can tell how many songs lay outside the
            // saved window.
            o.put("totalCount", total);
            // position is stored here whatever the record-progress setting is. Only savePosition
            // checks that setting.
            o.put("position", position);
            o.put("mode", mode);
            o.put("quality", qualityIndex);
            o.put("volume", volume);
            o.put("video", videoEnabled);
            o.put("folderId", folderId);
            o.put("folderTitle", folderTitle == null ? "" : folderTitle);
            JSONArray arr = new JSONArray();
            if (list != null) {
                for (int i = start; i < end; i++) {
                    BiliMedia media = list.get(i);
                    arr.put(media == null ? new JSONObject() : media.toJson());
                }
            }
            o.put("playlist", arr);
            prefs.edit().putString(KEY_LAST, o.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Merges into the existing "last" record, changing only position. It does nothing while record
     * progress is off.
     */
    public static void savePosition(long position) {
        if (prefs == null) return;
        if (!isRecordProgressEnabled()) return;
        try {
            JSONObject o = new JSONObject(prefs.getString(KEY_LAST, "{}"));
            o.put("position", position);
            prefs.edit().putString(KEY_LAST, o.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Merges only volume into the "last" record, regardless of the record-progress setting.
     * Without a record, it creates one holding only volume.
     */
    public static void saveVolume(int volume) {
        if (prefs == null) return;
        try {
            JSONObject o = new JSONObject(prefs.getString(KEY_LAST, "{}"));
            o.put("volume", volume);
            prefs.edit().putString(KEY_LAST, o.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Stored under "folder_cache_" plus the id. Null media are dropped, unlike in saveState. Ids
     * of zero or below are ignored.
     */
    public static void saveFolderCache(long folderId, List<BiliMedia> list) {
        if (prefs == null || folderId <= 0) {
            return;
        }
        try {
            JSONArray arr = new JSONArray();
            if (list != null) {
                for (BiliMedia media : list) {
                    if (media != null) arr.put(media.toJson());
                }
            }
            prefs.edit().putString("folder_cache_" + folderId, arr.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns null when there is no cache or its JSON is bad, but an empty list when an empty
     * array was saved. importBackupJson relies on this difference when recomputing media counts.
     */
    public static List<BiliMedia> loadFolderCache(long folderId) {
        if (prefs == null || folderId <= 0) {
            return null;
        }
        String json = prefs.getString("folder_cache_" + folderId, "");
        if (json.isEmpty()) {
            return null;
        }
        try {
            JSONArray arr = new JSONArray(json);
            List<BiliMedia> list = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item != null) list.add(BiliMedia.fromJson(item));
            }
            return list;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Returns null before init, when nothing is saved, or on bad JSON. Missing fields take
     * defaults, for example volume 8 and quality 0. An out-of-range index resets to 0, and media
     * is then the playlist entry at that index. With an empty playlist, media stays null.
     */
    public static SavedState loadState() {
        SavedState state = new SavedState();
        if (prefs == null) {
            return null;
        }
        String json = prefs.getString(KEY_LAST, "");
        if (json.isEmpty()) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(json);
            state.index = o.optInt("index", 0);
            state.windowStart = o.optInt("windowStart", 0);
            state.position = o.optLong("position", 0);
            state.mode = o.optInt("mode", MODE_LIST_LOOP);
            state.qualityIndex = o.optInt("quality", 0);
            state.volume = o.optInt("volume", 8);
            state.videoEnabled = o.optBoolean("video", false);
            state.folderId = o.optLong("folderId", 0);
            state.folderTitle = o.optString("folderTitle", "");

            JSONArray arr = o.optJSONArray("playlist");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject item = arr.optJSONObject(i);
                    // 空 JSON 作为 null 占位保留
                    state.playlist.add(item == null || item.length() == 0 ? null : BiliMedia.fromJson(item));
                }
            }
            // 没有 windowStart 字段的旧数据，回退到 playlist.size 作为总数
            if (o.has("windowStart")) {
                // Current records carry totalCount. If only totalCount is missing, the window size
                // is used.
                state.totalCount = o.optInt("totalCount", state.playlist.size());
            } else {
                state.totalCount = state.playlist.size();
            }
            // The index is relative to the saved window, not the full list.
            if (!state.playlist.isEmpty()) {
                if (state.index < 0) state.index = 0;
                if (state.index >= state.playlist.size()) state.index = 0;
                state.media = state.playlist.get(state.index);
            }
            return state;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Only checks that a "last" string exists. It may still fail to parse in loadState.
     */
    public static boolean hasSavedState() {
        return prefs != null && !prefs.getString(KEY_LAST, "").isEmpty();
    }

    /**
     * Null songs are skipped, and the stored count equals the number actually written. This lets
     * getLocalPlaylistCount answer without parsing the song list.
     */
    public static void saveLocalPlaylist(List<BiliMedia> songs) {
        if (prefs == null) {
            return;
        }
        try {
            JSONArray array = new JSONArray();
            int count = 0;
            if (songs != null) {
                for (BiliMedia song : songs) {
                    if (song == null) {
                        continue;
                    }
                    array.put(song.toJson());
                    count++;
                }
            }
            prefs.edit()
                    .putString(KEY_LOCAL_PLAYLIST_SONGS, array.toString())
                    .putInt(KEY_LOCAL_PLAYLIST_COUNT, count)
                    .apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns an empty list before init, when nothing is stored, or when the array fails to parse.
     * If an item fails mid-loop, items read before it are kept. Whenever parsing was attempted,
     * the stored count is rewritten to the loaded size.
     */
    public static List<BiliMedia> loadLocalPlaylist() {
        List<BiliMedia> list = new ArrayList<>();
        if (prefs == null) {
            return list;
        }
        String json = prefs.getString(KEY_LOCAL_PLAYLIST_SONGS, "");
        if (json.isEmpty()) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    list.add(BiliMedia.fromJson(item));
                }
            }
        } catch (Exception ignored) {
        }
        // 保持 count 与实际列表同步
        prefs.edit().putInt(KEY_LOCAL_PLAYLIST_COUNT, list.size()).apply();
        return list;
    }

    /**
     * -1 marks "no stored count". Then the local playlist's entry in the library supplies the
     * count, with a negative count raised to 0. The result is stored so later calls take the fast
     * path. Without such an entry, 0 is stored and returned.
     */
    public static int getLocalPlaylistCount() {
        if (prefs == null) {
            return 0;
        }
        int count = prefs.getInt(KEY_LOCAL_PLAYLIST_COUNT, -1);
        if (count >= 0) {
            return count;
        }
        List<BiliFolder> library = loadPlaylistLibrary();
        for (BiliFolder folder : library) {
            if (folder != null && folder.id == LOCAL_PLAYLIST_ID) {
                count = (int) Math.max(0L, folder.mediaCount);
                prefs.edit().putInt(KEY_LOCAL_PLAYLIST_COUNT, count).apply();
                return count;
            }
        }
        prefs.edit().putInt(KEY_LOCAL_PLAYLIST_COUNT, 0).apply();
        return 0;
    }

    /**
     * Removing the count as well makes the next getLocalPlaylistCount fall back to the library
     * entry.
     */
    public static void clearLocalPlaylist() {
        if (prefs == null) {
            return;
        }
        prefs.edit()
                .remove(KEY_LOCAL_PLAYLIST_SONGS)
                .remove(KEY_LOCAL_PLAYLIST_COUNT)
                .apply();
    }

    /**
     * Checks from strongest to weakest: same bvid when both are local, same positive localId, same
     * non-blank file path, then a metadata match. For example, two items with different paths but
     * the same file name, the same upper and mime after trimming, and equal duration count as
     * duplicates.
     */
    public static boolean isSameLocalMedia(BiliMedia left, BiliMedia right) {
        if (left == null || right == null) {
            return false;
        }
        // The bvid comparison applies only when both media report isLocal(), so an online item
        // with the same bvid does not match here.
        if (left.isLocal() && right.isLocal() && !isBlank(left.bvid) && left.bvid.equals(right.bvid)) {
            return true;
        }
        // Zero or negative localIds never match each other.
        if (left.localId > 0L && right.localId > 0L && left.localId == right.localId) {
            return true;
        }
        if (!isBlank(left.filePath) && left.filePath.equals(right.filePath)) {
            return true;
        }
        boolean hasFileName = !isBlank(left.fileName) && left.fileName.equals(right.fileName);
        // For the metadata checks, null and blank upper or mime normalize to "", so two items that
        // both lack them compare equal on that field.
        boolean hasTitle = !isBlank(left.title) && left.title.equals(right.title);
        boolean sameUpper = normalize(left.upper).equals(normalize(right.upper));
        boolean sameMime = normalize(left.mimeType).equals(normalize(right.mimeType));
        if (hasFileName && sameUpper && left.duration == right.duration && sameMime) {
            // 文件名 + upper + duration + mimeType 一致即认定重复
            return true;
        }
        // The same rule with title instead of file name, for media whose file names differ or are
        // blank.
        if (hasTitle && sameUpper && left.duration == right.duration && sameMime) {
            return true;
        }
        return false;
    }

    /**
     * Reloads and parses the blocked list on every call. Loops should load it once and use the
     * two-argument overload, as addBlockedLocalMedia does.
     */
    public static boolean isLocalMediaBlocked(BiliMedia media) {
        return isLocalMediaBlocked(media, loadBlockedLocalMedia());
    }

    public static boolean isLocalMediaBlocked(BiliMedia media, List<BiliMedia> blockedList) {
        if (media == null || blockedList == null || blockedList.isEmpty()) {
            return false;
        }
        for (BiliMedia blocked : blockedList) {
            if (isSameLocalMedia(media, blocked)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each song is checked against the growing list, so duplicates inside the same call are added
     * once. Nulls are skipped, and the whole list is written back at the end.
     */
    public static void addBlockedLocalMedia(List<BiliMedia> songs) {
        if (prefs == null || songs == null || songs.isEmpty()) {
            return;
        }
        List<BiliMedia> blocked = loadBlockedLocalMedia();
        for (BiliMedia song : songs) {
            if (song == null || isLocalMediaBlocked(song, blocked)) {
                continue;
            }
            blocked.add(song);
        }
        saveBlockedLocalMedia(blocked);
    }

    /**
     * Replaces the entire blocked list. Null entries are dropped.
     */
    public static void saveBlockedLocalMedia(List<BiliMedia> songs) {
        if (prefs == null) {
            return;
        }
        try {
            JSONArray array = new JSONArray();
            if (songs != null) {
                for (BiliMedia song : songs) {
                    if (song != null) {
                        array.put(song.toJson());
                    }
                }
            }
            prefs.edit().putString(KEY_BLOCKED_LOCAL_MEDIA, array.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns an empty list before init, when nothing is stored, or on a parse error. Items parsed
     * before a mid-loop failure are kept.
     */
    public static List<BiliMedia> loadBlockedLocalMedia() {
        List<BiliMedia> list = new ArrayList<>();
        if (prefs == null) {
            return list;
        }
        String json = prefs.getString(KEY_BLOCKED_LOCAL_MEDIA, "");
        if (json.isEmpty()) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    list.add(BiliMedia.fromJson(item));
                }
            }
        } catch (Exception ignored) {
        }
        return list;
    }

    /**
     * Whitespace-only strings count as blank.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Maps null to "" so equals can be called without null checks.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }
    /**
     * Blank entries are skipped on read. Entries are returned as stored, and
     * saveLocalFileRegexFilters already trimmed them.
     */
    public static List<String> getLocalFileRegexFilters() {
        List<String> filters = new ArrayList<>();
        if (prefs == null) {
            return filters;
        }
        String json = prefs.getString(KEY_LOCAL_FILE_REGEX_FILTERS, "");
        if (json.isEmpty()) {
            return filters;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                String item = array.optString(i, "");
                if (!item.trim().isEmpty()) {
                    filters.add(item);
                }
            }
        } catch (Exception ignored) {
        }
        return filters;
    }

    /**
     * Trims each pattern and drops blank ones. Patterns are stored as plain text without compiling
     * them.
     */
    public static void saveLocalFileRegexFilters(List<String> filters) {
        if (prefs == null) {
            return;
        }
        try {
            JSONArray array = new JSONArray();
            if (filters != null) {
                for (String filter : filters) {
                    if (filter != null && !filter.trim().isEmpty()) {
                        array.put(filter.trim());
                    }
                }
            }
            prefs.edit().putString(KEY_LOCAL_FILE_REGEX_FILTERS, array.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Trims the input first and compares it exactly with stored entries. A duplicate returns
     * without writing, and a new pattern is appended at the end.
     */
    public static void addLocalFileRegexFilter(String filter) {
        if (filter == null || filter.trim().isEmpty()) {
            return;
        }
        String value = filter.trim();
        List<String> filters = getLocalFileRegexFilters();
        for (String item : filters) {
            if (item.equals(value)) {
                return;
            }
        }
        filters.add(value);
        saveLocalFileRegexFilters(filters);
    }

    /**
     * Matches the argument exactly against stored, already-trimmed text, so " a" will not remove
     * "a". Only the last match is removed, and the list is rewritten even when nothing matched.
     */
    public static void removeLocalFileRegexFilter(String filter) {
        if (filter == null) {
            return;
        }
        List<String> filters = getLocalFileRegexFilters();
        for (int i = filters.size() - 1; i >= 0; i--) {
            if (filter.equals(filters.get(i))) {
                filters.remove(i);
                break;
            }
        }
        saveLocalFileRegexFilters(filters);
    }

    public static void clearLocalFileRegexFilters() {
        if (prefs == null) {
            return;
        }
        prefs.edit().remove(KEY_LOCAL_FILE_REGEX_FILTERS).apply();
    }

    /**
     * URI, name and display path are written together in one editor. Nulls become "".
     */
    public static void setLocalScanDirectory(String uri, String name, String displayPath) {
        if (prefs == null) {
            return;
        }
        prefs.edit()
                .putString(KEY_LOCAL_SCAN_DIR_URI, uri == null ? "" : uri)
                .putString(KEY_LOCAL_SCAN_DIR_NAME, name == null ? "" : name)
                .putString(KEY_LOCAL_SCAN_DIR_PATH, displayPath == null ? "" : displayPath)
                .apply();
    }

    public static String getLocalScanDirectoryUri() {
        return prefs == null ? "" : prefs.getString(KEY_LOCAL_SCAN_DIR_URI, "");
    }

    public static String getLocalScanDirectoryName() {
        return prefs == null ? "" : prefs.getString(KEY_LOCAL_SCAN_DIR_NAME, "");
    }

    public static String getLocalScanDirectoryPath() {
        return prefs == null ? "" : prefs.getString(KEY_LOCAL_SCAN_DIR_PATH, "");
    }

    /**
     * Clears all three scan-directory keys together, so the getters return "" again.
     */
    public static void clearLocalScanDirectory() {
        if (prefs == null) {
            return;
        }
        prefs.edit()
                .remove(KEY_LOCAL_SCAN_DIR_URI)
                .remove(KEY_LOCAL_SCAN_DIR_NAME)
                .remove(KEY_LOCAL_SCAN_DIR_PATH)
                .apply();
    }
    /**
     * Keeps stored order. A JSON error stops reading, leaving the entries parsed before it, or an
     * empty list if the array itself is unreadable.
     */
    public static List<BiliFolder> loadPlaylistLibrary() {
        List<BiliFolder> list = new ArrayList<>();
        if (prefs == null) {
            return list;
        }
        String json = prefs.getString(KEY_PLAYLISTS, "");
        if (json.isEmpty()) {
            return list;
        }
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item != null) list.add(BiliFolder.fromJson(item));
            }
        } catch (JSONException ignored) {
        }
        return list;
    }

    /**
     * Replaces the whole library. Null folders are dropped.
     */
    public static void savePlaylistLibrary(List<BiliFolder> list) {
        if (prefs == null) {
            return;
        }
        try {
            JSONArray arr = new JSONArray();
            if (list != null) {
                for (BiliFolder item : list) {
                    if (item != null) arr.put(item.toJson());
                }
            }
            prefs.edit().putString(KEY_PLAYLISTS, arr.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Replaces the first folder with the same id in place, keeping library order, or appends a new
     * one. For the local playlist, a stored custom title overwrites the incoming folder's title
     * before saving, so a rename survives later upserts. The passed object itself is modified.
     */
    public static void upsertPlaylist(BiliFolder folder) {
        if (folder == null) {
            return;
        }
        List<BiliFolder> list = loadPlaylistLibrary();
        if (folder.id == LOCAL_PLAYLIST_ID) {
            String exactTitle = getLocalPlaylistTitle();
            if (!exactTitle.isEmpty()) {
                folder.title = exactTitle;
            }
        }
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id == folder.id) {
                list.set(i, folder);
                savePlaylistLibrary(list);
                return;
            }
        }
        list.add(folder);
        savePlaylistLibrary(list);
    }

    /**
     * Trims the title. A null or blank title returns false. For the local playlist, the title is
     * stored under its own key first. If that playlist has no library entry yet, one is created
     * with the current song count. For any other id, false is returned when it is not in the
     * library.
     */
    public static boolean renamePlaylist(long id, String nextTitle) {
        if (prefs == null || nextTitle == null) {
            return false;
        }
        String title = nextTitle.trim();
        if (title.isEmpty()) {
            return false;
        }
        if (id == LOCAL_PLAYLIST_ID) {
            prefs.edit().putString(KEY_LOCAL_PLAYLIST_TITLE, title).apply();
        }
        List<BiliFolder> list = loadPlaylistLibrary();
        for (int i = 0; i < list.size(); i++) {
            BiliFolder folder = list.get(i);
            if (folder != null && folder.id == id) {
                folder.title = title;
                savePlaylistLibrary(list);
                return true;
            }
        }
        if (id == LOCAL_PLAYLIST_ID) {
            BiliFolder folder = new BiliFolder();
            folder.id = LOCAL_PLAYLIST_ID;
            folder.title = title;
            folder.mediaCount = getLocalPlaylistCount();
            folder.cover = "";
            list.add(folder);
            savePlaylistLibrary(list);
            return true;
        }
        return false;
    }

    /**
     * Returns "" when no custom title is set, which upsertPlaylist treats as "keep the incoming
     * title".
     */
    public static String getLocalPlaylistTitle() {
        if (prefs == null) {
            return "";
        }
        String title = prefs.getString(KEY_LOCAL_PLAYLIST_TITLE, "");
        return title == null ? "" : title.trim();
    }

    /**
     * Removes the first folder with this id and clears the local playlist's custom title. The
     * folder cache and removed list stored for that id are left in place. The library is rewritten
     * even when no entry matched.
     */
    public static void removePlaylist(long id) {
        if (id == LOCAL_PLAYLIST_ID && prefs != null) {
            prefs.edit().remove(KEY_LOCAL_PLAYLIST_TITLE).apply();
        }
        List<BiliFolder> list = loadPlaylistLibrary();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id == id) {
                list.remove(i);
                break;
            }
        }
        savePlaylistLibrary(list);
    }

    /**
     * Dead bvids are kept in one JSON array in insertion order. Empty strings are skipped.
     */
    public static List<String> loadDeadBvids() {
        List<String> result = new ArrayList<>();
        if (prefs == null) {
            return result;
        }
        String json = prefs.getString("dead_bvids", "");
        if (json.isEmpty()) {
            return result;
        }
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                String bvid = arr.optString(i, "");
                if (!bvid.isEmpty()) {
                    result.add(bvid);
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Parses the full stored list on every call.
     */
    public static boolean isDeadBvid(String bvid) {
        if (prefs == null || bvid == null || bvid.isEmpty()) {
            return false;
        }
        return loadDeadBvids().contains(bvid);
    }

    // 超过 DEAD_BVID_MAX 时踢掉最早加入的
    public static void addDeadBvid(String bvid) {
        if (prefs == null || bvid == null || bvid.isEmpty()) {
            return;
        }
        List<String> list = loadDeadBvids();
        if (list.contains(bvid)) {
            return;
        }
        list.add(bvid);
        while (list.size() > DEAD_BVID_MAX) {
            list.remove(0);
        }
        saveDeadBvids(list);
    }

    /**
     * Does not check prefs itself. Its caller already returned early when prefs was null.
     */
    private static void saveDeadBvids(List<String> list) {
        try {
            JSONArray arr = new JSONArray();
            if (list != null) {
                for (String bvid : list) {
                    if (bvid != null && !bvid.isEmpty()) arr.put(bvid);
                }
            }
            prefs.edit().putString("dead_bvids", arr.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes every cached media with this bvid and returns how many were removed. When any were
     * removed, the cache is saved and the folder's library mediaCount is set to the new cache
     * size.
     */
    public static int removeBvidFromFolderCache(long folderId, String bvid) {
        if (prefs == null || folderId <= 0 || bvid == null || bvid.isEmpty()) {
            return 0;
        }
        List<BiliMedia> cache = loadFolderCache(folderId);
        if (cache == null || cache.isEmpty()) {
            return 0;
        }
        int removed = 0;
        Iterator<BiliMedia> it = cache.iterator();
        while (it.hasNext()) {
            BiliMedia item = it.next();
            if (item != null && bvid.equals(item.bvid)) {
                it.remove();
                removed++;
            }
        }
        if (removed == 0) {
            return 0;
        }
        saveFolderCache(folderId, cache);
        List<BiliFolder> folders = loadPlaylistLibrary();
        for (BiliFolder f : folders) {
            if (f.id == folderId) {
                f.mediaCount = cache.size();
                savePlaylistLibrary(folders);
                break;
            }
        }
        return removed;
    }

    /**
     * Rejects folder id 0 but accepts negative ids, including the local playlist's. The result is
     * a set, so stored order is not kept.
     */
    public static Set<String> loadRemovedBvids(long folderId) {
        Set<String> set = new HashSet<>();
        if (prefs == null || folderId == 0) {
            return set;
        }
        String json = prefs.getString(KEY_REMOVED_BVIDS_PREFIX + folderId, "");
        if (json == null || json.isEmpty()) {
            return set;
        }
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                String bvid = arr.optString(i, "");
                if (bvid != null && !bvid.isEmpty()) {
                    set.add(bvid);
                }
            }
        } catch (Exception ignored) {
        }
        return set;
    }

    public static boolean isBvidRemovedFromPlaylist(long folderId, String bvid) {
        if (bvid == null || bvid.isEmpty()) {
            return false;
        }
        return loadRemovedBvids(folderId).contains(bvid);
    }

    // 按 folderId 隔离 removedBvids；每个歌单最多 REMOVED_BVID_MAX 条
    public static void addRemovedBvids(long folderId, List<String> bvids) {
        if (prefs == null || folderId == 0 || bvids == null || bvids.isEmpty()) {
            return;
        }
        List<String> list = new ArrayList<>(loadRemovedBvids(folderId));
        for (String bvid : bvids) {
            if (bvid == null || bvid.isEmpty()) {
                continue;
            }
            if (!list.contains(bvid)) {
                list.add(bvid);
            }
        }
        while (list.size() > REMOVED_BVID_MAX) list.remove(0);
        saveRemovedBvids(folderId, list);
    }

    public static void clearRemovedBvids(long folderId) {
        if (prefs == null || folderId == 0) {
            return;
        }
        prefs.edit().remove(KEY_REMOVED_BVIDS_PREFIX + folderId).apply();
    }

    /**
     * Copies the key set before iterating, then removes every removed-list key through one editor.
     * The editor is applied only if at least one key matched.
     */
    public static void clearAllRemovedBvids() {
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        boolean changed = false;
        List<String> keys = new ArrayList<>(prefs.getAll().keySet());
        for (String key : keys) {
            if (key != null && key.startsWith(KEY_REMOVED_BVIDS_PREFIX)) {
                editor.remove(key);
                changed = true;
            }
        }
        if (changed) {
            editor.apply();
        }
    }

    /**
     * Like saveDeadBvids, this relies on its callers having checked prefs.
     */
    private static void saveRemovedBvids(long folderId, List<String> list) {
        try {
            JSONArray arr = new JSONArray();
            if (list != null) {
                for (String bvid : list) {
                    if (bvid != null && !bvid.isEmpty()) arr.put(bvid);
                }
            }
            prefs.edit().putString(KEY_REMOVED_BVIDS_PREFIX + folderId, arr.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Batch form of removeBvidFromFolderCache. The bvids are collected into a set first, and null
     * or empty ones are ignored. The return value and the mediaCount update work the same way. A
     * non-positive id yields 0, because loadFolderCache returns null for it.
     */
    public static int removeBvidsFromFolderCache(long folderId, List<String> bvids) {
        if (prefs == null || folderId == 0 || bvids == null || bvids.isEmpty()) {
            return 0;
        }
        Set<String> remove = new HashSet<>();
        for (String bvid : bvids) {
            if (bvid != null && !bvid.isEmpty()) {
                remove.add(bvid);
            }
        }
        if (remove.isEmpty()) {
            return 0;
        }
        List<BiliMedia> cache = loadFolderCache(folderId);
        if (cache == null || cache.isEmpty()) {
            return 0;
        }
        int removed = 0;
        Iterator<BiliMedia> it = cache.iterator();
        while (it.hasNext()) {
            BiliMedia media = it.next();
            if (media != null && media.bvid != null && remove.contains(media.bvid)) {
                it.remove();
                removed++;
            }
        }
        if (removed == 0) {
            return 0;
        }
        saveFolderCache(folderId, cache);
        List<BiliFolder> folders = loadPlaylistLibrary();
        for (BiliFolder folder : folders) {
            if (folder != null && folder.id == folderId) {
                folder.mediaCount = cache.size();
                savePlaylistLibrary(folders);
                break;
            }
        }
        return removed;
    }

    // 非空的密码/sk 导出时替换为占位符
    private static String redactSecret(String secret) {
        return secret == null || secret.isEmpty() ? "" : REDACTED;
    }

    /**
     * Builds a version 1 JSON document. It holds the library, caches and removed lists for folders
     * in the library, the listed settings with secrets redacted, and the result of
     * SongLibraryStore.exportJson(). Folders without a cache or removed list are omitted from
     * those two maps. Any exception gives null.
     */
    public static String exportBackupJson() {
        try {
            JSONObject root = new JSONObject();
            root.put("version", 1);

            List<BiliFolder> playlists = loadPlaylistLibrary();
            JSONArray playlistArr = new JSONArray();
            for (BiliFolder f : playlists) {
                playlistArr.put(f.toJson());
            }
            root.put("playlists", playlistArr);

            JSONObject caches = new JSONObject();
            for (BiliFolder f : playlists) {
                List<BiliMedia> cache = loadFolderCache(f.id);
                if (cache == null || cache.isEmpty()) {
                    continue;
                }
                JSONArray medias = new JSONArray();
                for (BiliMedia media : cache) {
                    medias.put(media.toJson());
                }
                // Map keys are folder ids written as strings. importBackupJson parses them back
                // with Long.parseLong.
                caches.put(String.valueOf(f.id), medias);
            }
            root.put("caches", caches);

            JSONObject removed = new JSONObject();
            for (BiliFolder f : playlists) {
                Set<String> bvids = loadRemovedBvids(f.id);
                if (bvids.isEmpty()) {
                    continue;
                }
                JSONArray arr = new JSONArray();
                for (String bvid : bvids) {
                    arr.put(bvid);
                }
                removed.put(String.valueOf(f.id), arr);
            }
            root.put("removedBvids", removed);

            JSONObject settings = new JSONObject();
            settings.put("autoLogin", isAutoLoginEnabled());
            settings.put("startupPlay", isStartupPlayEnabled());
            settings.put("startupVolume", isStartupVolumeEnabled());
            settings.put("audioCacheEnabled", isAudioCacheEnabled());
            settings.put("audioCacheMaxMb", getAudioCacheMaxMb());
            settings.put("videoBtnPos", getVideoBtnPos());
            settings.put("backupType", getBackupType());
            // 密码类字段用占位符，导入时识别后保留本地已有值
            settings.put("webdavUrl", getWebdavUrl());
            settings.put("webdavUser", getWebdavUser());
            settings.put("webdavPass", redactSecret(getWebdavPass()));
            settings.put("s3Endpoint", getS3Endpoint());
            settings.put("s3Bucket", getS3Bucket());
            settings.put("s3Region", getS3Region());
            settings.put("s3Ak", getS3Ak());
            settings.put("s3Sk", redactSecret(getS3Sk()));
            settings.put("s3Key", getS3Key());
            JSONArray localFilters = new JSONArray();
            for (String filter : getLocalFileRegexFilters()) {
                localFilters.put(filter);
            }
            settings.put("localFileRegexFilters", localFilters);
            root.put("settings", settings);

            // songLibrary 也纳入备份
            root.put("songLibrary", SongLibraryStore.exportJson());
            return root.toString();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Restores in a fixed order: library, caches, removed lists, settings, then songLibrary. Each
     * step writes as it goes, so a failure partway returns false with earlier steps already saved.
     * Settings pass through the normal setters and are clamped the same way.
     */
    public static boolean importBackupJson(String json) {
        if (prefs == null || json == null || json.isEmpty()) {
            return false;
        }
        try {
            JSONObject root = new JSONObject(json);

            JSONArray playlistArr = root.optJSONArray("playlists");
            List<BiliFolder> list = new ArrayList<>();
            if (playlistArr != null) {
                for (int i = 0; i < playlistArr.length(); i++) {
                    JSONObject item = playlistArr.optJSONObject(i);
                    if (item != null) {
                        list.add(BiliFolder.fromJson(item));
                    }
                }
            }
            // The library is replaced even when the backup lists no playlists, which leaves it
            // empty.
            savePlaylistLibrary(list);

            JSONObject caches = root.optJSONObject("caches");
            if (caches != null) {
                Iterator<String> it = caches.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    JSONArray arr = caches.optJSONArray(key);
                    if (arr == null) continue;
                    List<BiliMedia> cache = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject item = arr.optJSONObject(i);
                        if (item != null) {
                            BiliMedia media = BiliMedia.fromJson(item);
                            // Media with no bvid are kept. Media whose bvid is in the local dead
                            // list are dropped. isDeadBvid parses that list again for each media.
                            if (media != null && (media.bvid == null || media.bvid.isEmpty() || !isDeadBvid(media.bvid))) {
                                cache.add(media);
                            }
                        }
                    }
                    try {
                        // Keys that are not numbers are skipped. Caches for ids not in the library
                        // are still saved, and existing caches for ids absent from the backup are
                        // left untouched.
                        long folderId = Long.parseLong(key);
                        saveFolderCache(folderId, cache);
                    } catch (NumberFormatException ignored) {
                    }
                }
                // Counts are recomputed only after every cache is written. Folders with no stored
                // cache keep the mediaCount from the backup.
                for (BiliFolder f : list) {
                    List<BiliMedia> cache = loadFolderCache(f.id);
                    if (cache != null) {
                        f.mediaCount = cache.size();
                    }
                }
                savePlaylistLibrary(list);
            }

            // Every existing removed list is cleared first, so folders absent from the backup end
            // up with none.
            clearAllRemovedBvids();
            JSONObject removed = root.optJSONObject("removedBvids");
            if (removed != null) {
                Iterator<String> it = removed.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    long folderId;
                    try {
                        folderId = Long.parseLong(key);
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    JSONArray arr = removed.optJSONArray(key);
                    if (arr == null) continue;
                    List<String> bvids = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        String bvid = arr.optString(i, "");
                        if (bvid != null && !bvid.isEmpty()) {
                            bvids.add(bvid);
                        }
                    }
                    // addRemovedBvids applies the per-folder cap and ignores folder id 0.
                    addRemovedBvids(folderId, bvids);
                }
            }

            JSONObject settings = root.optJSONObject("settings");
            if (settings != null) {
                if (settings.has("autoLogin")) {
                    boolean autoLogin;
                    try {
                        autoLogin = settings.optBoolean("autoLogin", false);
                    } catch (Exception ignored) {
                        return false;
                    }
                    setAutoLoginEnabled(autoLogin);
                }
                if (settings.has("startupPlay")) {
                    setStartupPlayEnabled(settings.optBoolean("startupPlay", true));
                }
                if (settings.has("startupVolume")) {
                    setStartupVolumeEnabled(settings.optBoolean("startupVolume", true));
                }
                if (settings.has("audioCacheEnabled")) {
                    setAudioCacheEnabled(settings.optBoolean("audioCacheEnabled", AUDIO_CACHE_ENABLED_DEFAULT));
                }
                if (settings.has("audioCacheMaxMb")) {
                    // setAudioCacheMaxMb raises values below 64, so a restored 10 becomes 64.
                    setAudioCacheMaxMb(settings.optInt("audioCacheMaxMb", AUDIO_CACHE_DEFAULT_MAX_MB));
                }
                if (settings.has("videoBtnPos")) {
                    setVideoBtnPos(settings.optInt("videoBtnPos", VIDEO_BTN_RIGHT_BOTTOM));
                }
                if (settings.has("backupType")) {
                    // Stored unvalidated. getBackupType maps unknown values to BACKUP_LOCAL when
                    // read.
                    setBackupType(settings.optString("backupType", BACKUP_LOCAL));
                }
                // 识别占位符，保留本地已有密码；否则按备份值覆盖
                if (settings.has("webdavUrl") || settings.has("webdavUser") || settings.has("webdavPass")) {
                    String pass = settings.optString("webdavPass", "");
                    if (REDACTED.equals(pass)) {
                        pass = getWebdavPass();
                    }
                    saveWebdavConfig(
                            settings.optString("webdavUrl", ""),
                            settings.optString("webdavUser", ""),
                            pass);
                }
                // Same rule for S3: if any key is present, all six fields are rewritten, and a
                // placeholder sk keeps the local sk.
                if (settings.has("s3Endpoint") || settings.has("s3Bucket") || settings.has("s3Region")
                        || settings.has("s3Ak") || settings.has("s3Sk") || settings.has("s3Key")) {
                    String sk = settings.optString("s3Sk", "");
                    if (REDACTED.equals(sk)) {
                        sk = getS3Sk();
                    }
                    saveS3Config(
                            settings.optString("s3Endpoint", ""),
                            settings.optString("s3Bucket", ""),
                            settings.optString("s3Region", ""),
                            settings.optString("s3Ak", ""),
                            sk,
                            settings.optString("s3Key", ""));
                }
                // Blank patterns are dropped, and saveLocalFileRegexFilters trims the rest. A
                // present but empty array clears all filters.
                if (settings.has("localFileRegexFilters")) {
                    JSONArray filters = settings.optJSONArray("localFileRegexFilters");
                    List<String> localFilters = new ArrayList<>();
                    if (filters != null) {
                        for (int i = 0; i < filters.length(); i++) {
                            String filter = filters.optString(i, "");
                            if (!filter.trim().isEmpty()) {
                                localFilters.add(filter);
                            }
                        }
                    }
                    saveLocalFileRegexFilters(localFilters);
                }
            }

            // 恢复 songLibrary
            SongLibraryStore.importJson(root.optJSONArray("songLibrary"));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Result of loadQueue. The cursors are -1 when the saved JSON lacked them, and playlist may
     * contain null entries.
     */
    public static class SavedQueue {
        public List<BiliMedia> playlist = new ArrayList<>();
        public int index;
        public int mode;
        public List<Integer> shuffleOrder = new ArrayList<>();
        public int shuffleOrderCursor;
        public List<Integer> shuffleHistory = new ArrayList<>();
        public int shuffleHistoryCursor;
    }

    /**
     * Result of loadState. The playlist holds only the saved window, so windowStart + index is the
     * song's position in the full list of totalCount entries. media is the entry at index, or
     * null.
     */
    public static class SavedState {
        public List<BiliMedia> playlist = new ArrayList<>();
        public BiliMedia media;
        public int index;
        // windowStart 记录保存窗口在总播放列表中的起始下标
        public int windowStart;
        public int totalCount;
        public long position;
        public int mode;
        public int qualityIndex;
        public int volume;
        public boolean videoEnabled;
        public long folderId;
        public String folderTitle = "";
    }
}
