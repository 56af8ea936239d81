/*
 * Moves the app state, exported by StateStore as JSON, to one of three places and back: a fixed
 * local file, a WebDAV address taken as the backup file itself, or an S3 object. Backups export
 * first and then write or upload the bytes. Restores read or download the text and hand it to
 * StateStore, whose verdict decides success. Remote calls share one client and one execute helper,
 * which turns any non-2xx status into an IOException naming the service and code. S3 requests are
 * signed by hand with AWS Signature Version 4.
 */
package com.gg.bmusic.util;

import android.content.Context;

import com.gg.bmusic.storage.StateStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 备份与恢复：把 {@link StateStore#exportBackupJson()} 的内容写到本地文件、WebDAV 或 S3，
 * 恢复时读回并交给 {@link StateStore#importBackupJson(String)}。失败时抛出异常，消息用于提示。
 */
public final class BackupHelper {

    /**
     * The file name under the directory chosen by localFile; each local backup overwrites it.
     */
    private static final String LOCAL_FILE = "bmusic_backup.json";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Used as the signed payload hash of a request without a body, so a GET needs no hashing of
     * its own.
     */
    private static final String EMPTY_SHA256 =
            "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855";

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    private BackupHelper() {
    }

    // === 本地 ===
    public static void backupLocal(Context context) throws IOException {
        // The export runs before the file is opened, so a failed export leaves an earlier backup
        // untouched.
        byte[] data = exportJson().getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = new FileOutputStream(localFile(context))) {
            out.write(data);
        }
    }

    public static void restoreLocal(Context context) throws IOException {
        File file = localFile(context);
        if (!file.isFile()) throw new IOException("没有找到本地备份：" + file.getAbsolutePath());
        importJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static File localFile(Context context) {
        // External app storage is preferred; internal storage is used when it is unavailable or
        // its directory cannot be created.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) dir = context.getFilesDir();
        if (!dir.exists() && !dir.mkdirs()) dir = context.getFilesDir();
        return new File(dir, LOCAL_FILE);
    }

    // === WebDAV：地址即备份文件 ===
    public static void backupWebdav(String url, String user, String pass) throws IOException {
        // PUT replaces whatever is at the address. Basic credentials are encoded as UTF-8 so that
        // non-ASCII names and passwords work.
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", Credentials.basic(user, pass, StandardCharsets.UTF_8))
                .put(RequestBody.create(exportJson(), JSON))
                .build();
        execute(request, "WebDAV");
    }

    public static void restoreWebdav(String url, String user, String pass) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", Credentials.basic(user, pass, StandardCharsets.UTF_8))
                .get()
                .build();
        // A missing response body arrives here as an empty string, and StateStore then judges it.
        importJson(execute(request, "WebDAV"));
    }

    // === S3（Signature V4） ===
    public static void backupS3(String endpoint, String bucket, String region, String ak, String sk, String key)
            throws IOException {
        byte[] body = exportJson().getBytes(StandardCharsets.UTF_8);
        execute(s3Request("PUT", endpoint, bucket, region, ak, sk, key, body), "S3");
    }

    public static void restoreS3(String endpoint, String bucket, String region, String ak, String sk, String key)
            throws IOException {
        importJson(execute(s3Request("GET", endpoint, bucket, region, ak, sk, key, null), "S3"));
    }

    private static Request s3Request(String method, String endpoint, String bucket, String region,
                                     String ak, String sk, String key, byte[] body) throws IOException {
        // A blank region falls back to us-east-1, which then also enters the signing scope.
        if (region == null || region.isEmpty()) region = "us-east-1";
        String path = "/" + encodePath(key);
        String base;
        // Without an endpoint the bucket becomes part of the host name and the path holds only the
        // encoded key.
        if (endpoint == null || endpoint.isEmpty()) {
            base = "https://" + bucket + ".s3." + region + ".amazonaws.com";
        } else {
            // A given endpoint, such as a self-hosted server, is addressed path-style.
            base = (endpoint.contains("://") ? endpoint : "https://" + endpoint).replaceAll("/+$", "");
            path = "/" + encodePath(bucket) + path;
        }
        HttpUrl url = HttpUrl.parse(base + path);
        if (url == null) throw new IOException("S3 地址无效：" + base);
        // The signed host must match the Host header OkHttp sends, so the port is added only when
        // it differs from the scheme default: 9000 is kept, 443 on https is not.
        String host = url.host() + (url.port() == HttpUrl.defaultPort(url.scheme()) ? "" : ":" + url.port());

        // A fresh formatter for each call formats in UTC with US digits. The first 8 characters of
        // its output are the scope date.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String amzDate = format.format(new Date());
        String day = amzDate.substring(0, 8);
        String payloadHash = body == null ? EMPTY_SHA256 : hex(sha256(body));

        String signedHeaders = "host;x-amz-content-sha256;x-amz-date";
        // The canonical request holds the method, the encoded path, an empty query, the three
        // lowercase sorted headers and a blank line, then the signed header list and the payload
        // hash. It must match the headers actually sent below.
        String canonical = method + "\n" + url.encodedPath() + "\n\n"
                + "host:" + host + "\n"
                + "x-amz-content-sha256:" + payloadHash + "\n"
                + "x-amz-date:" + amzDate + "\n\n"
                + signedHeaders + "\n" + payloadHash;
        String scope = day + "/" + region + "/s3/aws4_request";
        String toSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n"
                + hex(sha256(canonical.getBytes(StandardCharsets.UTF_8)));
        // The signing key chains HMACs over date, region, service and the fixed terminator,
        // starting from the secret prefixed with AWS4.
        byte[] signingKey = hmac(hmac(hmac(hmac(("AWS4" + sk).getBytes(StandardCharsets.UTF_8), day),
                region), "s3"), "aws4_request");
        String signature = hex(hmac(signingKey, toSign));

        // The headers sent carry the same date and payload hash that were signed. OkHttp adds Host
        // from the URL itself.
        return new Request.Builder()
                .url(url)
                .header("x-amz-date", amzDate)
                .header("x-amz-content-sha256", payloadHash)
                .header("Authorization", "AWS4-HMAC-SHA256 Credential=" + ak + "/" + scope
                        + ", SignedHeaders=" + signedHeaders + ", Signature=" + signature)
                .method(method, body == null ? null : RequestBody.create(body, JSON))
                .build();
    }

    private static String encodePath(String value) {
        StringBuilder sb = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            // Each UTF-8 byte is handled alone, so é becomes %C3%A9. Slashes are kept, so a key
            // with folders keeps its path segments.
            char c = (char) (b & 0xFF);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~' || c == '/') {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.US, "%%%02X", b & 0xFF));
            }
        }
        return sb.toString();
    }

    private static byte[] sha256(byte[] data) throws IOException {
        try {
            // Checked algorithm exceptions are wrapped so that callers deal only with IOException.
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static byte[] hmac(byte[] key, String data) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format(Locale.US, "%02x", b & 0xFF));
        return sb.toString();
    }

    // === 公共 ===
    private static String exportJson() throws IOException {
        String json = StateStore.exportBackupJson();
        // A null export becomes an exception, so nothing empty is written or uploaded.
        if (json == null) throw new IOException("导出备份数据失败");
        return json;
    }

    private static void importJson(String json) throws IOException {
        if (!StateStore.importBackupJson(json)) throw new IOException("备份数据无效");
    }

    private static String execute(Request request, String service) throws IOException {
        // The body is read fully into a string before try-with-resources closes the response.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException(service + " 请求失败：HTTP " + response.code());
            }
            ResponseBody body = response.body();
            return body == null ? "" : body.string();
        }
    }
}
