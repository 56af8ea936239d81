/*
 * Serializes a lyric set under short keys ("source", "title", "lrc", "keyword", "time") and
 * rebuilds it from them. Only rawLrc is persisted, and fromJson reparses it into lines on every
 * load. As a result, lines never appears in toJson output, and changes made to lines without
 * updating rawLrc are lost after a save and reload.
 */
package com.gg.bmusic.model;

import com.gg.bmusic.util.LyricsParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 歌词模型：保存来源、歌曲信息和原始 LRC 文本，时间轴由 rawLrc 解析得到。
 */
public class Lyrics {

    public String sourceName = "";
    public String songTitle = "";
    public String artist = "";
    public String rawLrc = "";
    public String matchedKeyword = "";
    public long fetchedAt = 0;
    /**
     * Starts as an empty list so callers can test isEmpty on a freshly constructed object;
     * fromJson replaces it with the parser's result.
     */
    public List<LyricsLine> lines = new ArrayList<>();

    public static Lyrics fromJson(JSONObject obj) {
        Lyrics lyrics = new Lyrics();
        lyrics.sourceName = obj.optString("source", "");
        lyrics.songTitle = obj.optString("title", "");
        lyrics.artist = obj.optString("artist", "");
        lyrics.rawLrc = obj.optString("lrc", "");
        lyrics.matchedKeyword = obj.optString("keyword", "");
        lyrics.fetchedAt = obj.optLong("time", 0);
        // Parsing must come after rawLrc is assigned, since lines is derived only from that text.
        lyrics.lines = LyricsParser.parse(lyrics.rawLrc);
        return lyrics;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("source", sourceName == null ? "" : sourceName);
        obj.put("title", songTitle == null ? "" : songTitle);
        obj.put("artist", artist == null ? "" : artist);
        obj.put("lrc", rawLrc == null ? "" : rawLrc);
        obj.put("keyword", matchedKeyword == null ? "" : matchedKeyword);
        obj.put("time", fetchedAt);
        return obj;
    }
}
