/*
 * Stores measured loudness per content key in a private SharedPreferences file, through a static
 * handle that init must set before any other call has an effect. Until then, and for empty keys,
 * reads return NaN, which hasMeasured treats as not measured, and writes are dropped.
 */
package com.gg.bmusic.storage;

import android.content.Context;
import android.content.SharedPreferences;

public final class LoudnessStore {

    public static final float LUFS_UNKNOWN = 1000f;

    private static final String PREFS = "bmusic_loudness";
    private static SharedPreferences prefs;
    /**
     * Serialises this class's reads and writes of prefs.
     */
    private static final Object LOCK = new Object();

    private LoudnessStore() {}

    public static void init(Context context) {
        // Only the first call with a context has an effect; later calls keep the existing handle.
        if (prefs != null || context == null) return;
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static float getLufs(String contentKey) {
        if (prefs == null || contentKey == null || contentKey.isEmpty()) return Float.NaN;
        synchronized (LOCK) {
            return prefs.getFloat(contentKey, Float.NaN);
        }
    }

    public static void setLufs(String contentKey, float lufs) {
        if (prefs == null || contentKey == null || contentKey.isEmpty()) return;
        synchronized (LOCK) {
            // apply commits in memory at once and writes to disk in the background.
            prefs.edit().putFloat(contentKey, lufs).apply();
        }
    }

    public static boolean hasMeasured(String contentKey) {
        return !Float.isNaN(getLufs(contentKey));
    }

    /**
     * Example: songId abc, type 1 and qn 80 give abc#1:q80; without qn the key is abc#1.
     */
    public static String keyOf(String songId, int songType, String qn) {
        if (songId == null || songId.isEmpty()) return "";
        if (qn == null || qn.isEmpty()) return songId + "#" + songType;
        return songId + "#" + songType + ":q" + qn;
    }

    public static void clear() {
        if (prefs == null) return;
        synchronized (LOCK) {
            prefs.edit().clear().apply();
        }
    }

    public static int count() {
        if (prefs == null) return 0;
        synchronized (LOCK) {
            // Counts every stored key, whatever its value.
            return prefs.getAll().size();
        }
    }
}
