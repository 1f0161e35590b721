/*
 * Fills the portfolio-versus-market widget from a JSON object. The overrides give the endpoint
 * URL, layout and root and refresh view ids. bindData draws every text as a bitmap through
 * TextRenderer.line. When the payload has history, bindData also plots the portfolio, dollar and
 * gold series through ChartRenderer.multiLine. bindEmpty covers the same views with a message and
 * a retry hint, and hides the chart.
 */
package ir.zaltaza.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONObject;

/** مقایسهٔ پورتفولی با دلار و طلا. */
public class BenchmarkWidgetProvider extends BaseWidgetProvider {

    private static final int MUTED     = 0xFF71717A;
    private static final int GOLD_KICK = 0xFFF0B544;
    private static final int C_PORT    = 0xFFFAFAFA; // سفید — پورتفولی
    private static final int C_USD     = 0xFF34D399; // سبز — دلار
    private static final int C_GOLD    = 0xFFFACC15; // طلایی — طلا

    @Override
    protected String endpointUrl() { return "https://app.example/api/widget/benchmark"; }

    @Override
    protected int layoutId() { return R.layout.widget_benchmark; }

    @Override
    protected int rootViewId() { return R.id.bench_root; }

    @Override
    protected int refreshViewId() { return R.id.bench_refresh; }

    @Override
    protected void bindData(Context ctx, RemoteViews rv, JSONObject d, boolean masked, int widgetId) {
        // All text widths below derive from this per-widget width: the title gets cw minus 40dp,
        // the verdict cw minus 80dp, the period cw/3 (e.g. 600px gives 200px), and the rest the
        // full cw.
        int cw = chartWidthPx(ctx, widgetId);

        rv.setImageViewBitmap(R.id.bench_title,
            TextRenderer.line(ctx, "پورتفوی مقابل بازار", 14f, GOLD_KICK, true,
                cw - dp(ctx, 40)));

        // A payload without the key counts as having no history, so a missing flag takes the short
        // branch.
        boolean hasHistory = d.optBoolean("hasHistory", false);
        // Every text view still gets a bitmap, empty strings included, and the chart is hidden
        // before returning, so none of the fields read below are needed in this case.
        if (!hasHistory) {
            rv.setImageViewBitmap(R.id.bench_period,
                TextRenderer.line(ctx, "", 11f, MUTED, false, cw));
            rv.setImageViewBitmap(R.id.bench_verdict,
                TextRenderer.line(ctx, "تاریخچه کافی نیست", 15f, C_PORT, true, cw));
            rv.setImageViewBitmap(R.id.bench_p_pct,
                TextRenderer.line(ctx, "چند روز صبر کن", 12f, MUTED, false, cw));
            rv.setImageViewBitmap(R.id.bench_usd_pct,
                TextRenderer.line(ctx, "", 12f, MUTED, false, cw));
            rv.setImageViewBitmap(R.id.bench_gold_pct,
                TextRenderer.line(ctx, "", 12f, MUTED, false, cw));
            rv.setViewVisibility(R.id.bench_chart, View.GONE);
            rv.setImageViewBitmap(R.id.bench_updated,
                TextRenderer.line(ctx, "", 10.5f, MUTED, false, cw));
            return;
        }

        // حکم بزرگ
        int tone = verdictColor(d.optString("verdictTone"));
        // Only the tone string picks the verdict colour; the text itself is shown as sent.
        rv.setImageViewBitmap(R.id.bench_verdict,
            TextRenderer.line(ctx, d.optString("verdict"), 16f, tone, true,
                cw - dp(ctx, 80)));

        rv.setImageViewBitmap(R.id.bench_period,
            TextRenderer.line(ctx, d.optString("periodText"), 11f, MUTED, false, cw / 3));

        // optString returns an empty string for a missing key, so only the label would show.
        rv.setImageViewBitmap(R.id.bench_p_pct,
            TextRenderer.line(ctx, "پورتفوی " + d.optString("portfolioPercentText"),
                12f, C_PORT, true, cw));
        rv.setImageViewBitmap(R.id.bench_usd_pct,
            TextRenderer.line(ctx, "دلار " + d.optString("usdPercentText"),
                12f, C_USD, true, cw));
        rv.setImageViewBitmap(R.id.bench_gold_pct,
            TextRenderer.line(ctx, "طلا " + d.optString("goldPercentText"),
                12f, C_GOLD, true, cw));

        // When the timestamp is empty, an empty line is drawn instead of the prefix alone.
        String updated = d.optString("updatedAtText", "");
        rv.setImageViewBitmap(R.id.bench_updated,
            TextRenderer.line(ctx, updated.isEmpty() ? "" : "به\u200cروز " + updated,
                10.5f, MUTED, false, cw));

        // سه خطِ درصد روی یک محور صفر
        JSONObject series = d.optJSONObject("series");
        // The chart stays null when "series" is absent, and multiLine also returns null when no
        // series holds any value.
        Bitmap chart = null;
        if (series != null) {
            float[] p   = toFloatArray(series.optJSONArray("p"));
            float[] usd = toFloatArray(series.optJSONArray("usd"));
            float[] gold = toFloatArray(series.optJSONArray("gold"));
            // The three arrays are parallel, indexed together by multiLine; the portfolio comes
            // last, so it is painted over gold and dollar with the thickest stroke. multiLine
            // keeps zero inside the vertical range, so series spanning 2..5 are scaled over 0..5
            // and its dashed zero line stays on the chart.
            chart = ChartRenderer.multiLine(cw, chartHeightPx(ctx, widgetId, 150),
                new float[][]{ gold, usd, p },
                new int[]{ C_GOLD, C_USD, C_PORT },
                new float[]{ dp(ctx, 1.6f), dp(ctx, 1.6f), dp(ctx, 2.8f) });
        }
        // Visibility is set on both paths so a chart left from an earlier bind never stays
        // visible.
        if (chart != null) {
            rv.setImageViewBitmap(R.id.bench_chart, chart);
            rv.setViewVisibility(R.id.bench_chart, View.VISIBLE);
        } else {
            rv.setViewVisibility(R.id.bench_chart, View.GONE);
        }
    }

    /**
     * This has no widget id, so a fixed 250dp width replaces chartWidthPx.
     */
    @Override
    protected void bindEmpty(Context ctx, RemoteViews rv, String msg) {
        // Sets each view that bindData sets, with the message in the verdict slot and the retry
        // hint in the updated slot, so no view keeps data from an earlier bind.
        int w = dp(ctx, 250);
        rv.setImageViewBitmap(R.id.bench_title,
            TextRenderer.line(ctx, "پورتفوی مقابل بازار", 14f, GOLD_KICK, true, w));
        rv.setImageViewBitmap(R.id.bench_period,
            TextRenderer.line(ctx, "", 11f, MUTED, false, w));
        rv.setImageViewBitmap(R.id.bench_verdict,
            TextRenderer.line(ctx, msg, 14f, MUTED, false, w));
        rv.setImageViewBitmap(R.id.bench_p_pct,   TextRenderer.line(ctx, "", 12f, MUTED, false, w));
        rv.setImageViewBitmap(R.id.bench_usd_pct, TextRenderer.line(ctx, "", 12f, MUTED, false, w));
        rv.setImageViewBitmap(R.id.bench_gold_pct,TextRenderer.line(ctx, "", 12f, MUTED, false, w));
        rv.setViewVisibility(R.id.bench_chart, View.GONE);
        rv.setImageViewBitmap(R.id.bench_updated,
            TextRenderer.line(ctx, "برای تلاش دوباره ضربه بزنید", 10.5f, MUTED, false, w));
    }

    /**
     * "good" maps to green, "bad" to red, and anything else, including an empty or null tone, to
     * the muted colour; the literal-first equals lets null through.
     */
    private static int verdictColor(String tone) {
        if ("good".equals(tone)) return C_GREEN;
        if ("bad".equals(tone))  return C_RED;
        return C_MUTED;
    }
}
