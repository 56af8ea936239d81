/*
 * Queries MediaStore for device audio and turns each accepted row into a TYPE_LOCAL BiliMedia
 * whose filePath is a content URI. A SQL selection keeps rows with positive duration that are
 * either music-flagged or not ringtones, notifications or alarms, optionally limited to a folder
 * prefix. Java checks then run per row: the call-recording heuristic always; the IS_MUSIC,
 * duration, size and regex filters only when applyLocalFilters is set; then the supported-type
 * test and the block list. Settings are read from StateStore once before the query, and results
 * are sorted by title then artist, ignoring case.
 */
package com.gg.bmusic.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.gg.bmusic.model.BiliMedia;
import com.gg.bmusic.storage.StateStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * 使用 MediaStore 扫描设备音频文件
 */
public final class LocalMusicScanner {
    private static final Set<String> SUPPORTED_EXTS = new HashSet<>(Arrays.asList(
            "mp3", "flac", "m4a", "aac", "wav", "ogg", "oga", "opus", "wma", "mka", "ape", "mp4", "3gp", "amr"
    ));

    /** 默认过滤时长不足 30 秒的短音频（铃声、提示音等） */
    public static final long DEFAULT_MIN_DURATION_MS = 30_000L;
    /** 默认过滤体积不足 256KB 的音频文件 */
    public static final long DEFAULT_MIN_SIZE_BYTES = 256L * 1024L;

    private LocalMusicScanner() {
    }

    /**
     * Full scan with both the block list and the local filters applied.
     */
    public static List<BiliMedia> scan(Context context) {
        return scan(context, true, true);
    }

    /**
     * The single flag controls both the block list and the local filters.
     */
    public static List<BiliMedia> scan(Context context, boolean excludeBlockedLocal) {
        return scan(context, excludeBlockedLocal, excludeBlockedLocal);
    }

    /**
     * @param excludeBlockedLocal 是否排除黑名单里的本地媒体
     * @param applyLocalFilters   是否应用 IS_MUSIC/时长/体积/正则过滤
     */
    public static List<BiliMedia> scan(Context context, boolean excludeBlockedLocal, boolean applyLocalFilters) {
        return scan(context, excludeBlockedLocal, applyLocalFilters, null);
    }

    /**
     * @param folderFilter 按文件夹路径（相对 primary 根，如 "Music/Albums/"）限定
     *                     扫描范围；为空则不限定，全库扫描。
     */
    public static List<BiliMedia> scan(Context context, boolean excludeBlockedLocal, boolean applyLocalFilters,
                                       String folderFilter) {
        // Always returns a list, never null; a null context gives an empty one.
        List<BiliMedia> media = new ArrayList<>();
        if (context == null) {
            return media;
        }

        Context appContext = context.getApplicationContext();
        // Loaded once per scan and null when blocking is off; the block check below reads this
        // list instead of reloading it.
        List<BiliMedia> blockedLocals = excludeBlockedLocal ? StateStore.loadBlockedLocalMedia() : null;
        List<Pattern> excludePatterns = applyLocalFilters
                ? compileRegexFilters(StateStore.getLocalFileRegexFilters()) : null;
        // Android 10（API 29）起用 RELATIVE_PATH 代替 DATA 字段取路径。
        final boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        final List<String> cols = new ArrayList<>();
        cols.add(MediaStore.Audio.Media._ID);
        cols.add(MediaStore.Audio.Media.TITLE);
        cols.add(MediaStore.Audio.Media.ARTIST);
        cols.add(MediaStore.Audio.Media.DURATION);
        cols.add(MediaStore.Audio.Media.MIME_TYPE);
        cols.add(MediaStore.Audio.Media.DISPLAY_NAME);
        cols.add(MediaStore.Audio.Media.SIZE);
        cols.add(MediaStore.Audio.Media.IS_MUSIC);
        // On API 29 and up the path column is RELATIVE_PATH (e.g. "Music/"), on older devices DATA
        // (an absolute path); either value feeds the call-recording heuristic.
        cols.add(scoped ? MediaStore.Audio.Media.RELATIVE_PATH : MediaStore.Audio.Media.DATA);
        final String[] projection = cols.toArray(new String[0]);
        // This SQL filter applies even when applyLocalFilters is false; only the Java-side filters
        // depend on that flag.
        final StringBuilder selection = new StringBuilder(
                MediaStore.Audio.Media.DURATION + " > 0 AND ("
                        + MediaStore.Audio.Media.IS_MUSIC + " != 0 "
                        // 非音乐标记的条目只在不是铃声/通知/闹钟时保留
                        + "OR (" + MediaStore.Audio.Media.IS_RINGTONE + " = 0 AND "
                        + MediaStore.Audio.Media.IS_NOTIFICATION + " = 0 AND "
                        + MediaStore.Audio.Media.IS_ALARM + " = 0)"
                        + ")");
        final List<String> selectionArgs = new ArrayList<>();
        // Normalisation example: "/Music/Albums" becomes "Music/Albums/", and "///" becomes empty
        // and adds no filter. The trailing "%" makes the match a prefix, so subfolders are
        // included.
        if (!TextUtils.isEmpty(folderFilter)) {
            String rel = folderFilter;
            while (rel.startsWith("/")) {
                rel = rel.substring(1);
            }
            if (!TextUtils.isEmpty(rel)) {
                if (!rel.endsWith("/")) {
                    rel = rel + "/";
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Android 10 及以上：按相对路径前缀匹配。
                    selection.append(" AND ").append(MediaStore.Audio.Media.RELATIVE_PATH).append(" LIKE ? ESCAPE '\\'");
                    // Escaping keeps "My_Music/" literal instead of letting "_" match any
                    // character.
                    selectionArgs.add(escapeLike(rel) + "%");
                } else {
                    // Android 9 及以下：通过绝对路径前缀匹配同一文件夹。
                    @SuppressWarnings("deprecation")
                    String root = Environment.getExternalStorageDirectory().getAbsolutePath();
                    selection.append(" AND ").append(MediaStore.Audio.Media.DATA).append(" LIKE ? ESCAPE '\\'");
                    // Older devices match the absolute path, built as the storage root plus the
                    // relative folder.
                    selectionArgs.add(escapeLike(root + "/" + rel) + "%");
                }
            }
        }

        Cursor cursor = null;
        try {
            ContentResolver resolver = appContext.getContentResolver();
            // With no folder filter the selection has no placeholder, so null arguments are
            // passed.
            String[] argsArr = selectionArgs.isEmpty() ? null : selectionArgs.toArray(new String[0]);
            cursor = resolver.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    selection.toString(),
                    argsArr,
                    MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC"
            );

            // A null cursor means the provider could not be queried; the empty list is returned.
            if (cursor == null) {
                return media;
            }

            // A missing column throws here, and the outer catch then returns an empty list.
            int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            int titleIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
            int artistIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
            int durationIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
            int mimeIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE);
            int displayNameIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
            int sizeIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);
            int isMusicIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC);
            int pathIndex = scoped
                    ? cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.RELATIVE_PATH)
                    : cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);

            while (cursor.moveToNext()) {
                long id = cursor.getLong(idIndex);
                String title = cursor.getString(titleIndex);
                String displayName = cursor.getString(displayNameIndex);
                String mimeType = cursor.getString(mimeIndex);
                long duration = cursor.getLong(durationIndex);
                long size = cursor.getLong(sizeIndex);
                int isMusic = cursor.getInt(isMusicIndex);
                String pathValue = cursor.getString(pathIndex);

                // 通话录音是误导性来源：无论是否做用户过滤，都优先排除。
                if (isLikelyCallRecording(displayName, title, pathValue, mimeType)) {
                    continue;
                }

                // 仅在 applyLocalFilters 时应用 IS_MUSIC、时长、体积与正则过滤。
                if (applyLocalFilters) {
                    // 跳过未标记为音乐的条目
                    if (isMusic == 0) {
                        continue;
                    }
                    // 跳过短音频（多数为铃声 / 通知 / 提示音）
                    if (duration < DEFAULT_MIN_DURATION_MS) {
                        continue;
                    }
                    // 跳过过小的音频文件
                    if (size < DEFAULT_MIN_SIZE_BYTES) {
                        continue;
                    }
                    // 用户自定义正则过滤（匹配文件名）
                    if (matchesAnyRegex(displayName, excludePatterns)) {
                        continue;
                    }
                }
                if (!isSupported(displayName, mimeType)) {
                    continue;
                }

                // Falls back to the display name without its extension, e.g. "song.flac" gives
                // "song".
                if (TextUtils.isEmpty(title)) {
                    title = stripExtension(displayName);
                }
                if (TextUtils.isEmpty(title)) {
                    title = "本地音乐";
                }

                BiliMedia item = new BiliMedia();
                item.type = BiliMedia.TYPE_LOCAL;
                item.localId = id;
                item.id = id;
                // Both id and localId hold the MediaStore id, and bvid becomes "local:" plus that
                // id.
                item.bvid = "local:" + id;
                item.cid = 0L;
                item.title = title;
                item.upper = cursor.getString(artistIndex);
                // Milliseconds become whole seconds: 245,678 ms gives 245.
                item.duration = Math.max(0L, duration / 1000L);
                item.mimeType = mimeType == null ? "" : mimeType;
                Uri contentUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                item.filePath = contentUri.toString();
                item.fileName = displayName == null ? "" : displayName;
                item.size = Math.max(0L, size);
                item.cover = "";
                // The block check runs last, against the list loaded before the query.
                if (!excludeBlockedLocal || !StateStore.isLocalMediaBlocked(item, blockedLocals)) {
                    media.add(item);
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Re-sorted in Java by title, then by artist, ignoring case, with null fields compared as
        // empty strings.
        Collections.sort(media, new Comparator<BiliMedia>() {
            @Override
            public int compare(BiliMedia a, BiliMedia b) {
                String titleA = a.title == null ? "" : a.title;
                String titleB = b.title == null ? "" : b.title;
                int compare = titleA.compareToIgnoreCase(titleB);
                if (compare != 0) {
                    return compare;
                }
                String artistA = a.upper == null ? "" : a.upper;
                String artistB = b.upper == null ? "" : b.upper;
                return artistA.compareToIgnoreCase(artistB);
            }
        });
        return media;
    }

    /**
     * 判断一首本地音频是否像通话录音。
     */
    public static boolean isLikelyCallRecording(BiliMedia media) {
        if (media == null) {
            return false;
        }
        return isLikelyCallRecording(media.fileName, media.title, media.filePath, media.mimeType);
    }

    /**
     * The path is lowercased, its backslashes become slashes, and it is wrapped in slashes, so the
     * relative path "Recordings/" becomes "/recordings/" and matches. Display name and title are
     * joined with a space and tested by plain substring, so any name containing both "call" and
     * "record" is flagged.
     */
    private static boolean isLikelyCallRecording(String displayName, String title,
                                                 String pathValue, String mimeType) {
        String name = ((displayName == null ? "" : displayName) + " "
                + (title == null ? "" : title)).toLowerCase(Locale.ROOT);
        String path = (pathValue == null ? "" : pathValue).toLowerCase(Locale.ROOT)
                .replace('\\', '/');
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        if (!path.endsWith("/")) {
            path = path + "/";
        }

        if (path.contains("/recordings/")
                || path.contains("/recording/")
                || path.contains("recorder")
                || path.contains("/callrecord")
                || path.contains("/call_record")
                || path.contains("/call_rec")
                || path.contains("/callrec")
                || path.contains("/call recording")
                || path.contains("/call/")
                || path.contains("/通话")
                || path.contains("/录音")
                || path.contains("/电话录音")) {
            return true;
        }

        return name.contains("通话")
                || name.contains("录音")
                || name.contains("电话录音")
                || name.contains("recording")
                || name.contains("recorder")
                || name.contains("voice record")
                || name.contains("voice_record")
                || name.contains("call recording")
                || name.contains("callrecord")
                || name.contains("call_record")
                || name.contains("callrec")
                || name.contains("call-recording")
                || name.contains("call_")
                || name.contains("call-")
                || name.contains("phone call")
                || name.contains("phone_call")
                || name.contains("voice call")
                || name.contains("voice_call")
                || (name.contains("call") && name.contains("record"));
    }

    /**
     * Patterns are trimmed and compiled case-insensitively with Unicode case folding; blank
     * entries and invalid syntax are skipped silently, so one bad pattern does not disable the
     * others.
     */
    private static List<Pattern> compileRegexFilters(List<String> regex) {
        List<Pattern> out = new ArrayList<>();
        if (regex == null || regex.isEmpty()) {
            return out;
        }
        for (String pattern : regex) {
            if (pattern == null || pattern.trim().isEmpty()) {
                continue;
            }
            try {
                out.add(Pattern.compile(
                        pattern.trim(),
                        Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE
                ));
            } catch (PatternSyntaxException ignored) {
            }
        }
        return out;
    }

    /**
     * A null name, null list or empty list never matches.
     */
    private static boolean matchesAnyRegex(String text, List<Pattern> regex) {
        if (text == null || regex == null || regex.isEmpty()) {
            return false;
        }
        for (Pattern p : regex) {
            if (p.matcher(text).find()) {
                return true;
            }
        }
        return false;
    }

    /** 对 LIKE 参数做转义（使用 ESCAPE '\\'），避免 % _ \ 被当成通配符。 */
    private static String escapeLike(String s) {
        if (s == null) {
            return "";
        }
        // Backslash is escaped first so the escapes added for % and _ are not doubled: "a_b%"
        // becomes "a\_b\%".
        return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    private static boolean isSupported(String displayName, String mimeType) {
        if (mimeType != null && mimeType.toLowerCase(Locale.ROOT).startsWith("audio/")) {
            return true;
        }
        return SUPPORTED_EXTS.contains(extensionOf(displayName));
    }

    /**
     * The dot must come after the last path separator and must not be the final character: "x.MP3"
     * gives "mp3", while "song." and "a.b/c" give "".
     */
    private static String extensionOf(String displayName) {
        if (TextUtils.isEmpty(displayName)) {
            return "";
        }
        int slash = Math.max(displayName.lastIndexOf('/'), displayName.lastIndexOf('\\'));
        int dot = displayName.lastIndexOf('.');
        if (dot <= slash || dot == displayName.length() - 1) {
            return "";
        }
        return displayName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * Only a dot after the last separator is cut, so ".mp3" becomes "" and scan then uses the
     * default title.
     */
    private static String stripExtension(String displayName) {
        if (TextUtils.isEmpty(displayName)) {
            return "";
        }
        int slash = Math.max(displayName.lastIndexOf('/'), displayName.lastIndexOf('\\'));
        int dot = displayName.lastIndexOf('.');
        if (dot <= slash) {
            return displayName;
        }
        return displayName.substring(0, dot);
    }
}
