/*
 * Holds one playable track, either a remote entry (TYPE_BILI) or a file on the device
 * (TYPE_LOCAL), and converts it between JSON shapes. fromResource maps an API list item and
 * fromJson reads what toJson wrote. asLocalCopy derives a local entry that points at a given path.
 * mergeView later fills fields that are still unset from a fuller detail object without
 * overwriting values already present.
 */
package com.gg.bmusic.model;

import com.gg.bmusic.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class BiliMedia {

    public static final int TYPE_BILI = 0;
    public static final int TYPE_LOCAL = 1;

    public long id;
    public String bvid;
    public long cid;
    public String title;
    public String cover;
    public String upper;
    public long duration;
    public int page = 1;
    public int type = TYPE_BILI;
    public long localId;
    public String filePath;
    public String mimeType;
    public String fileName;
    public long size;

    public boolean isLocal() {
        return type == TYPE_LOCAL;
    }

    /**
     * Maps an API list item: bvid falls back to "bv_id" and the uploader name comes from the
     * nested "upper" object. cid is not read here, so it stays 0 until mergeView supplies it.
     */
    public static BiliMedia fromResource(JSONObject obj) {
        BiliMedia m = new BiliMedia();
        m.id = obj.optLong("id");
        m.bvid = obj.optString("bvid", obj.optString("bv_id", ""));
        m.title = obj.optString("title", "未知标题");
        m.cover = Utils.normalizeUrl(obj.optString("cover", ""));
        JSONObject up = obj.optJSONObject("upper");
        m.upper = up != null ? up.optString("name", "") : "";
        m.duration = obj.optLong("duration", 0);
        return m;
    }

    /**
     * Inverse of toJson; page defaults to 1 and type to TYPE_BILI, so records saved without those
     * keys load as first-page remote entries.
     */
    public static BiliMedia fromJson(JSONObject obj) {
        BiliMedia m = new BiliMedia();
        m.id = obj.optLong("id");
        m.bvid = obj.optString("bvid");
        m.cid = obj.optLong("cid");
        m.title = obj.optString("title");
        m.cover = obj.optString("cover");
        m.upper = obj.optString("upper");
        m.duration = obj.optLong("duration");
        m.page = obj.optInt("page", 1);
        m.type = obj.optInt("type", TYPE_BILI);
        m.localId = obj.optLong("localId");
        m.filePath = obj.optString("filePath", "");
        m.mimeType = obj.optString("mimeType", "");
        m.fileName = obj.optString("fileName", "");
        m.size = obj.optLong("size");
        return m;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("id", id);
        obj.put("bvid", bvid == null ? "" : bvid);
        obj.put("cid", cid);
        obj.put("title", title == null ? "" : title);
        obj.put("cover", cover == null ? "" : cover);
        obj.put("upper", upper == null ? "" : upper);
        obj.put("duration", duration);
        obj.put("page", page);
        obj.put("type", type);
        obj.put("localId", localId);
        obj.put("filePath", filePath == null ? "" : filePath);
        obj.put("mimeType", mimeType == null ? "" : mimeType);
        obj.put("fileName", fileName == null ? "" : fileName);
        obj.put("size", size);
        return obj;
    }

    /**
     * Field-by-field copy with type forced to TYPE_LOCAL and filePath replaced by path; the
     * receiver itself is left unchanged.
     */
    public BiliMedia asLocalCopy(String path) {
        BiliMedia copy = new BiliMedia();
        copy.id = id;
        copy.bvid = bvid;
        copy.cid = cid;
        copy.title = title;
        copy.cover = cover;
        copy.upper = upper;
        copy.duration = duration;
        copy.page = page;
        copy.type = TYPE_LOCAL;
        copy.localId = localId;
        copy.filePath = path;
        copy.mimeType = mimeType;
        copy.fileName = fileName;
        copy.size = size;
        return copy;
    }

    /**
     * Each field is taken from data only while unset: cid or duration at zero or below, or title,
     * cover or upper null or empty. For example, a track with cid 0 and title "A" gets cid from
     * data but keeps "A".
     */
    public void mergeView(JSONObject data) {
        if (cid <= 0) cid = data.optLong("cid");
        if (duration <= 0) duration = data.optLong("duration");
        if (title == null || title.isEmpty()) title = data.optString("title", title);
        // The detail object names the cover "pic"; when that key is absent, the current null or
        // empty cover is passed through normalizeUrl instead.
        if (cover == null || cover.isEmpty()) cover = Utils.normalizeUrl(data.optString("pic", cover));
        if (upper == null || upper.isEmpty()) {
            JSONObject owner = data.optJSONObject("owner");
            if (owner != null) upper = owner.optString("name", "");
        }
    }
}
