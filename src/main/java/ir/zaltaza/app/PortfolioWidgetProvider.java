/*
 * Fills the portfolio widget's views from a summary JSON object, drawing every text as a bitmap
 * through TextRenderer.line so the bundled font and right-to-left layout are used. bindData shows
 * the values and sparkline and hides money figures when masked is set. bindEmpty fills the same
 * views with a message, muted colours and a neutral pill, and hides the chart.
 */
package ir.zaltaza.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONObject;

/** Home-screen widget: total value, total P/L, day change+pill, spark, eye, refresh. */
public class PortfolioWidgetProvider extends BaseWidgetProvider {

  private static final int FG    = 0xFFFAFAFA;
  private static final int MUTED = 0xFF71717A;
  private static final int GOLD  = 0xFFF0B544;

  @Override protected int layoutId()        { return R.layout.widget_portfolio; }
  @Override protected int rootViewId()      { return R.id.widget_root; }
  @Override protected int maskViewId()      { return R.id.widget_eye; }
  @Override protected int refreshViewId()   { return R.id.widget_refresh; }
  @Override protected boolean supportsMask() { return true; }

  @Override protected String endpointUrl() {
    return "https://app.example/api/widget/summary";
  }

  @Override
  protected void bindData(Context ctx, RemoteViews rv, JSONObject d, boolean masked, int widgetId) {
    int chartW = chartWidthPx(ctx, widgetId);
    // The title gets 72dp less than the chart width. TextRenderer.line cuts longer text with an
    // ellipsis at that width.
    int labelW = chartW - dp(ctx, 72);
    rv.setImageViewBitmap(R.id.widget_title,
        TextRenderer.line(ctx, "پورتفوی من", 14f, GOLD, true, labelW));

    // Hero value
    String value = masked ? "••••••" : (d.optString("totalValueText") + " تومان");
    rv.setImageViewBitmap(R.id.widget_value,
        TextRenderer.line(ctx, value, 25f, FG, true, chartW));

    // Total P/L line
    Boolean total = boolOrNull(d, "pnlPositive");
    // When masked, the percentage is replaced by bullets, but the tone colour still follows
    // pnlPositive.
    String pl = masked ? "سود کل ••••" : ("سود کل " + d.optString("totalPnlPercentText"));
    rv.setImageViewBitmap(R.id.widget_total_pnl,
        TextRenderer.line(ctx, pl, 12.5f, toneColor(total), true, chartW - dp(ctx, 150)));

    // Day pill background + day change text
    Boolean day = boolOrNull(d, "dayPositive");
    // RemoteViews cannot call setBackgroundResource directly, so the method is invoked by name
    // through setInt with the drawable id.
    rv.setInt(R.id.widget_day_pill, "setBackgroundResource", pillRes(day));
    String dayTxt = masked ? "امروز ••••"
        : ("امروز " + d.optString("dayChangePercentText") + "  " + d.optString("dayChangeText"));
    rv.setImageViewBitmap(R.id.widget_day_text,
        TextRenderer.line(ctx, dayTxt, 12.5f, toneColor(day), true, chartW - dp(ctx, 40)));

    // Updated timestamp
    String upd = d.optString("updatedAtText", "");
    // With no updatedAtText, an empty line is drawn instead of the prefix alone, which clears any
    // earlier timestamp.
    rv.setImageViewBitmap(R.id.widget_updated,
        TextRenderer.line(ctx, upd.isEmpty() ? "" : ("به\u200cروز " + upd), 10.5f, MUTED, false, chartW));

    // Sparkline
    float[] spark = toFloatArray(d.optJSONArray("spark"));
    Bitmap bmp = ChartRenderer.sparkline(chartW, chartHeightPx(ctx, widgetId, 140), spark,
        0xFFB45309, 0xFFFCD34D, 0xFFF59E0B);
    // A null sparkline hides the chart view, so an older image is not left showing.
    if (bmp != null) {
      rv.setImageViewBitmap(R.id.widget_chart, bmp);
      rv.setViewVisibility(R.id.widget_chart, View.VISIBLE);
    } else {
      rv.setViewVisibility(R.id.widget_chart, View.GONE);
    }
  }

  @Override
  protected void bindEmpty(Context ctx, RemoteViews rv, String msg) {
    // bindEmpty has no widget id to measure, so every line uses a fixed width of 240dp.
    final int w = dp(ctx, 240);
    rv.setImageViewBitmap(R.id.widget_title,
        TextRenderer.line(ctx, "پورتفوی من", 14f, GOLD, true, w));
    rv.setImageViewBitmap(R.id.widget_value,
        TextRenderer.line(ctx, msg, 14f, MUTED, false, w));
    rv.setImageViewBitmap(R.id.widget_total_pnl,
        TextRenderer.line(ctx, "", 12.5f, MUTED, false, w));
    rv.setInt(R.id.widget_day_pill, "setBackgroundResource", R.drawable.widget_pill_neutral);
    rv.setImageViewBitmap(R.id.widget_day_text,
        TextRenderer.line(ctx, "—", 12.5f, MUTED, true, w));
    rv.setImageViewBitmap(R.id.widget_updated,
        TextRenderer.line(ctx, "برای تلاش دوباره ضربه بزنید", 10.5f, MUTED, false, w));
    rv.setViewVisibility(R.id.widget_chart, View.GONE);
  }
}
