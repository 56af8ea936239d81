/*
 * Carries an uploader's id, name, signature, fan count and avatar. fromSearchItem maps a user
 * search result, preferring "uname", then "name", then a label built from the mid, e.g. "UID 42"
 * when both keys are missing.
 */
package com.gg.bmusic.model;

import com.gg.bmusic.util.Utils;

import org.json.JSONObject;

public class BiliUser {

    public long mid;
    public String name;
    public String sign;
    public long fans;
    public String face;

    public BiliUser() {
    }

    public BiliUser(long mid, String name) {
        this.mid = mid;
        this.name = name;
    }

    public static BiliUser fromSearchItem(JSONObject obj) {
        BiliUser u = new BiliUser();
        u.mid = obj.optLong("mid");
        u.name = obj.optString("uname", obj.optString("name", "UID " + u.mid));
        u.sign = obj.optString("usign", "");
        u.fans = obj.optLong("fans", 0);
        u.face = Utils.normalizeUrl(obj.optString("upic", ""));
        return u;
    }
}
