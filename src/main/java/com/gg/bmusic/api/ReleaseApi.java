/*
 * Asks the Gitee releases API for up to 50 releases of a fixed repository and reports the newest
 * one that is neither a draft nor a prerelease. checkLatest sends the request on the shared client
 * from BiliApi and reads the body on OkHttp's callback thread. It then posts all outcome handling,
 * including status checks and JSON parsing, to the main thread, so ReleaseCallback methods run
 * there. The newest release is picked with compareVersions, which compares up to four numeric
 * groups that parseVersion pulls from each tag.
 */
package com.gg.bmusic.api;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gitee Release 检查。
 */
public final class ReleaseApi {

    private ReleaseApi() {}

    public static final String OWNER = "example-owner";
    public static final String REPO = "b-music";
    public static final String RELEASES_PAGE = "https://gitee.com/" + OWNER + "/" + REPO + "/releases";

    /** Gitee 私人令牌（可选）。留空走公共接口。 */
    private static final String ACCESS_TOKEN = "";

    private static final String RELEASES_API =
            "https://gitee.com/api/v5/repos/" + OWNER + "/" + REPO + "/releases?per_page=50"
                    + (ACCESS_TOKEN.isEmpty() ? "" : "&access_token=" + ACCESS_TOKEN);

    /**
     * Handler bound to the main looper; every callback in checkLatest is delivered through it.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    public interface ReleaseCallback {
        void onError(String msg);
        /**
         * apkUrl may be null when the chosen release has no asset with a non-empty download URL.
         */
        void onResult(String tag, String body, String apkUrl, String htmlUrl);
    }

    /** 查最新正式发布（忽略 prerelease / draft），返回 tag、描述、APK 附件 URL、Release 页面 URL。 */
    public static void checkLatest(final ReleaseCallback cb) {
        OkHttpClient client = BiliApi.getHttpClient();
        // Without an initialized shared client, the error is still posted, so it arrives on the
        // main thread like the other outcomes.
        if (client == null) {
            main.post(new Runnable() {
                @Override public void run() { cb.onError("网络组件未初始化"); }
            });
            return;
        }
        Request req = new Request.Builder().url(RELEASES_API)
                .header("User-Agent", BiliApi.UA)
                .header("Accept", "application/json, text/plain, */*")
                .build();
        client.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, final IOException e) {
                final String msg = e.getMessage() == null ? "网络错误" : e.getMessage();
                main.post(new Runnable() { @Override public void run() { cb.onError(msg); } });
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                final String body;
                // try-with-resources closes the body, and a read failure is routed through
                // onFailure so it is reported the same way as a failed call.
                try (ResponseBody rb = response.body()) {
                    body = rb == null ? "" : rb.string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                // Status and code are copied into finals before closing, because the posted
                // Runnable runs later on the main thread.
                final boolean ok = response.isSuccessful();
                final int code = response.code();
                response.close();
                main.post(new Runnable() {
                    @Override public void run() {
                        if (!ok) {
                            // 404 and 403 get specific messages; any other non-2xx status is
                            // reported as "HTTP" plus its code.
                            if (code == 404) {
                                cb.onError("未找到版本信息（仓库可能尚未发布 Release）");
                            } else if (code == 403) {
                                cb.onError("更新服务繁忙（请求过于频繁），请稍后重试");
                            } else {
                                cb.onError("HTTP " + code);
                            }
                            return;
                        }
                        try {
                            JSONArray arr = new JSONArray(body);
                            String bestTag = "";
                            JSONObject best = null;
                            // Keeps the highest tag among the remaining releases; the strict >
                            // keeps the earlier item when two tags compare equal.
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject item = arr.optJSONObject(i);
                                if (item == null) continue;
                                if (item.optBoolean("draft", false)) continue;
                                if (item.optBoolean("prerelease", false)) continue;
                                String tag = item.optString("tag_name", "").trim();
                                if (tag.isEmpty()) continue;
                                // Example: with tags "v1.2.9" then "v1.2.10", parseVersion gives
                                // [1,2,9,0] and [1,2,10,0], so the later item becomes best.
                                if (best == null || compareVersions(tag, bestTag) > 0) {
                                    best = item;
                                    bestTag = tag;
                                }
                            }
                            if (best == null) {
                                cb.onError("仓库暂无正式发布版本");
                                return;
                            }
                            String tag = best.optString("tag_name", "").trim();
                            String releaseNotes = best.optString("body", "");
                            String pageUrl = best.optString("html_url", "").trim();
                            // A release without html_url falls back to the repository's releases
                            // page.
                            if (pageUrl.isEmpty()) pageUrl = RELEASES_PAGE;
                            if (tag.isEmpty()) { cb.onError("未找到发布版本"); return; }

                            // APK 附件：优先 .apk，找不到退到第一个 asset
                            String apk = null;
                            JSONArray assets = best.optJSONArray("assets");
                            if (assets != null) {
                                for (int i = 0; i < assets.length(); i++) {
                                    JSONObject a = assets.optJSONObject(i);
                                    if (a == null) continue;
                                    String u = a.optString("browser_download_url", "").trim();
                                    if (u.isEmpty()) continue;
                                    // Takes the first non-empty URL, then lets each later ".apk"
                                    // URL overwrite it: for assets a.zip, b.apk, c.apk the result
                                    // is c.apk, and with no .apk it stays a.zip.
                                    if (apk == null || u.endsWith(".apk")) apk = u;
                                }
                            }
                            cb.onResult(tag, releaseNotes, apk, pageUrl);
                        } catch (Exception e) {
                            // Malformed JSON, or a digit group too large for parseInt inside
                            // compareVersions, ends here with the parse-failure message.
                            cb.onError("响应解析失败");
                        }
                    }
                });
            }
        });
    }

    /** 比较两个版本号，返回 >0 表示 a 更新。 */
    public static int compareVersions(String a, String b) {
        // Missing groups count as 0, so "1.2" equals "1.2.0", and groups after the fourth are
        // ignored.
        int[] pa = parseVersion(a);
        int[] pb = parseVersion(b);
        for (int i = 0; i < 4; i++) {
            if (pa[i] != pb[i]) return Integer.compare(pa[i], pb[i]);
        }
        return 0;
    }

    private static final Pattern DIGITS = Pattern.compile("\\d+");

    private static int[] parseVersion(String v) {
        int[] p = new int[4];
        if (v == null) return p;
        Matcher m = DIGITS.matcher(v);
        int idx = 0;
        // Non-digit text is skipped entirely, so "v2.0-beta3" parses as [2,0,3,0]; a null version
        // yields all zeros.
        while (m.find() && idx < 4) {
            p[idx++] = Integer.parseInt(m.group());
        }
        return p;
    }
}
