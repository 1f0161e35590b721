/*
 * Renders a home-screen price-list widget by overriding BaseWidgetProvider's hooks for endpoint,
 * layout, view ids and a no-auth flag. bindData draws a title, up to five price rows and an update
 * stamp as bitmaps from the JSON; bindEmpty reuses the same views for one message and a retry
 * hint.
 */
package ir.zaltaza.app;

import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

/** قیمت بازار — لیست کوتاه قیمت‌ها. هر ردیف یک تصویر (نام + قیمت + تغییر رنگی). */
public class MarketPricesWidgetProvider extends BaseWidgetProvider {

    /**
     * Fixed five slots, so any JSON rows past the fifth are never drawn.
     */
    private static final int[] ROW = {R.id.market_r0, R.id.market_r1, R.id.market_r2, R.id.market_r3, R.id.market_r4};
    private static final int GOLD = 0xFFF0B544;   // رنگ تایتل (طلایی)
    private static final int MUTED = 0xFF71717A;

    @Override protected String endpointUrl() { return "https://app.example/api/widget/market"; }
    @Override protected int layoutId() { return R.layout.widget_market; }
    @Override protected int rootViewId() { return R.id.market_root; }
    @Override protected boolean requiresAuth() { return false; }
    @Override protected int refreshViewId() { return R.id.market_refresh; }

    @Override
    protected void bindData(Context c, RemoteViews views, JSONObject data, boolean masked, int widgetId) {
        int widthPx = chartWidthPx(c, widgetId);
        // The title bitmap is drawn 40dp narrower than the rows.
        views.setImageViewBitmap(R.id.market_title, TextRenderer.line(c, "قیمت بازار", 14, GOLD, true, widthPx - dp(c, 40)));
        JSONArray rows = data.optJSONArray("rows");
        // A missing "rows" array or a short one hides the leftover slots, e.g. three rows leave
        // slots 3 and 4 INVISIBLE, which keeps their space in the layout.
        for (int i = 0; i < ROW.length; i++) {
            JSONObject r = rows != null && i < rows.length() ? rows.optJSONObject(i) : null;
            if (r == null) { views.setViewVisibility(ROW[i], View.INVISIBLE); continue; }
            views.setViewVisibility(ROW[i], View.VISIBLE);
            views.setImageViewBitmap(ROW[i], TextRenderer.marketRow(c,
                    r.optString("name"), r.optString("priceText"), r.optString("changePercentText"),
                    toneColor(boolOrNull(r, "positive")), widthPx, 13.5f));
        }
        String at = data.optString("updatedAtText", "");
        // An empty updatedAtText draws an empty line instead of a bare "updated" prefix.
        views.setImageViewBitmap(R.id.market_updated, TextRenderer.line(c, at.isEmpty() ? "" : "به‌روز " + at, 10.5f, MUTED, false, widthPx));
    }

    @Override
    protected void bindEmpty(Context c, RemoteViews views, String message) {
        // No widget id is passed here, so a fixed 250dp width stands in for the measured chart
        // width.
        int widthPx = dp(c, 250);
        views.setImageViewBitmap(R.id.market_title, TextRenderer.line(c, "قیمت بازار", 14, GOLD, true, widthPx));
        for (int i = 0; i < ROW.length; i++) {
            // The message occupies the first row slot and the other four are hidden.
            if (i == 0) { views.setViewVisibility(ROW[i], View.VISIBLE); views.setImageViewBitmap(ROW[i], TextRenderer.line(c, message, 13, MUTED, false, widthPx)); }
            else views.setViewVisibility(ROW[i], View.INVISIBLE);
        }
        views.setImageViewBitmap(R.id.market_updated, TextRenderer.line(c, "برای تلاش دوباره ضربه بزنید", 10.5f, MUTED, false, widthPx));
    }
}
