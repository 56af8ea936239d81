/*
 * The constructor and toJson both turn null into an empty string. Because of this,
 * fromJson(toJson()) reproduces name and artist exactly, and fields set directly to null still
 * serialize as empty strings.
 */
package com.gg.bmusic.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一首歌：歌曲名 + 歌手。
 */
public class SongEntry {

    public String name = "";
    public String artist = "";

    public SongEntry() {
    }

    public SongEntry(String name, String artist) {
        this.name = name == null ? "" : name;
        this.artist = artist == null ? "" : artist;
    }

    public static SongEntry fromJson(JSONObject obj) {
        return new SongEntry(obj.optString("name", ""), obj.optString("artist", ""));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("name", name == null ? "" : name);
        obj.put("artist", artist == null ? "" : artist);
        return obj;
    }
}
