package ir.zaltaza.app;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.capacitorjs.plugins.splashscreen.SplashScreen;
import com.capacitorjs.plugins.splashscreen.SplashScreenSettings;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.Plugin;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * WebView shell for the website. This activity wires the Capacitor bridge, exposes native bridges
 * to the page (SMS OTP autofill, push, billing), and shows a local offline page when the site
 * can't be loaded.
 */
public class MainActivity extends BridgeActivity {

    private static final String LOCAL_OFFLINE = "file:///android_asset/public/index.html";
    /**
     * If nothing has painted 20000 ms after a page starts, the watchdog shows the offline page
     * with cause "timeout".
     */
    private static final long LOAD_TIMEOUT_MS = 20000L; // past this with no paint -> show offline page
    private boolean splashHidden = false;
    /**
     * Starts at 0, so the first Back at the root always shows the exit toast instead of exiting.
     */
    private long lastBackPressMs = 0;

    private final Handler watchdog = new Handler(Looper.getMainLooper());
    private Runnable watchdogTask;
    /**
     * Reset on every http page start. Only a commit-visible callback sets it again, which keeps a
     * pending watchdog run from replacing a page that has rendered.
     */
    private boolean contentPainted = false;

    // SMS OTP autofill (API path — no SMS permission). The consent prompt is delivered here.
    private ActivityResultLauncher<Intent> smsConsentLauncher;
    private BroadcastReceiver smsReceiver;
    private boolean smsReceiverRegistered = false;
    /**
     * Matches exactly four digits that have no digit on either side. "code 1234." yields "1234",
     * while "12345" yields no match.
     */
    private static final Pattern OTP_PATTERN = Pattern.compile("(?<!\\d)\\d{4}(?!\\d)");

    // Notification permission request (Android 13+).
    private ActivityResultLauncher<String> notifPermLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Back: let the page decide first. If nothing handled it, fall through to native history,
        // else the double-back-to-exit guard.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() { handleBack(); }
        });

        // Receives the user-consent prompt when an OTP SMS arrives, so the code can be auto-filled.
        smsConsentLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        // The consent activity returns the whole SMS body. deliverOtp pulls the
                        // code out of it.
                        deliverOtp(result.getData().getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE));
                    }
                });

        // Push permission (Android 13+). On grant, mint the FCM token; on deny, resolve the page's
        // pending enablePush() with an empty token.
        notifPermLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
            // An empty token tells the page that enablePush() ended without a token.
            if (granted) fetchFcmToken(); else deliverFcmToken("");
        });

        // Expose a tiny bridge so the website can ask native for things a plain webview can't do
        // (e.g. read the device SMS via SMS Retriever and return the verification code).
        getBridge().getWebView().addJavascriptInterface(new NativeBridge(), "ZaltazaNative");

        // Billing bridge, exposed to the page as window.ZaltazaBilling.
        BillingJsBridge billingBridge = new BillingJsBridge(getBridge().getWebView(), this);
        // Both bridges are added before the first page load, so the site can see them when its
        // scripts run.
        getBridge().getWebView().addJavascriptInterface(billingBridge, "ZaltazaBilling");

        getBridge().getWebView().setWebViewClient(new BridgeWebViewClient(getBridge()) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Payment URLs never load inside the WebView. Returning true here cancels the
                // in-app navigation.
                String url = request.getUrl() != null ? request.getUrl().toString() : "";
                if (isPaymentUrl(url)) {
                    if (isStoreBuild()) {
                        Log.w("ZaltazaBilling", "Payment URL blocked in store build: " + url);
                        return true;
                    }
                    openExternal(url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request != null && request.getUrl() != null ? request.getUrl().toString() : "";
                // This covers subresource and fetch requests that don't go through
                // shouldOverrideUrlLoading. WebView calls this method off the main thread.
                if (isStoreBuild() && isPaymentUrl(url)) {
                    Log.w("ZaltazaBilling", "Payment request blocked in store build: " + url);
                    return blockedPaymentResponse();
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Arm the watchdog only for the real site, not for our own local offline page.
                if (url != null && url.startsWith("http")) {
                    contentPainted = false;
                    armWatchdog();
                }
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                markPainted();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request != null && request.isForMainFrame()) {
                    String cause = "network";
                    String detail = null;
                    if (error != null) {
                        int code = error.getErrorCode();
                        detail = String.valueOf(code);
                        // Maps the error code to the cause fragment. A failed host lookup (-2)
                        // gives "#dns_-2", a timeout gives "#timeout_<code>", and anything else
                        // gives "#network_<code>".
                        if (code == WebViewClient.ERROR_HOST_LOOKUP || code == WebViewClient.ERROR_CONNECT
                                || code == WebViewClient.ERROR_UNKNOWN) cause = "dns";
                        else if (code == WebViewClient.ERROR_TIMEOUT) cause = "timeout";
                    }
                    showOffline(cause, detail);
                } else {
                    super.onReceivedError(view, request, error);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                if (request != null && request.isForMainFrame()) {
                    // A missing response is reported as status 0, so the fragment becomes
                    // "#server_0".
                    int status = response != null ? response.getStatusCode() : 0;
                    showOffline("server", String.valueOf(status));
                } else {
                    super.onReceivedHttpError(view, request, response);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling refuses the TLS connection. The error's primary code goes into the
                // "ssl" fragment.
                handler.cancel(); // never proceed on TLS errors — show the offline/error page instead
                showOffline("ssl", error != null ? String.valueOf(error.getPrimaryError()) : null);
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // The watchdog is cancelled first so it can't fire against the dead WebView while
                // the activity rebuilds.
                cancelWatchdog();
                if (!isFinishing()) recreate(); // rebuild so the bridge/bootstrap re-run cleanly
                // Returning true reports the renderer loss as handled, so WebView does not end the
                // app process.
                return true;
            }
        });

        // Safety net: if neither a repaint nor an error callback fires (e.g. captive portal holds the
        // connection open), reveal the offline page after a while instead of a frozen splash.
        armWatchdog();

        // A push tap may have launched us fresh — deep-link into the site instead of the cold home.
        handlePushIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This keeps getIntent() pointing at the newest intent and not the one that first launched
        // the activity.
        setIntent(intent);
        handlePushIntent(intent);
    }

    /** If a tapped push carried a deep link, send the WebView to that site path. */
    private void handlePushIntent(Intent intent) {
        if (intent == null) return;
        String url = intent.getStringExtra(ZaltazaFirebaseMessagingService.EXTRA_PUSH_URL);
        if (url == null || url.isEmpty()) return;
        // The extra is removed so that a later recreate(), which reuses this intent, does not
        // repeat the deep link.
        intent.removeExtra(ZaltazaFirebaseMessagingService.EXTRA_PUSH_URL);
        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        if (wv == null) return;
        if (url.startsWith("http")) {
            // Site URLs load in-app; anything else opens in the system handler.
            if (isStoreBuild() && isPaymentUrl(url)) {
                Log.w("ZaltazaBilling", "Payment push URL blocked in store build: " + url);
                return;
            }
            // Absolute URLs outside the site go to the system handler and never load in-app. The
            // prefix ends at the host's "/", so a host that merely begins with the site's is outside.
            if (!url.equals("https://app.example") && !url.startsWith("https://app.example/")) { openExternal(url); return; }
        } else {
            url = "https://app.example" + (url.startsWith("/") ? url : "/" + url);
        }
        final String target = url;
        runOnUiThread(() -> wv.loadUrl(target));
    }

    private static final String OFFLINE_PREFIX = LOCAL_OFFLINE + "#";

    private void armWatchdog() {
        // Only one watchdog can be pending. Arming it again restarts the 20 s window.
        cancelWatchdog();
        watchdogTask = () -> { if (!contentPainted) showOffline("timeout", null); };
        watchdog.postDelayed(watchdogTask, LOAD_TIMEOUT_MS);
    }
    private void cancelWatchdog() {
        if (watchdogTask != null) { watchdog.removeCallbacks(watchdogTask); watchdogTask = null; }
    }
    /** Site has rendered (real paint or a cached shell) — reveal it and stop the watchdog. */
    private void markPainted() { contentPainted = true; cancelWatchdog(); hideSplash(); }

    /** Reveal the offline page. [cause] picks the specific copy ("#cause" or "#cause_detail"). */
    private void showOffline() { showOffline("network", null); }

    private void showOffline(String cause, String detail) {
        // The splash is hidden before navigating so the offline page is visible, and the watchdog
        // is cancelled so it can't load the page a second time.
        hideSplash();
        cancelWatchdog();
        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        if (wv == null) return;
        // Builds the fragment the offline page reads. Calling showOffline("server", "503") loads
        // "...index.html#server_503".
        String url = OFFLINE_PREFIX + cause + (detail != null ? "_" + detail : "");
        runOnUiThread(() -> wv.loadUrl(url));
    }

    private boolean isPaymentUrl(String url) {
        if (url == null) return false;
        return url.contains("gateway.zibal.ir")
                || url.contains("zibal.ir/verify")
                || url.contains("/api/payment/start");
    }

    private boolean isStoreBuild() {
        return !"direct".equals("direct");
    }

    private WebResourceResponse blockedPaymentResponse() {
        // The request gets a 403 JSON body, so page code sees an error response rather than a
        // network failure.
        byte[] body = "{\"error\":\"در این نسخه، پرداخت فقط از درون‌پرداخت همان استور انجام می‌شود.\"}"
                .getBytes(StandardCharsets.UTF_8);
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        return new WebResourceResponse("application/json", "utf-8", 403, "Forbidden", headers,
                new ByteArrayInputStream(body));
    }

    /** Open a URL in the system handler (e.g. a payment page in the browser). */
    private void openExternal(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
            // NEW_TASK makes the handler open as its own task, outside this activity's stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception ignored) { }
    }

    /**
     * Hardware/gesture Back. First ask the page to handle it. If the page handled it we do nothing;
     * otherwise fall through to native WebView history, and when there's nothing left, the familiar
     * "press back again to exit" guard.
     */
    private void handleBack() {
        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        if (wv == null) { finish(); return; }
        // The page's __zaltazaBack hook decides first. The result is false if the hook is missing
        // or throws, so Back never gets stuck in the page.
        String js = "(function(){try{return (typeof window.__zaltazaBack==='function')?!!window.__zaltazaBack():false}catch(e){return false}})()";
        wv.evaluateJavascript(js, handled -> {
            // evaluateJavascript hands over the result as JSON text, so only a strict boolean true
            // counts as handled.
            if ("true".equals(handled)) return; // page consumed it
            if (wv.canGoBack()) { wv.goBack(); return; }
            confirmExit();
        });
    }

    private void confirmExit() {
        long now = System.currentTimeMillis();
        // A second Back within 2000 ms of the first one exits. Any other press only records the
        // time and shows the toast.
        if (now - lastBackPressMs < 2000) { finish(); return; }
        lastBackPressMs = now;
        Toast.makeText(this, "برای خروج، دوباره بازگشت را بزنید", Toast.LENGTH_SHORT).show();
    }

    private void hideSplash() {
        if (splashHidden) return;
        // The flag is set before the attempt. A failed hide is never retried, and later paints or
        // errors skip this work.
        splashHidden = true;
        try {
            com.getcapacitor.PluginHandle handle = getBridge().getPlugin("SplashScreen");
            if (handle != null) {
                Plugin instance = handle.getInstance();
                if (instance != null) {
                    // The plugin keeps its SplashScreen in a private field, so it is read through
                    // reflection. Any change in the plugin lands in the catch below.
                    Field f = instance.getClass().getDeclaredField("splashScreen");
                    f.setAccessible(true);
                    Object splash = f.get(instance);
                    if (splash instanceof SplashScreen) {
                        ((SplashScreen) splash).hide(new SplashScreenSettings());
                    }
                }
            }
        } catch (Throwable ignored) {
            // Best-effort: never let splash teardown crash the app.
        }
    }

    /** JavaScript bridge exposed to the website as window.ZaltazaNative. */
    @SuppressWarnings("unused")
    public class NativeBridge {
        /** Website calls this to arm SMS OTP autofill after the OTP input is shown. */
        @JavascriptInterface
        public void startOtpAutofill() {
            // JavascriptInterface methods run on a WebView background thread. The SMS and push
            // steps need the main thread.
            runOnUiThread(MainActivity.this::beginSmsConsent);
        }

        /** The website calls this on a native (Capacitor) build to mint a push token. Delivered back
         *  via window.__zaltazaFcmToken(token); an empty string means permission was denied/error. */
        @JavascriptInterface
        public void enablePush() {
            runOnUiThread(MainActivity.this::beginEnablePush);
        }

        /** The website calls this to get the latest FCM token we've stored (may be empty). Synchronous. */
        @JavascriptInterface
        public String getFcmToken() {
            return ZaltazaFirebaseMessagingService.storedToken(MainActivity.this);
        }

        /** True iff the OS-level notification switch is on for the app. */
        @JavascriptInterface
        public boolean areNotificationsEnabled() {
            return androidx.core.app.NotificationManagerCompat.from(MainActivity.this).areNotificationsEnabled();
        }

        /** Drop the locally stored FCM token and ask FirebaseMessaging to delete it. */
        @JavascriptInterface
        public void disablePush() {
            ZaltazaFirebaseMessagingService.clearToken(MainActivity.this);
            try { com.google.firebase.messaging.FirebaseMessaging.getInstance().deleteToken(); }
            catch (Throwable ignored) { }
        }
    }

    /**
     * Android 13+ requires POST_NOTIFICATIONS. We request it just-in-time here, then mint the FCM
     * token, store it, and resolve the page's pending enablePush() promise. Result is delivered via
     * __zaltazaFcmToken(token).
     */
    private void beginEnablePush() {
        // Below API 33 notifications need no runtime permission, so the token is fetched right
        // away.
        if (Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            try {
                notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                // result fires onResult -> fetchFcmToken() on grant, or deliverFcmToken("") on deny
            } catch (Throwable t) {
                deliverFcmToken(""); // launcher failed — empty token
            }
            return;
        }
        fetchFcmToken();
    }

    private void fetchFcmToken() {
        try {
            com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> {
                    ZaltazaFirebaseMessagingService.saveToken(MainActivity.this, token);
                    deliverFcmToken(token);
                })
                .addOnFailureListener(err -> deliverFcmToken(""));
        } catch (Throwable t) {
            // Firebase unavailable — empty token.
            deliverFcmToken("");
        }
    }

    private void deliverFcmToken(String token) {
        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        if (wv == null) return;
        // Backslashes and single quotes are removed so the token can't end the single-quoted JS
        // string literal.
        String safe = token == null ? "" : token.replace("\\", "").replace("'", "");
        String js = "window.__zaltazaFcmToken && window.__zaltazaFcmToken('" + safe + "')";
        runOnUiThread(() -> wv.evaluateJavascript(js, null));
    }

    /** Register the receiver, then start listening for an OTP SMS via the SMS User Consent API. */
    private void beginSmsConsent() {
        // The receiver must be registered before consent listening starts, or the SMS_RETRIEVED
        // broadcast could arrive with nobody listening.
        registerSmsReceiver();
        // A null sender means an SMS from any number can trigger the consent prompt.
        SmsRetriever.getClient(this).startSmsUserConsent(null)
                .addOnFailureListener(e -> { /* Retriever unavailable — manual entry remains */ });
    }

    private void registerSmsReceiver() {
        // Repeated startOtpAutofill calls reuse the one receiver rather than registering
        // duplicates.
        if (smsReceiverRegistered) return;
        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                    Bundle extras = intent.getExtras();
                    if (extras == null) return;
                    Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
                    if (status != null && status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                        Intent consent = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
                        if (consent != null) {
                            try { smsConsentLauncher.launch(consent); } catch (Throwable ignored) { }
                        }
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // The receiver is exported because the broadcast comes from Play services. Requiring
        // SEND_PERMISSION limits which senders can deliver it.
        ContextCompat.registerReceiver(this, smsReceiver, filter,
                SmsRetriever.SEND_PERMISSION, null, ContextCompat.RECEIVER_EXPORTED);
        smsReceiverRegistered = true;
    }

    /** Parse the 4-digit code out of the retrieved SMS and hand it to the page. */
    private void deliverOtp(String message) {
        if (message == null) return;
        Matcher m = OTP_PATTERN.matcher(message);
        if (!m.find()) return;
        final String code = m.group();
        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        if (wv == null) return;
        // The code is always exactly four digits, so putting it inside the quoted literal can't
        // break the script.
        final String js = "window.__zaltazaOtp && window.__zaltazaOtp('" + code + "')";
        runOnUiThread(() -> wv.evaluateJavascript(js, null));
    }

    @Override
    public void onDestroy() {
        cancelWatchdog();
        if (smsReceiverRegistered && smsReceiver != null) {
            // The receiver is unregistered before super.onDestroy() so the activity's context
            // isn't left holding it.
            try { unregisterReceiver(smsReceiver); } catch (Throwable ignored) { }
            smsReceiverRegistered = false;
        }
        super.onDestroy();
    }
}
