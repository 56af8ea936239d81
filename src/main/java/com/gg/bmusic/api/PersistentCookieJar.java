/*
 * Stores OkHttp cookies as a string set in a private SharedPreferences file and returns them for
 * each request. Each entry is a cookie's string form, with its host and a tab in front when the
 * cookie is host-only. Every read-modify-write of the set runs under one lock object, so the load,
 * edit and save steps of concurrent calls do not interleave. cookieHeaderFor and setCookie go
 * through loadForRequest and saveFromResponse, while clearLoginCookies edits the set directly.
 */
package com.gg.bmusic.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * 持久化到 SharedPreferences 的 OkHttp CookieJar。
 *
 * 过期的 Cookie 不会随请求下发；会话 Cookie 只要未过期也会保存。
 */
public class PersistentCookieJar implements CookieJar {

    private static final String PREFS = "bili_cookies";
    private static final String KEY = "cookies";

    private final SharedPreferences prefs;
    private final Object lock = new Object();

    public PersistentCookieJar(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private Set<String> loadRaw() {
        // Returns a copy, because the set SharedPreferences hands out must not be modified in
        // place; callers may change the copy freely.
        return new HashSet<>(prefs.getStringSet(KEY, new HashSet<String>()));
    }

    private void saveRaw(Set<String> raw) {
        // apply() writes in the background; a fresh copy is handed over so later edits to raw
        // cannot reach the saved value.
        prefs.edit().putStringSet(KEY, new HashSet<>(raw)).apply();
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        synchronized (lock) {
            // Every entry is reparsed against this url on each call; an entry whose host prefix
            // names another host comes back null and is skipped.
            Set<String> raw = loadRaw();
            for (String s : raw) {
                try {
                    Cookie c = parseStored(url, s);
                    if (c == null) continue;
                    // 未过期才下发
                    if (c.expiresAt() > now && c.matches(url)) {
                        out.add(c);
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return out;
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        if (cookies == null || cookies.isEmpty()) return;
        synchronized (lock) {
            // The set is loaded once, edited for every incoming cookie and saved once at the end.
            Set<String> raw = loadRaw();
            long now = System.currentTimeMillis();
            // An expired persistent cookie still removes the older entry with its key;
            // loadForRequest then withholds it, so that key stops being sent.
            for (Cookie c : cookies) {
                // 先移除同 domain/path/name 的旧版本，保证替换而不是累加
                Iterator<String> it = raw.iterator();
                // An entry that throws while parsing is dropped here as well, so the next save
                // leaves it out.
                while (it.hasNext()) {
                    String s = it.next();
                    try {
                        Cookie old = parseStored(url, s);
                        if (old != null && sameKey(old, c)) it.remove();
                    } catch (Exception ignored) {
                        it.remove();
                    }
                }
                // 会话 cookie（persistent=false）也一起存，只要未过期
                if (c.persistent() || c.expiresAt() > now) {
                    // A host-only cookie's string carries no domain, so its host is kept in front.
                    raw.add(c.hostOnly() ? c.domain() + "\t" + c : c.toString());
                }
            }
            saveRaw(raw);
        }
    }

    /** Entries stored as "host\tcookie" belong to that host alone. */
    private static Cookie parseStored(HttpUrl url, String s) {
        // Example: for an entry "h\tk=v; path=/", the cookie is parsed only when url.host() equals
        // "h", otherwise null is returned; an entry without a tab is parsed as it is.
        int tab = s.indexOf('\t');
        if (tab < 0) return Cookie.parse(url, s);
        return s.substring(0, tab).equals(url.host()) ? Cookie.parse(url, s.substring(tab + 1)) : null;
    }

    /**
     * Value and expiry are not compared, so a new value with the same name, domain and path
     * replaces the old cookie.
     */
    private static boolean sameKey(Cookie a, Cookie b) {
        return a.name().equals(b.name())
                && a.domain().equals(b.domain())
                && a.path().equals(b.path());
    }

    /** 手动写入一条 Cookie，有效期一年。 */
    public void setCookie(String name, String value, String domain) {
        // 去掉开头的 "."，作为 Cookie domain 和虚拟 URL 的主机名
        String cd = domain;
        // Example: ".x.com" becomes "x.com"; because the builder sets a domain, the cookie is not
        // host-only and is stored without a host prefix.
        if (cd != null && cd.startsWith(".")) cd = cd.substring(1);
        HttpUrl url = HttpUrl.parse("https://" + cd);
        // An unparseable host ends the call without storing anything.
        if (url == null) return;
        // Expiry is now plus 365 days in milliseconds; the long literal keeps the product from
        // overflowing int.
        Cookie c = new Cookie.Builder()
                .name(name)
                .value(value)
                .domain(cd)
                .path("/")
                .expiresAt(System.currentTimeMillis() + 365L * 24 * 3600 * 1000)
                .build();
        // 保存（需要用一次虚拟 URL 让 jar 匹配 domain）
        saveFromResponse(url, Collections.singletonList(c));
    }

    /** 清除登录相关 Cookie（SESSDATA / bili_jct / DedeUserID）。 */
    public void clearLoginCookies() {
        synchronized (lock) {
            Set<String> raw = loadRaw();
            Iterator<String> it = raw.iterator();
            while (it.hasNext()) {
                // Matching is a case-insensitive substring test on the whole stored string, so the
                // three words count wherever they appear in the entry.
                String s = it.next().toLowerCase(Locale.ROOT);
                if (s.contains("sessdata") || s.contains("bili_jct") || s.contains("dedeuserid")) {
                    it.remove();
                }
            }
            saveRaw(raw);
        }
    }

    /** 拼装 Cookie 头：`name=value; name2=value2` */
    public String cookieHeaderFor(HttpUrl url) {
        StringBuilder sb = new StringBuilder();
        // Only unexpired cookies that match url are joined; with none, the result is an empty
        // string.
        for (Cookie c : loadForRequest(url)) {
            if (sb.length() > 0) sb.append("; ");
            sb.append(c.name()).append('=').append(c.value());
        }
        return sb.toString();
    }
}
