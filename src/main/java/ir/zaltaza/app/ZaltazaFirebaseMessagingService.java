package ir.zaltaza.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Handles FCM messaging for the Zaltaza app.
 *
 * Token flow:
 * 1. Firebase generates/rotates a token → onNewToken() fires
 * 2. Token is persisted to SharedPreferences
 * 3. Token is POSTed to /api/push/subscribe (kind:"fcm") using the
 *    WebView's session cookie (read from CookieManager), if a session exists.
 *
 * Notification tap:
 * - PendingIntent routes to MainActivity with the push URL stored as an extra.
 */
public class ZaltazaFirebaseMessagingService extends FirebaseMessagingService {

  // Shared prefs keys
  static final String PREFS   = "zaltaza_push";
  /**
   * storedToken() returns "" both when no token was saved and after clearToken(), so callers treat
   * empty as "no token".
   */
  static final String KEY_TOKEN = "fcm_token";

  // Extra key stored in the intent for the target URL
  static final String EXTRA_PUSH_URL = "zaltaza_push_url";

  // Channel
  static final String CHANNEL_ID = "zaltaza_default";

  /**
   * A single worker thread means subscribe requests run one at a time, in the order tokens arrive.
   */
  private static final ExecutorService POOL = Executors.newSingleThreadExecutor();
  private static final String BASE_URL = "https://app.example";

  // ── FCM lifecycle ──────────────────────────────────────────────────────────

  @Override
  public void onNewToken(String token) {
    // The token is persisted first, so it is kept even when the sync below is skipped for lack of
    // a session.
    saveToken(this, token);
    syncTokenWithServer(this, token);
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    // Each field prefers the data payload and falls back to the notification payload on its own,
    // so title and body may come from different payloads.
    Map<String, String> data = message.getData();

    String title = data.get("title");
    String body  = data.get("body");

    // Fallback: if data payload missing, try notification payload
    if (title == null && message.getNotification() != null) {
      title = message.getNotification().getTitle();
    }
    if (body == null && message.getNotification() != null) {
      body = message.getNotification().getBody();
    }

    // Only a missing title and body together are dropped. Empty strings still produce a
    // notification.
    if (title == null && body == null) return; // nothing to show

    String targetUrl = data.get("url"); // may be null
    String tag = data.get("tag");       // dedup key

    showNotification(this, title, body, targetUrl, tag);
  }

  // ── Token helpers ──────────────────────────────────────────────────────────

  static void saveToken(Context ctx, String token) {
    // A null token is stored as "", which reads back the same as no token.
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
       .edit().putString(KEY_TOKEN, token == null ? "" : token).apply();
  }

  static String storedToken(Context ctx) {
    return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
              .getString(KEY_TOKEN, "");
  }

  static void clearToken(Context ctx) {
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_TOKEN).apply();
  }

  // ── Notification builder ───────────────────────────────────────────────────

  static void ensureChannel(Context ctx) {
    // Channels exist only from Android O. Older versions post to CHANNEL_ID without creating one.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    if (nm == null) return;

    NotificationChannel existing = nm.getNotificationChannel(CHANNEL_ID);
    // An existing channel is left as is, so user changes to its settings are kept and the name and
    // description are read only on first creation.
    if (existing != null) return;

    NotificationChannel ch = new NotificationChannel(
      CHANNEL_ID,
      ctx.getString(R.string.notification_channel_name),
      NotificationManager.IMPORTANCE_DEFAULT
    );
    ch.setDescription(ctx.getString(R.string.notification_channel_desc));
    nm.createNotificationChannel(ch);
  }

  static void showNotification(Context ctx, String title, String body, String targetUrl, String tag) {
    ensureChannel(ctx);

    // Build tap intent → open MainActivity with target URL
    Intent tapIntent = new Intent(ctx, MainActivity.class);
    tapIntent.setAction(Intent.ACTION_VIEW);
    tapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    if (targetUrl != null && !targetUrl.isEmpty()) {
      tapIntent.putExtra(EXTRA_PUSH_URL, targetUrl);
    } else {
      // Every notification carries a URL extra. A null or empty url falls back to "/dashboard".
      tapIntent.putExtra(EXTRA_PUSH_URL, "/dashboard");
    }

    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    // The request code changes per notification, so each tap intent keeps its own URL extra. With
    // a shared code, FLAG_UPDATE_CURRENT would rewrite the extras of earlier notifications that
    // are still showing. The mask keeps the value non-negative.
    PendingIntent tapPending = PendingIntent.getActivity(
      ctx,
      (int) (System.currentTimeMillis() & 0x7FFFFFFFL),
      tapIntent,
      flags
    );

    NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_stat_zaltaza)
      .setContentTitle(title != null && !title.isEmpty() ? title : ctx.getString(R.string.app_name))
      .setContentText(body != null ? body : "")
      .setStyle(new NotificationCompat.BigTextStyle().bigText(body != null ? body : ""))
      .setColor(0xFFF59E0B) // Zaltaza amber
      .setAutoCancel(true)
      .setContentIntent(tapPending);

    // Pushes with the same tag replace each other
    String notificationTag = (tag != null && !tag.isEmpty()) ? tag : "zaltaza";

    NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);
    try {
      // The id is always 1, so the tag alone decides replacement. All untagged pushes share
      // "zaltaza" and replace one another.
      nm.notify(notificationTag, 1, builder.build());
    } catch (SecurityException ignored) {
      // Notification permission not granted — silently skip
    }
  }

  static void syncTokenWithServer(Context ctx, String token) {
    // Null or empty tokens are never sent.
    if (token == null || token.isEmpty()) return;

    POOL.execute(() -> {
      HttpURLConnection conn = null;
      try {
        String cookie = CookieManager.getInstance().getCookie(BASE_URL);
        // The request goes out only when the WebView holds a zaltaza_session cookie. That cookie
        // authenticates the request.
        if (cookie == null || !cookie.contains("zaltaza_session")) return;

        conn = (HttpURLConnection) new URL(BASE_URL + "/api/push/subscribe").openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(8000);
        conn.setDoOutput(true);
        conn.setRequestProperty("Cookie", cookie);
        conn.setRequestProperty("Content-Type", "application/json");
        String deviceLabel = "ZaltazaApp/native (Android " + Build.VERSION.RELEASE
          + "; " + Build.MODEL + ")";
        String json = "{\"kind\":\"fcm\",\"endpoint\":\"" + jsonSafe(token)
          + "\",\"userAgent\":\"" + jsonSafe(deviceLabel) + "\"}";
        try (OutputStream os = conn.getOutputStream()) {
          os.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code makes the request actually go out and complete.
        conn.getResponseCode();
        // The response status is ignored.
      } catch (Throwable ignored) {
        // Network/IO failure — ignored.
      } finally {
        if (conn != null) conn.disconnect();
      }
    });
  }

  /**
   * Backslashes and double quotes are removed, not escaped. For example, a"b\c becomes abc, which
   * keeps the built JSON string closed.
   */
  private static String jsonSafe(String value) {
    return value.replace("\\", "").replace("\"", "");
  }
}
