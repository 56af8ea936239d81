/*
 * Runs a login screen with two modes: scanning a QR code and signing in on the site's own page
 * inside a WebView. When the view is created it reopens the QR tab if it was last active;
 * otherwise it first asks BiliApi whether a session already exists and falls back to QR. QR mode
 * fetches a key and URL, draws the code, and polls that key on a main-looper Handler, changing the
 * status text by the returned code. Account mode loads the login page and checks the WebView's
 * cookies on a timer and after each finished page; once the session cookies appear it passes them
 * to BiliApi and confirms the login. Each mode ends in onLoginSuccess, which looks up the account
 * and hands mid and uname to MainActivity, while the qrActive, accountActive and destroyed flags
 * stop late poll responses from touching a hidden tab or a torn-down view.
 */
package com.gg.bmusic.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.gg.bmusic.MainActivity;
import com.gg.bmusic.R;
import com.gg.bmusic.api.BiliApi;
import com.gg.bmusic.util.QrUtil;

import org.json.JSONObject;

public class LoginFragment extends Fragment {
    /**
     * Delay in milliseconds before each QR poll, counted from when the previous response was
     * handled, so with 2000 a slow server gives fewer than 30 polls a minute.
     */
    private static final long QR_POLL_INTERVAL = 2000;
    private static final long ACCOUNT_POLL_INTERVAL = 1500;
    private static final String LOGIN_URL = "https://passport.bilibili.com/login";
    /**
     * getCookie returns only the cookies visible to the URL it is given, so several subdomains are
     * queried to gather cookies scoped to any of them; cookies set on the parent domain come back
     * once per host and are repeated in the joined string.
     */
    private static final String[] COOKIE_HOSTS = {
            "https://www.bilibili.com",
            "https://passport.bilibili.com",
            "https://space.bilibili.com",
            "https://m.bilibili.com",
            "https://t.bilibili.com",
            "https://bilibili.com"
    };

    private ImageView qrView;
    private TextView status;
    private View qrPanel;
    private WebView webView;
    /**
     * Main-looper handler: the poll runnables and the delayed success call run on the UI thread,
     * and removeCallbacks cancels a pending run by runnable identity.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Key of the QR code on screen; null or empty makes switchToQr request a fresh one.
     */
    private String qrcodeKey;
    private boolean qrPolling;
    /**
     * qrActive and accountActive mark the visible tab and outlive the view, but onDestroyView
     * clears only accountActive, so a recreated view can reopen only the QR tab.
     */
    private boolean qrActive;
    private boolean accountActive;
    /**
     * Set in onDestroyView and checked by the poll callbacks before they touch views.
     */
    private boolean destroyed;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Cleared here because the same fragment instance can get a new view after onDestroyView
        // set it.
        destroyed = false;
        qrView = view.findViewById(R.id.login_qr);
        status = view.findViewById(R.id.login_status);
        qrPanel = view.findViewById(R.id.login_qr_panel);
        webView = view.findViewById(R.id.login_webview);
        view.findViewById(R.id.login_tab_qr).setOnClickListener(v -> switchToQr());
        view.findViewById(R.id.login_tab_account).setOnClickListener(v -> switchToAccount());
        view.findViewById(R.id.login_refresh).setOnClickListener(v -> generateQr());
        view.findViewById(R.id.login_skip).setOnClickListener(v -> {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showSearch();
            }
        });
        // Must come before switchToAccount, which may load a URL into the WebView.
        setupWebView();
        if (accountActive) {
            switchToAccount();
        } else if (qrActive) {
            switchToQr();
        } else {
            startAutoLogin();
        }
    }

    private void setupWebView() {
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(webView, true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true drops links with non-http(s) schemes; http and https pages load
                // in this WebView.
                return !isHttpUrl(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The request-based overload defers to the string one, so both callbacks apply the
                // same rule.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // A finished page triggers a cookie check at once instead of waiting out the
                // interval; removing the runnable first keeps only one queued.
                if (accountActive && !destroyed) {
                    handler.removeCallbacks(accountPollRunnable);
                    handler.post(accountPollRunnable);
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean userGesture, Message resultMsg) {
                // Popups and target=_blank links are loaded into this same WebView instead of a
                // new window. A WebView cannot host its own popup, so a throwaway one takes it and
                // hands its address over. Multiple-window support is enabled below so that this
                // callback fires at all.
                WebView popup = new WebView(view.getContext());
                popup.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView p, String url, Bitmap favicon) {
                        // The popup never renders: loading stops at its first URL, which is
                        // forwarded to the main WebView if it is http(s).
                        p.stopLoading();
                        if (isHttpUrl(url)) view.loadUrl(url);
                    }
                });
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(popup);
                // Sending the message completes the handover of the new window, and returning true
                // tells WebView that one was supplied.
                resultMsg.sendToTarget();
                return true;
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportMultipleWindows(true);
        // Uses the same user agent as the API client.
        webView.getSettings().setUserAgentString(BiliApi.UA);
    }

    /**
     * Joins each host's non-empty cookie string with "; ": "a=1" and "b=2" give "a=1; b=2", and no
     * cookies at all give "".
     */
    private String collectBiliCookies() {
        CookieManager cm = CookieManager.getInstance();
        StringBuilder sb = new StringBuilder();
        for (String host : COOKIE_HOSTS) {
            String part = cm.getCookie(host);
            if (part == null || part.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(part);
        }
        return sb.toString();
    }

    private static boolean isHttpUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    private void switchToQr() {
        qrActive = true;
        accountActive = false;
        webView.setVisibility(View.GONE);
        qrPanel.setVisibility(View.VISIBLE);
        status.setText(R.string.login_wait_scan);
        // A key that is still held is polled again instead of being replaced, so a code already
        // scanned stays valid.
        if (qrcodeKey == null || qrcodeKey.isEmpty()) {
            generateQr();
        } else {
            // Resume polling the existing key (polling is stopped when leaving the QR tab)
            qrPolling = true;
            scheduleQrPoll();
        }
    }

    private void switchToAccount() {
        qrActive = false;
        accountActive = true;
        // Stops QR polling and drops any pending run, so no QR requests are made while the account
        // tab is shown.
        qrPolling = false;
        handler.removeCallbacks(qrPollRunnable);
        qrPanel.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        status.setText(R.string.login_account_hint);
        // The login page is loaded only once; after that the page keeps whatever the user has
        // typed or navigated to.
        if (webView.getUrl() == null) {
            webView.loadUrl(LOGIN_URL);
        }
        scheduleAccountPoll();
    }

    private void startAutoLogin() {
        status.setText(R.string.login_checking);
        BiliApi.checkLogin(new BiliApi.DataCallback() {
            @Override
            public void onData(JSONObject data) {
                if (destroyed || getActivity() == null) {
                    return;
                }
                if (data.optBoolean("isLogin", false)) {
                    status.setText("已自动登录: " + data.optString("uname", ""));
                    // The 500 ms delay leaves the auto-login message on screen before the
                    // hand-off.
                    handler.postDelayed(LoginFragment.this::onLoginSuccess, 500);
                } else {
                    switchToQr();
                }
            }

            @Override
            public void onError(String message) {
                if (destroyed || getActivity() == null) {
                    return;
                }
                status.setText("登录状态检查失败: " + message);
                switchToQr();
            }
        });
    }

    private void generateQr() {
        if (destroyed) {
            return;
        }
        status.setText("正在生成二维码…");
        BiliApi.generateQr(new BiliApi.DataCallback() {
            @Override
            public void onData(JSONObject data) {
                if (destroyed) {
                    return;
                }
                // The key is stored before it is checked; on failure no poll is scheduled, so
                // polling stays stopped until the refresh button calls this again.
                qrcodeKey = data.optString("qrcode_key", "");
                String url = data.optString("url", "");
                if (qrcodeKey.isEmpty() || url.isEmpty()) {
                    status.setText("二维码生成失败，请重试");
                    return;
                }
                // Draws the code 720 pixels wide; if encoding returns null a placeholder icon is
                // shown, but the key is still polled.
                Bitmap bitmap = QrUtil.encode(url, 720);
                if (bitmap != null) {
                    qrView.setImageBitmap(bitmap);
                } else {
                    qrView.setImageResource(R.drawable.ic_music_note);
                }
                status.setText(R.string.login_wait_scan);
                qrPolling = true;
                scheduleQrPoll();
            }

            @Override
            public void onError(String message) {
                if (destroyed) {
                    return;
                }
                status.setText("二维码生成失败: " + message);
                Toast.makeText(getContext(), "二维码生成失败: " + message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void scheduleQrPoll() {
        // Removing first keeps at most one poll pending, and a poll is queued only while polling
        // is wanted, the QR tab is shown and a key exists.
        handler.removeCallbacks(qrPollRunnable);
        if (qrPolling && qrActive && qrcodeKey != null) {
            handler.postDelayed(qrPollRunnable, QR_POLL_INTERVAL);
        }
    }

    private void scheduleAccountPoll() {
        handler.removeCallbacks(accountPollRunnable);
        if (accountActive) {
            handler.postDelayed(accountPollRunnable, ACCOUNT_POLL_INTERVAL);
        }
    }

    /**
     * Each run sends one request, and each response that reschedules starts the next 2000 ms wait,
     * so requests never overlap.
     */
    private final Runnable qrPollRunnable = new Runnable() {
        @Override
        public void run() {
            if (destroyed || !qrActive || qrcodeKey == null) {
                return;
            }
            BiliApi.pollQr(qrcodeKey, new BiliApi.JsonCallback() {
                @Override
                public void onJson(JSONObject json) {
                    if (destroyed || !qrActive) {
                        return;
                    }
                    JSONObject pollData = json.optJSONObject("data");
                    if (pollData == null) {
                        scheduleQrPoll();
                        return;
                    }
                    // A missing code becomes -1 and falls into the default branch.
                    int code = pollData.optInt("code", -1);
                    switch (code) {
                        case 0:
                            qrPolling = false;
                            status.setText(R.string.login_success);
                            // Polling stops here and no new poll is queued; onLoginSuccess runs
                            // 400 ms later.
                            handler.postDelayed(LoginFragment.this::onLoginSuccess, 400);
                            break;
                        case 86101:
                            status.setText(R.string.login_wait_scan);
                            scheduleQrPoll();
                            break;
                        case 86090:
                            status.setText(R.string.login_scanned);
                            scheduleQrPoll();
                            break;
                        case 86038:
                            status.setText(R.string.login_expired);
                            qrPolling = false;
                            // Polling stays off until the new key arrives, and generateQr then
                            // restarts it.
                            generateQr();
                            break;
                        default:
                            // Any other code shows the server's message, or a fixed fallback, and
                            // keeps polling.
                            status.setText(pollData.optString("message", "登录状态未知"));
                            scheduleQrPoll();
                            break;
                    }
                }

                @Override
                public void onError(String message) {
                    if (destroyed || !qrActive) {
                        return;
                    }
                    status.setText("登录轮询失败: " + message);
                    // Network errors retry on the same 2000 ms schedule instead of stopping.
                    scheduleQrPoll();
                }
            });
        }
    };

    private final Runnable accountPollRunnable = new Runnable() {
        @Override
        public void run() {
            if (destroyed || !accountActive) {
                return;
            }
            String cookies = collectBiliCookies();
            // Both cookie names must occur as substrings of the joined string before the server is
            // asked; otherwise the check repeats after 1500 ms.
            if (cookies.contains("SESSDATA") && cookies.contains("DedeUserID")) {
                // Hands the WebView's cookies to the API client before checkLogin runs.
                BiliApi.syncWebViewCookies(cookies);
                verifyAccountLogin();
            } else {
                scheduleAccountPoll();
            }
        }
    };

    private void verifyAccountLogin() {
        BiliApi.checkLogin(new BiliApi.DataCallback() {
            @Override
            public void onData(JSONObject data) {
                if (destroyed || !accountActive) {
                    return;
                }
                if (data.optBoolean("isLogin", false)) {
                    // Clearing accountActive makes later page finishes and queued polls return
                    // early, so the success path runs once.
                    accountActive = false;
                    handler.removeCallbacks(accountPollRunnable);
                    status.setText("账号登录成功: " + data.optString("uname", ""));
                    handler.postDelayed(LoginFragment.this::onLoginSuccess, 400);
                } else {
                    scheduleAccountPoll();
                }
            }

            @Override
            public void onError(String message) {
                // Errors are retried silently while the account tab is still open.
                if (!destroyed && accountActive) {
                    scheduleAccountPoll();
                }
            }
        });
    }

    /**
     * Looks up the account again to get mid and uname; on error MainActivity still gets the call,
     * with 0 and "".
     */
    private void onLoginSuccess() {
        BiliApi.checkLogin(new BiliApi.DataCallback() {
            @Override
            public void onData(JSONObject data) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).onLoginSuccess(
                            data.optLong("mid", 0),
                            data.optString("uname", "")
                    );
                }
            }

            @Override
            public void onError(String message) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).onLoginSuccess(0, "");
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        destroyed = true;
        qrPolling = false;
        accountActive = false;
        handler.removeCallbacks(qrPollRunnable);
        handler.removeCallbacks(accountPollRunnable);
        // The code was drawn on this view's image, so a recreated view gets a new one.
        qrcodeKey = null;
        if (webView != null) {
            webView.stopLoading();
            // Detaching the client stops onPageFinished from queuing cookie checks before the
            // WebView is destroyed.
            webView.setWebViewClient(null);
            webView.destroy();
        }
        super.onDestroyView();
    }
}
