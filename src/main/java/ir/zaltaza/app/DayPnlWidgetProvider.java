/*
 * Fills the today's profit-or-loss widget from a summary JSON object. The dayPositive flag chooses
 * the tone for the amount, the percent pill and the sparkline, and a null flag gives neutral
 * styling. supportsMask and maskViewId opt this widget into masking. When masked is set, bindData
 * shows dots instead of the amount. bindEmpty puts a message and neutral styling in the same views
 * and hides the chart.
 */
package ir.zaltaza.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONObject;

/** سود/زیان امروز. */
public class DayPnlWidgetProvider extends BaseWidgetProvider {

    private static final int MUTED = 0xFF71717A;
    private static final int GOLD  = 0xFFF0B544;

    @Override
    protected String endpointUrl() { return "https://app.example/api/widget/summary"; }

    @Override
    protected int layoutId() { return R.layout.widget_daypnl; }

    @Override
    protected int rootViewId() { return R.id.daypnl_root; }

    @Override
    protected int maskViewId() { return R.id.daypnl_eye; }

    @Override
    protected int refreshViewId() { return R.id.daypnl_refresh; }

    @Override
    protected boolean supportsMask() { return true; }

    @Override
    protected void bindData(Context ctx, RemoteViews rv, JSONObject d, boolean masked, int widgetId) {
        int cw = chartWidthPx(ctx, widgetId);
        // Three states: true, false, or null when the sign is unknown.
        Boolean dayPos = boolOrNull(d, "dayPositive");
        int toneColor = toneColor(dayPos);

        // عنوان کوچک
        rv.setImageViewBitmap(R.id.daypnl_title,
            TextRenderer.line(ctx, "سود امروز", 14f, GOLD, true,
                cw - dp(ctx, 72)));

        // عدد بزرگ (مبلغ تومانی امروز — با علامت)
        String amountText = masked
            ? "••••••" // مخفی
            : signWrap(dayPos, d.optString("dayChangeText")) + " تومان";
        // A masked amount uses the foreground colour rather than the tone, so its colour does not
        // show gain or loss.
        int amountColor = masked ? C_FG : toneColor;
        rv.setImageViewBitmap(R.id.daypnl_amount,
            TextRenderer.line(ctx, amountText, 25f, amountColor, true, cw));

        // قرص درصد
        rv.setInt(R.id.daypnl_pill, "setBackgroundResource", pillRes(dayPos));
        // The pill background comes from pillRes and its text colour from the same tone as the
        // amount.
        rv.setImageViewBitmap(R.id.daypnl_pilltext,
            TextRenderer.line(ctx, "امروز " + d.optString("dayChangePercentText"),
                12.5f, toneColor, true, cw - dp(ctx, 40)));

        // جای ارزش فعلی خالی می‌ماند
        rv.setImageViewBitmap(R.id.daypnl_value,
            TextRenderer.line(ctx, "", 12.5f, MUTED, false, cw));

        // به‌روز
        String updated = d.optString("updatedAtText", "");
        // An empty timestamp draws an empty line rather than the prefix alone.
        rv.setImageViewBitmap(R.id.daypnl_updated,
            TextRenderer.line(ctx, updated.isEmpty() ? "" : "به\u200cروز " + updated,
                10.5f, MUTED, false, cw));

        // نمودار محو (نوسان روزانه)
        int lineColor = dayPos == null
            ? MUTED
            : (dayPos ? C_GREEN : C_RED);
        // The same colour is passed for line start, end and fill, so the line is flat and the fill
        // is a fading copy of it. sparkline returns null for fewer than two points, which hides
        // the chart.
        float[] spark = toFloatArray(d.optJSONArray("spark"));
        // The chart spans the full content width; its height comes from chartHeightPx with 140 as
        // the passed value.
        Bitmap chart = ChartRenderer.sparkline(cw, chartHeightPx(ctx, widgetId, 140),
            spark, lineColor, lineColor, lineColor);
        if (chart != null) {
            rv.setImageViewBitmap(R.id.daypnl_chart, chart);
            rv.setViewVisibility(R.id.daypnl_chart, View.VISIBLE);
        } else {
            rv.setViewVisibility(R.id.daypnl_chart, View.GONE);
        }
    }

    /**
     * Shows the message in the amount slot, a dash on a neutral pill and a retry hint, and hides
     * the chart.
     */
    @Override
    protected void bindEmpty(Context ctx, RemoteViews rv, String msg) {
        // This has no widget id, so a fixed 240dp width replaces chartWidthPx.
        int w = dp(ctx, 240);
        rv.setImageViewBitmap(R.id.daypnl_title,
            TextRenderer.line(ctx, "سود امروز", 14f, GOLD, true, w));
        rv.setImageViewBitmap(R.id.daypnl_amount,
            TextRenderer.line(ctx, msg, 14f, MUTED, false, w));
        rv.setInt(R.id.daypnl_pill, "setBackgroundResource", R.drawable.widget_pill_neutral);
        rv.setImageViewBitmap(R.id.daypnl_pilltext,
            TextRenderer.line(ctx, "—", 12.5f, MUTED, true, w));
        rv.setImageViewBitmap(R.id.daypnl_value, TextRenderer.line(ctx, "", 12.5f, MUTED, false, w));
        rv.setImageViewBitmap(R.id.daypnl_updated,
            TextRenderer.line(ctx, "برای تلاش دوباره ضربه بزنید", 10.5f, MUTED, false, w));
        rv.setViewVisibility(R.id.daypnl_chart, View.GONE);
    }
}
