/*
 * Tests login from settings. QR login decodes the code on screen with ZXing and confirms its key
 * over HTTP. Web login posts a form and copies its Set-Cookie headers into the WebView
 * CookieManager. The tests also cover auto-login on a later launch, logout, and skipping to
 * search. Each flow ends by waiting on MainActivity.isLoggedIn.
 */
package com.gg.bmusic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.CookieManager;
import android.widget.ImageView;

import com.gg.bmusic.AppHost;
import com.gg.bmusic.MainActivity;
import com.gg.bmusic.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/** Jobs 32-34: QR login, web login, auto-login at launch, skip and logout. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Launches the app and opens the login page through settings.
     */
    private static AppHost loginFromSettings() {
        AppHost host = AppHost.launch();
        host.click(R.id.folder_settings);
        host.click(R.id.settings_login);
        return host;
    }

    /** The phone's part: scans the QR code on screen and confirms it. */
    private static void scanAndConfirm(AppHost host) throws Exception {
        ImageView qr = host.get().findViewById(R.id.login_qr);
        // The QR image appears after the page opens, so the code waits for a BitmapDrawable.
        assertTrue(AppHost.waitFor(() -> qr.getDrawable() instanceof BitmapDrawable));
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // Copies all ARGB pixels row by row, with stride equal to width, as RGBLuminanceSource
        // expects.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // PURE_BARCODE tells the reader that the image holds only the code, with nothing around
        // it.
        String url = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        // The key is everything after "qrcode_key=" up to the end of the decoded URL.
        String key = url.substring(url.indexOf("qrcode_key=") + "qrcode_key=".length());
        // Requesting the confirm URL with the key does the phone's confirmation, which must answer
        // 200.
        HttpURLConnection confirm = (HttpURLConnection) new URL(
                "https://passport.bilibili.com/stub/confirm?qrcode_key=" + key).openConnection();
        assertEquals(200, confirm.getResponseCode());
    }

    @Test
    public void qrLoginThenAutoLoginAtLaunchAndLogout() throws Exception {
        AppHost host = loginFromSettings();
        // The status must show the wait-scan text before the code is scanned.
        assertTrue(AppHost.waitFor(() -> host.text(R.id.login_status).equals(host.get().getString(R.string.login_wait_scan))));
        scanAndConfirm(host);
        MainActivity activity = host.get();
        assertTrue(AppHost.waitFor(activity::isLoggedIn));
        assertTrue(AppHost.waitFor(() -> host.text(R.id.settings_login_summary).equals("已登录: 测试音乐人")));
        // The click toggles auto-login; this test expects it to start off.
        host.click(R.id.settings_auto_login_switch);
        // With auto-login on, the kept cookies log the next launch in by itself.
        AppHost again = AppHost.launch();
        assertTrue(AppHost.waitFor(() -> again.get().isLoggedIn()));
        assertEquals(1001, again.get().getSelfMid());
        again.click(R.id.folder_settings);
        again.click(R.id.settings_logout);
        // Logout takes effect at once, with no wait.
        assertFalse(again.get().isLoggedIn());
        AppHost third = AppHost.launch();
        // The wait's result is not checked: it runs to its limit and gives a wrongful auto-login
        // time to happen before the assertion.
        AppHost.waitFor(() -> third.get().isLoggedIn());
        assertFalse(third.get().isLoggedIn());
    }

    @Test
    public void webLoginThroughTheAccountTab() throws Exception {
        AppHost host = loginFromSettings();
        host.click(R.id.login_tab_account);
        assertEquals(android.view.View.VISIBLE, host.get().findViewById(R.id.login_webview).getVisibility());
        // The web page's part: the user signs in on the login page, which sets the cookies.
        HttpURLConnection form = (HttpURLConnection) new URL("https://passport.bilibili.com/stub/login").openConnection();
        // Redirects are not followed, so the 302 and its Set-Cookie headers are read from this
        // response.
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        try (OutputStream out = form.getOutputStream()) {
            out.write("username=tester&password=secret".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, form.getResponseCode());
        // Header names are compared ignoring case. The status line's null key does not match,
        // because equalsIgnoreCase(null) is false.
        for (java.util.Map.Entry<String, List<String>> header : form.getHeaderFields().entrySet()) {
            if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
            for (String cookie : header.getValue()) CookieManager.getInstance().setCookie("https://www.bilibili.com", cookie);
        }
        assertTrue(AppHost.waitFor(() -> host.get().isLoggedIn()));
        assertEquals("测试音乐人", host.get().getSelfName());
    }

    @Test
    public void skipLoginGoesToSearch() throws Exception {
        AppHost host = loginFromSettings();
        assertTrue(AppHost.waitFor(() -> host.text(R.id.login_status).equals(host.get().getString(R.string.login_wait_scan))));
        // Skipping shows the search input.
        host.click(R.id.login_skip);
        assertTrue(host.get().findViewById(R.id.search_input).isShown());
        // Back on the login page there is a code to scan.
        host.back();
        // The same scan-and-confirm works after coming back from search.
        scanAndConfirm(host);
        assertTrue(AppHost.waitFor(() -> host.get().isLoggedIn()));
    }
}
