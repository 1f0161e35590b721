/*
 * Exercises MainActivity's WebView shell by calling its WebViewClient callbacks and back
 * dispatcher directly, playing the web engine and the page. Main-frame errors switch the WebView
 * to the bundled offline page with a hash naming cause and code, while subresource errors leave
 * the site loaded. Other tests cover the startup watchdog and splash, payment links handed to the
 * system, the back sequence, push URLs from intents and recreation after a lost renderer. Each
 * test launches a fresh activity, and the helpers read the WebView through the controller's
 * current activity.
 */
package ir.zaltaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** J2-J6: MainActivity's WebView shell; the test plays the web engine and the page. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    private static final String SITE = "https://app.example";
    /**
     * Ends in # so a cause such as dns_-2 becomes the location hash the page reads.
     */
    private static final String OFFLINE = "file:///android_asset/public/index.html#";

    private ActivityController<MainActivity> controller;

    /**
     * Keeps the controller so later helpers and newIntent act on the same activity.
     */
    private MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    private MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    private WebView web() {
        // Read through the controller so it follows the activity after recreation.
        return controller.get().getBridge().getWebView();
    }

    private WebViewClient client() {
        return shadowOf(web()).getWebViewClient();
    }

    private String loaded() {
        return shadowOf(web()).getLastLoadedUrl();
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // A dynamic proxy implements only getUrl and isForMainFrame; any other method answers
        // null.
        return (WebResourceRequest) Proxy.newProxyInstance(ShellTest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) ->
                        method.getName().equals("getUrl") ? Uri.parse(url)
                                : method.getName().equals("isForMainFrame") ? mainFrame : null);
    }

    private static WebResourceError error(int code) {
        // Reports a fixed code and a description built from it.
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return "error " + code; }
        };
    }

    private void back(String pageAnswer) {
        // Back goes through the dispatcher, which asks the page with a script; feeding its
        // callback a value plays the page's reply, true meaning the page handled back itself.
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
    }

    @Test
    public void offlinePageShowsTheCauseOfAMainFrameError() throws Exception {
        launch();
        // An error on a subresource leaves the site as the last load.
        client().onReceivedError(web(), request(SITE + "/app.js", false), error(WebViewClient.ERROR_HOST_LOOKUP));
        assertEquals(SITE, loaded());

        // Each main-frame error loads the offline page with cause_code: host lookup gives dns_-2,
        // timeout gives timeout_-8 and a failed SSL handshake falls under network_-11.
        client().onReceivedError(web(), request(SITE, true), error(WebViewClient.ERROR_HOST_LOOKUP));
        assertEquals(OFFLINE + "dns_-2", loaded());
        client().onReceivedError(web(), request(SITE, true), error(WebViewClient.ERROR_TIMEOUT));
        assertEquals(OFFLINE + "timeout_-8", loaded());
        client().onReceivedError(web(), request(SITE, true), error(WebViewClient.ERROR_FAILED_SSL_HANDSHAKE));
        assertEquals(OFFLINE + "network_-11", loaded());

        // The bundled page must know every cause prefix and read location.hash, otherwise the hash
        // set above would show nothing.
        try (InputStream in = controller.get().getAssets().open("public/index.html")) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            for (String cause : new String[]{"dns:", "timeout:", "network:", "server:", "ssl:", "location.hash"}) {
                assertTrue(cause, page.contains(cause));
            }
        }
    }

    @Test
    public void httpAndTlsErrorsShowTheOfflinePage() {
        launch();
        // A 503 on a subresource is ignored like a network error; on the main frame it becomes
        // server_503.
        WebResourceResponse unavailable = new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null);
        client().onReceivedHttpError(web(), request(SITE + "/logo.png", false), unavailable);
        assertEquals(SITE, loaded());
        client().onReceivedHttpError(web(), request(SITE, true), unavailable);
        assertEquals(OFFLINE + "server_503", loaded());
        // A null response is reported as server_0.
        client().onReceivedHttpError(web(), request(SITE, true), null);
        assertEquals(OFFLINE + "server_0", loaded());

        boolean[] cancelled = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        };
        // The handler is cancelled rather than told to proceed, and the page shows ssl_3, the
        // primary error of SSL_UNTRUSTED.
        client().onReceivedSslError(web(), handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, SITE));
        assertTrue(cancelled[0]);
        assertEquals(OFFLINE + "ssl_3", loaded());
    }

    @Test
    public void watchdogShowsTimeoutOnlyWhenNothingPainted() {
        launch();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        assertEquals(2, content.getChildCount()); // the page and the splash over it

        // Twenty seconds of virtual time with nothing painted fire the watchdog: the offline page
        // loads with a bare timeout hash and the splash is removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(OFFLINE + "timeout", loaded());
        assertEquals(1, content.getChildCount());

        launch();
        // Once a page commits visibly the splash goes at once, and thirty seconds later the site
        // is still the last load.
        client().onPageStarted(web(), SITE + "/dashboard", null);
        client().onPageCommitVisible(web(), SITE + "/dashboard");
        assertEquals(1, ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(SITE, loaded());
    }

    @Test
    public void paymentUrlsOpenInTheSystemHandler() {
        MainActivity activity = launch();
        // Each payment URL is overridden and handed to an ACTION_VIEW intent with
        // FLAG_ACTIVITY_NEW_TASK instead of loading in the WebView.
        for (String url : new String[]{"https://gateway.zibal.ir/start/1", "https://zibal.ir/verify?x=1",
                SITE + "/api/payment/start?plan=monthly"}) {
            assertTrue(client().shouldOverrideUrlLoading(web(), request(url, true)));
            Intent external = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, external.getAction());
            assertEquals(url, external.getDataString());
            assertTrue((external.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
        // An ordinary site path stays in the WebView and starts nothing.
        assertFalse(client().shouldOverrideUrlLoading(web(), request(SITE + "/portfolio", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backAsksThePageThenHistoryThenConfirmsExit() {
        MainActivity activity = launch();
        // true means the page handled back, so history is left alone.
        back("true");
        assertEquals(0, shadowOf(web()).getGoBackInvocations());

        shadowOf(web()).setCanGoBack(true);
        // false with history available goes back one page.
        back("false");
        assertEquals(1, shadowOf(web()).getGoBackInvocations());

        shadowOf(web()).setCanGoBack(false);
        // With no history the first back shows a toast and keeps the activity; a second one
        // finishes it, and null is treated like false.
        back("null");
        assertEquals("برای خروج، دوباره بازگشت را بزنید", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        back("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pushUrlLoadsSitePathsInAppAndOthersOutside() {
        // A relative push path is joined to the site, and the extra is removed from the activity's
        // intent.
        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW).putExtra("zaltaza_push_url", "/portfolio"));
        assertEquals(SITE + "/portfolio", loaded());
        assertFalse(activity.getIntent().hasExtra("zaltaza_push_url"));

        // newIntent is handled the same way; a path without a leading slash still gets one.
        controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("zaltaza_push_url", "alerts"));
        assertEquals(SITE + "/alerts", loaded());
        controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("zaltaza_push_url", SITE + "/news/7"));
        assertEquals(SITE + "/news/7", loaded());
        assertFalse(activity.getIntent().hasExtra("zaltaza_push_url"));

        // A URL outside the site opens externally and the WebView keeps its page; a host that
        // merely starts with the site text counts as outside.
        controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("zaltaza_push_url", "https://other.example/x"));
        assertEquals(SITE + "/news/7", loaded());
        assertEquals("https://other.example/x", shadowOf(activity).getNextStartedActivity().getDataString());
        controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("zaltaza_push_url", SITE + ".other.example/x"));
        assertEquals(SITE + "/news/7", loaded());
        assertEquals(SITE + ".other.example/x", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void lostRendererRecreatesTheActivity() {
        MainActivity first = launch();
        // Returning true tells WebView the app handled the lost renderer; after idling the
        // controller holds a new activity.
        assertTrue(client().onRenderProcessGone(web(), null));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(first, controller.get());
    }
}
