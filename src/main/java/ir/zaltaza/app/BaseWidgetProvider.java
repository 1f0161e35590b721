package ir.zaltaza.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared machinery for the live widgets. Each concrete widget only supplies
 * `layoutId`/`endpointUrl`/RemoteViews-building (the parts that actually differ);
 * fetching, caching of the last payload (it stays on screen when a refresh
 * fails), theme colors, click wiring (tap-to-open-app + an optional refresh
 * button) and the per-widget amount mask live here.
 */
public abstract class BaseWidgetProvider extends AppWidgetProvider {

    /** Server host. */
    protected static final String BASE_URL = "https://app.example";

    private static final String PREFS = "zaltaza_widget";
    private static final String ACTION_REFRESH = "ir.zaltaza.app.widget.REFRESH";
    private static final String ACTION_TOGGLE_MASK = "ir.zaltaza.app.widget.TOGGLE_MASK";
    private static final String EXTRA_ID = AppWidgetManager.EXTRA_APPWIDGET_ID;

    /** Single background thread for the HTTP fetches. */
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor();

    /** Palette: a light foreground, a muted tone for secondary text, and
     *  green/red for positive/negative values. */
    protected static final int C_FG = Color.parseColor("#FAFAFA");      // zinc-50 values
    protected static final int C_MUTED = Color.parseColor("#A1A1AA");   // zinc-400 secondary
    protected static final int C_GREEN = Color.parseColor("#22C55E");   // green-500
    protected static final int C_RED = Color.parseColor("#EF4444");     // red-500

    /** Root view id; gets the tap-to-open PendingIntent. */
    protected abstract int rootViewId();

    /** Full URL of the JSON endpoint this widget fetches. */
    protected abstract String endpointUrl();

    protected abstract int layoutId();

    /** Populate the already-inflated {@code views} from the parsed payload.
     *  {@code masked} is true when the user has hidden amounts on this widget. */
    protected abstract void bindData(Context ctx, RemoteViews v, JSONObject payload, boolean masked, int widgetId);

    /**
     * Masking also needs a nonzero maskViewId for the eye to appear and be wired.
     */
    protected boolean supportsMask() { return false; }

    /** Widgets that don't need a session cookie override this to skip the
     *  CookieManager check so they still fetch. */
    protected boolean requiresAuth() { return true; }

    /** Optional refresh button. 0 = none. */
    protected int refreshViewId() { return 0; }

    /** The mask toggle's view id (the eye). 0 = not used. */
    protected int maskViewId() { return 0; }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        // Paint cached data first so the widget is never blank while the fetch runs; pending is
        // null because there is no async result to finish.
        for (int id : appWidgetIds) {
            renderFromCache(context, manager, id);
        }
        fetchAsync(context, appWidgetIds, null);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // When supportsMask is false, the toggle action falls through to super.onReceive.
        if (supportsMask() && ACTION_TOGGLE_MASK.equals(action)) {
            int wid = intent.getIntExtra(EXTRA_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (wid != AppWidgetManager.INVALID_APPWIDGET_ID) {
                SharedPreferences p = prefs(context);
                // The flag defaults to false, which means unmasked. Toggling re-renders from the
                // cache without fetching.
                boolean now = !p.getBoolean(maskKey(wid), false);
                p.edit().putBoolean(maskKey(wid), now).apply();
                renderFromCache(context, AppWidgetManager.getInstance(context), wid);
            }
            return;
        }
        if (ACTION_REFRESH.equals(action)) {
            int wid = intent.getIntExtra(EXTRA_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // A missing or invalid id refreshes every instance of this provider class.
            int[] ids = wid != AppWidgetManager.INVALID_APPWIDGET_ID ? new int[]{wid} : allIds(context);
            // goAsync must be called here on the receiver thread; the fetch lambda calls finish()
            // on it once every id has been rendered.
            fetchAsync(context, ids, goAsync());
            return;
        }
        super.onReceive(context, intent);
    }

    // ── fetch + render ─────────────────────────────────────────────────────

    /** Fetches off the main thread and re-renders every id. {@code pending} is
     *  finished once all ids are rendered. A fetch failure never wipes existing
     *  data: we re-render from cache instead. */
    private void fetchAsync(Context context, int[] ids, BroadcastReceiver.PendingResult pending) {
        // The single thread runs fetches one at a time, so cache writes and renders from
        // overlapping refreshes never interleave.
        POOL.execute(() -> {
            String cookie = null;
            String fetchError = null;
            if (requiresAuth()) {
                cookie = CookieManager.getInstance().getCookie(BASE_URL);
                // Without a session cookie no request is made; the hint shows only when nothing is
                // cached.
                if (cookie == null || !cookie.contains("zaltaza_session")) {
                    fetchError = "برای مشاهده، اپ را باز کنید";
                }
            }
            String payload = null;

            if (fetchError == null) {
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new URL(endpointUrl()).openConnection();
                    c.setRequestMethod("GET");
                    if (cookie != null) c.setRequestProperty("Cookie", cookie);
                    c.setRequestProperty("Accept", "application/json");
                    c.setConnectTimeout(8000);
                    c.setReadTimeout(8000);
                    // 200 reads the body, 401 asks for login, other statuses get a generic
                    // message, and exceptions, including the 8s timeouts, get the connection
                    // message.
                    int status = c.getResponseCode();
                    if (status == 200) {
                        payload = readBody(c);
                    } else if (status == 401) {
                        fetchError = "برای مشاهده، وارد شوید";
                    } else {
                        fetchError = "به\u200cروزرسانی ناموفق";
                    }
                } catch (Exception e) {
                    fetchError = "اتصال برقرار نشد";
                } finally {
                    if (c != null) c.disconnect();
                }
            }

            // Only a successful body replaces the cache; any failure leaves the previous payload
            // for the fallback below.
            if (payload != null) {
                // The cache key is per provider class, so all instances of one widget type share a
                // payload.
                prefs(context).edit().putString(cacheKey(), payload).apply();
            }
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            for (int id : ids) {
                if (payload != null) {
                    render(context, manager, id, payload, null);
                } else {
                    // Fall back to the cached payload; the error only shows
                    // when nothing is cached yet.
                    String cached = prefs(context).getString(cacheKey(), null);
                    render(context, manager, id, cached, fetchError);
                }
            }
            if (pending != null) pending.finish();
        });
    }

    private static String readBody(HttpURLConnection c) throws Exception {
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
        // readLine drops line breaks; JSON strings cannot hold raw newlines, so joining lines
        // keeps the payload valid.
        for (String line; (line = r.readLine()) != null; ) sb.append(line);
        r.close();
        return sb.toString();
    }

    /** Paint purely from the cached payload (no fetch); shows a loading hint
     *  when nothing is cached yet. */
    private void renderFromCache(Context context, AppWidgetManager manager, int id) {
        String cached = prefs(context).getString(cacheKey(), null);
        render(context, manager, id, cached, cached == null ? "در حال بارگذاری…" : null);
    }

    private void render(Context context, AppWidgetManager manager, int id,
                        String payloadJson, String error) {
        RemoteViews v = new RemoteViews(context.getPackageName(), layoutId());
        // A stored mask flag is ignored unless the subclass supports masking.
        boolean masked = supportsMask() && prefs(context).getBoolean(maskKey(id), false);
        if (supportsMask() && maskViewId() != 0) {
            v.setImageViewResource(maskViewId(), masked ? R.drawable.ic_widget_eye_off : R.drawable.ic_widget_eye);
        }
        // Clicks are wired before binding, so the widget stays tappable even when binding fails.
        wireClicks(context, v, id);
        if (payloadJson == null) {
            bindEmpty(context, v, error != null ? error : "—");
        } else {
            try {
                bindData(context, v, new JSONObject(payloadJson), masked, id);
            } catch (Exception e) {
                bindEmpty(context, v, "—");
            }
        }
        // updateAppWidget replaces the whole view set, so every render rebuilds icon, clicks and
        // data.
        manager.updateAppWidget(id, v);
    }

    /** Subclasses paint a placeholder state (used when there is no payload). {@code msg}
     *  is a Persian hint ("در حال بارگذاری…" or a short reason) or "—"; minimal
     *  widgets may ignore it. */
    protected abstract void bindEmpty(Context ctx, RemoteViews v, String msg);

    // ── click wiring ───────────────────────────────────────────────────────

    private void wireClicks(Context context, RemoteViews v, int id) {
        // Tap the widget body → launch the app.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // With no launch activity, the body gets no click handler.
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request codes id*10+1/2/3 keep each widget's launch, refresh and mask PendingIntents
            // apart; widget 7 gets 71, 72 and 73.
            PendingIntent pi = PendingIntent.getActivity(context, id * 10 + 1, launch, piFlags());
            v.setOnClickPendingIntent(rootViewId(), pi);
        }

        if (refreshViewId() != 0) {
            Intent refresh = new Intent(context, getClass())
                    .setAction(ACTION_REFRESH)
                    .setData(Uri.parse("zaltaza://widget/refresh/" + id))
                    .putExtra(EXTRA_ID, id);
            v.setOnClickPendingIntent(refreshViewId(),
                    PendingIntent.getBroadcast(context, id * 10 + 2, refresh, piFlags()));
        }

        if (supportsMask() && maskViewId() != 0) {
            Intent toggle = new Intent(context, getClass())
                    .setAction(ACTION_TOGGLE_MASK)
                    .setData(Uri.parse("zaltaza://widget/mask/" + id))
                    .putExtra(EXTRA_ID, id);
            v.setOnClickPendingIntent(maskViewId(),
                    PendingIntent.getBroadcast(context, id * 10 + 3, toggle, piFlags()));
        }
    }

    // ── reusable helpers for subclasses ────────────────────────────────────

    protected static int toneColor(Boolean positive) {
        if (positive == null) return C_MUTED;
        return positive ? C_GREEN : C_RED;
    }

    /** Colored pill background for positive/negative/neutral. */
    protected static int pillRes(Boolean positive) {
        if (positive == null) return R.drawable.widget_pill_neutral;
        return positive ? R.drawable.widget_pill_green : R.drawable.widget_pill_red;
    }

    /** ▲ for positive, ▼ for negative, • for neutral. */
    protected static String arrow(Boolean positive) {
        if (positive == null) return "•";
        return positive ? "▲" : "▼";
    }

    /** Wrap a signed numeral in bidi-isolate marks (U+2066…U+2069) so the
     *  sign stays attached to the digits inside RTL text. */
    protected static String signWrap(Boolean positive, String num) {
        // Uses U+2212 MINUS SIGN, not a hyphen; neutral values get no sign.
        String sign = positive == null ? "" : (positive ? "+" : "−");
        return "\u2066" + sign + num + "\u2069";
    }

    /** The boolean at {@code key}, or null when it is missing or JSON null. */
    protected static Boolean boolOrNull(JSONObject o, String key) {
        // isNull covers both a missing key and JSON null; other non-boolean values become false
        // via optBoolean.
        if (o.isNull(key)) return null;
        return o.optBoolean(key);
    }

    /** Numbers of {@code arr} as floats (non-numbers become 0); null for a missing or empty array. */
    protected static float[] toFloatArray(JSONArray arr) {
        if (arr == null || arr.length() == 0) return null;
        float[] out = new float[arr.length()];
        for (int i = 0; i < arr.length(); i++) out[i] = (float) arr.optDouble(i, 0.0);
        return out;
    }

    protected static int dp(Context ctx, float v) {
        // At density 2.75, 30dp is 82.5px, which rounds to 83.
        return Math.round(v * ctx.getResources().getDisplayMetrics().density);
    }

    /** Chart width in px: the widget's reported min width (300dp if unknown)
     *  minus a 30dp inset, at least 120dp. */
    protected int chartWidthPx(Context ctx, int widgetId) {
        int dpWidth = 300;
        try {
            Bundle o = AppWidgetManager.getInstance(ctx).getAppWidgetOptions(widgetId);
            int v = o != null ? o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0) : 0;
            if (v > 0) dpWidth = v;
        } catch (Throwable ignored) {}
        // At density 2 with a 250dp min width: 500-60=440px, above the 240px floor.
        return Math.max(dp(ctx, dpWidth) - dp(ctx, 30), dp(ctx, 120));
    }

    /** Chart height in px: the widget's reported height (220dp if unknown)
     *  minus {@code reservedDp} of non-chart content, at least 60dp. */
    protected int chartHeightPx(Context ctx, int widgetId, int reservedDp) {
        // Prefer the max height, then the min height.
        int dpHeight = 0;
        try {
            Bundle o = AppWidgetManager.getInstance(ctx).getAppWidgetOptions(widgetId);
            if (o != null) {
                dpHeight = o.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
                if (dpHeight <= 0) dpHeight = o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
            }
        } catch (Throwable ignored) {}
        // With density 3, reservedDp 80 and only a 180dp min height: 540-240=300px, above the
        // 180px floor.
        if (dpHeight <= 0) dpHeight = 220;
        return Math.max(dp(ctx, dpHeight) - dp(ctx, reservedDp), dp(ctx, 60));
    }

    // ── prefs / widget id helpers ──────────────────────────────────────────

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Keys use the simple class name; renaming a subclass orphans its cache and mask flags.
     */
    private String cacheKey() { return "cache_" + getClass().getSimpleName(); }
    /**
     * Mask flags are per widget instance, so each placed widget hides amounts independently.
     */
    private String maskKey(int id) { return "masked_" + getClass().getSimpleName() + "_" + id; }

    private int[] allIds(Context ctx) {
        return AppWidgetManager.getInstance(ctx)
                .getAppWidgetIds(new ComponentName(ctx, getClass()));
    }

    /** Flags for all widget PendingIntents. */
    private static int piFlags() {
        // FLAG_UPDATE_CURRENT replaces extras on an existing matching PendingIntent;
        // FLAG_IMMUTABLE stops the receiving app from altering the Intent.
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle newOptions) {
        // A resize re-renders from the cache so chart sizes recompute without a network fetch.
        renderFromCache(context, manager, id);
    }
}
