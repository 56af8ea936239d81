/*
 * Builds folder records from two JSON shapes and writes them back. The two-argument fromJson reads
 * an API item, where the id may sit under "id" or "media_id" and the caller supplies the collected
 * flag. toJson writes camel-case keys with null strings turned into empty ones. The one-argument
 * fromJson reads that output back, so saved folders round-trip.
 */
package com.gg.bmusic.model;

import com.gg.bmusic.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class BiliFolder {

    public long id;
    public String title;
    public long mediaCount;
    public String cover;
    public boolean collected;

    public static BiliFolder fromJson(JSONObject obj, boolean collected) {
        BiliFolder folder = new BiliFolder();
        // "id" wins over "media_id", and a missing pair gives 0.
        folder.id = obj.optLong("id", obj.optLong("media_id", 0));
        folder.title = obj.optString("title", "收藏夹");
        folder.mediaCount = obj.optLong("media_count", 0);
        folder.cover = Utils.normalizeUrl(obj.optString("cover", ""));
        folder.collected = collected;
        return folder;
    }

    public static BiliFolder fromJson(JSONObject obj) {
        BiliFolder folder = new BiliFolder();
        folder.id = obj.optLong("id", 0);
        folder.title = obj.optString("title", "收藏夹");
        // The stored key is read first, with the snake-case key as a fallback so API-shaped
        // objects also parse.
        folder.mediaCount = obj.optLong("mediaCount", obj.optLong("media_count", 0));
        folder.cover = Utils.normalizeUrl(obj.optString("cover", ""));
        folder.collected = obj.optBoolean("collected", false);
        return folder;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("id", id);
        obj.put("title", title == null ? "" : title);
        obj.put("mediaCount", mediaCount);
        obj.put("cover", cover == null ? "" : cover);
        obj.put("collected", collected);
        return obj;
    }
}
