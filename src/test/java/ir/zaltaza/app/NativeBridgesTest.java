/*
 * Tests the ZaltazaNative bridge's SMS one-time-code and push methods and the Firebase messaging
 * service, with Robolectric standing in for Play services, the notification manager and the
 * permission system. SMS tests send the SMS-retrieved broadcast themselves, then feed a consent
 * result back to the activity and read the script evaluated on the WebView. Push tests either
 * grant notification permission up front or answer the permission request by hand. Service tests
 * use Site to receive the subscribe request and drain the service's POOL so background work ends
 * before the asserts.
 */
package ir.zaltaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.CookieManager;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

/** J7-J9: the page's SMS and push bridges, and the messaging service. */
@RunWith(RobolectricTestRunner.class)
public class NativeBridgesTest {

    private MainActivity activity;
    /**
     * A nested type of MainActivity, taken from the WebView as the object registered under
     * ZaltazaNative.
     */
    private MainActivity.NativeBridge bridge;
    private ShadowWebView web;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = shadowOf(activity.getBridge().getWebView());
        bridge = (MainActivity.NativeBridge) web.getJavascriptInterface("ZaltazaNative");
    }

    /** Play services' broadcast; its sender holds SmsRetriever.SEND_PERMISSION. */
    private Intent smsRetrieved(int status, Intent consent) {
        // Granted to the app because the activity itself plays the sender here.
        shadowOf(activity.getApplication()).grantPermissions(SmsRetriever.SEND_PERMISSION);
        // The status carries the given code; the consent intent is attached only when one is
        // passed.
        Intent intent = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, new Status(status));
        activity.sendBroadcast(consent == null ? intent : intent.putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent));
        // Broadcasts are delivered on the main looper, so idling runs the receiver before
        // returning.
        shadowOf(Looper.getMainLooper()).idle();
        // Returned so the caller can hand it to consentResult as the launched request.
        return consent;
    }

    private void consentResult(Intent consent, String sms) {
        // receiveResult matches the consent intent to the request started for a result and
        // delivers RESULT_OK with the SMS text.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK,
                new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, sms));
    }

    @Test
    public void smsConsentDeliversTheFourDigitCode() {
        // Two calls still leave one receiver for the SMS-retrieved action, so a repeat call does
        // not register again.
        bridge.startOtpAutofill();
        bridge.startOtpAutofill();
        long receivers = shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction(SmsRetriever.SMS_RETRIEVED_ACTION)).count();
        assertEquals(1, receivers);

        // On a success status the activity launches the consent intent for a result.
        Intent consent = smsRetrieved(CommonStatusCodes.SUCCESS, new Intent("com.example.CONSENT"));
        ShadowActivity.IntentForResult launched = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.example.CONSENT", launched.intent.getAction());

        // The four digits are taken from the message and passed to the page's OTP callback as a
        // string.
        consentResult(consent, "Zaltaza: your code 1234.");
        assertEquals("window.__zaltazaOtp && window.__zaltazaOtp('1234')", web.getLastEvaluatedJavascript());
    }

    @Test
    public void smsWithoutAFourDigitCodeOrSuccessDoesNothing() {
        bridge.startOtpAutofill();
        Intent consent = smsRetrieved(CommonStatusCodes.SUCCESS, new Intent("com.example.CONSENT"));
        shadowOf(activity).getNextStartedActivityForResult();
        // "12345" holds four digits in a row yet sends nothing, so only a standalone four-digit
        // run counts; with no match no script is evaluated at all.
        consentResult(consent, "code 12345");
        consentResult(consent, "no code here");
        assertNull(web.getLastEvaluatedJavascript());

        // A non-success status launches no consent screen.
        smsRetrieved(CommonStatusCodes.TIMEOUT, new Intent("com.example.CONSENT"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void enablePushWithPermissionDeliversAndStoresTheToken() {
        // Granting up front avoids the permission request tested in
        // enablePushDeniedDeliversAnEmptyToken.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        bridge.enablePush();
        shadowOf(Looper.getMainLooper()).idle();

        // The same token is returned by getFcmToken and sent to the page's token callback.
        String token = bridge.getFcmToken();
        assertFalse(token.isEmpty());
        assertEquals("window.__zaltazaFcmToken && window.__zaltazaFcmToken('" + token + "')",
                web.getLastEvaluatedJavascript());

        // disablePush clears the stored token, and enabling again yields a different one.
        bridge.disablePush();
        assertEquals("", bridge.getFcmToken());
        bridge.enablePush();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(token, bridge.getFcmToken());
    }

    @Test
    public void enablePushDeniedDeliversAnEmptyToken() {
        // Without the permission enablePush asks for POST_NOTIFICATIONS; the test then answers
        // that request as denied.
        bridge.enablePush();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);

        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denial still calls the page, with an empty token.
        assertEquals("window.__zaltazaFcmToken && window.__zaltazaFcmToken('')", web.getLastEvaluatedJavascript());
        assertEquals("", bridge.getFcmToken());
    }

    @Test
    public void notificationsEnabledFollowsTheSystemSwitch() {
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        // The result follows each change of the manager's switch, so it is read on every call.
        shadowOf(nm).setNotificationsEnabled(false);
        assertFalse(bridge.areNotificationsEnabled());
        shadowOf(nm).setNotificationsEnabled(true);
        assertTrue(bridge.areNotificationsEnabled());
    }

    @Test
    public void newTokenIsStoredAndSentWithTheSessionCookie() throws Exception {
        Site.up();
        ZaltazaFirebaseMessagingService service = Robolectric.setupService(ZaltazaFirebaseMessagingService.class);
        service.onNewToken("tok-1");
        // Waits for the work submitted to the service's POOL.
        Site.drain(ZaltazaFirebaseMessagingService.class);
        assertEquals("tok-1", ZaltazaFirebaseMessagingService.storedToken(service));
        // Without a session cookie the token is stored but nothing is sent.
        assertTrue(Site.requests.isEmpty());

        // Once the site has a session cookie, the next token is posted to the subscribe endpoint
        // carrying that cookie.
        CookieManager.getInstance().setCookie("https://app.example", "zaltaza_session=s1");
        service.onNewToken("tok-2");
        Site.drain(ZaltazaFirebaseMessagingService.class);
        Site.Request sent = Site.requests.get(0);
        assertEquals("POST /api/push/subscribe", sent.method() + " " + sent.path());
        assertEquals("zaltaza_session=s1", sent.cookie());
        // The body is JSON with kind fcm, the token as endpoint and a user agent; only its prefix
        // is checked.
        assertTrue(sent.body(), sent.body().startsWith(
                "{\"kind\":\"fcm\",\"endpoint\":\"tok-2\",\"userAgent\":\"ZaltazaApp/native (Android "));
    }

    @Test
    public void messagesPostTaggedNotificationsThatOpenTheApp() {
        ZaltazaFirebaseMessagingService service = Robolectric.setupService(ZaltazaFirebaseMessagingService.class);
        NotificationManager nm = service.getSystemService(NotificationManager.class);

        // A data-only message supplies title, body, url and tag; the notification is posted under
        // that tag with id 1.
        service.onMessageReceived(new RemoteMessage(Map.of("title", "هشدار", "body", "قیمت طلا", "url", "/alerts",
                "tag", "gold"), null));
        Notification n = shadowOf(nm).getNotification("gold", 1);
        assertEquals("zaltaza_default", n.getChannelId());
        assertEquals("هشدار", n.extras.getString(Notification.EXTRA_TITLE));
        // A tap opens MainActivity with the url in the zaltaza_push_url extra, which ShellTest
        // shows being loaded.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("/alerts", tap.getStringExtra("zaltaza_push_url"));

        // The same tag replaces the first notification instead of adding one; text falls back to
        // the notification payload and the url to /dashboard when the data has none.
        service.onMessageReceived(new RemoteMessage(Map.of("tag", "gold"),
                new RemoteMessage.Notification("عنوان", "متن")));
        assertEquals(1, shadowOf(nm).size());
        n = shadowOf(nm).getNotification("gold", 1);
        assertEquals("متن", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("/dashboard", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("zaltaza_push_url"));

        // With no title or text anywhere nothing new is posted, so the count stays one.
        service.onMessageReceived(new RemoteMessage(Map.of("url", "/x"), null));
        assertEquals(1, shadowOf(nm).size());
    }
}
