/*
 * Runs the home-screen widget providers through Robolectric's AppWidgetManager shadow against the
 * local Site, which setUp brings up before each test. A test scripts endpoint replies with
 * Site.serve, places or clicks a widget, and calls Site.drain before reading views. The widgets
 * draw their text into bitmaps, so assertions compare bitmap widths with string lengths through
 * chars(). Site.requests records each request, so tests can check the cookie that was sent and
 * count fetches. The last test calls BaseWidgetProvider's static helpers and the chart sizing
 * methods directly.
 */
package ir.zaltaza.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J11: the widgets as the widget host runs them, against the site served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * Summary reply shared by the portfolio and day-P&L tests: dayPositive false selects the red
     * pill and the minus sign, and spark gives the chart its points.
     */
    private static final String SUMMARY = "{\"totalValueText\":\"1,250,000\",\"totalPnlPercentText\":\"12.5%\","
            + "\"pnlPositive\":true,\"dayPositive\":false,\"dayChangePercentText\":\"-0.8%\","
            + "\"dayChangeText\":\"10,000\",\"updatedAtText\":\"14:05\",\"spark\":[1,3,2,5,4]}";
    /**
     * Only this string's length is compared: 9 digits and commas, a space and 5 letters give 15.
     */
    private static final String VALUE = "1,250,000 تومان";

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(ctx);

    @Before
    public void setUp() throws Exception {
        Site.up();
    }

    private static void signIn() {
        // The session cookie for the app's origin; tests that skip this expect the signed-in
        // widgets to send no request and show a hint.
        CookieManager.getInstance().setCookie("https://app.example", "zaltaza_session=s1");
    }

    /**
     * createWidget instantiates the provider and runs its update, and drain comes before the
     * caller reads any view.
     */
    private int place(Class<? extends BaseWidgetProvider> provider, int layout) throws Exception {
        int id = shadowOf(manager).createWidget(provider, layout);
        Site.drain(BaseWidgetProvider.class);
        return id;
    }

    private View view(int widgetId, int viewId) {
        return shadowOf(manager).getViewFor(widgetId).findViewById(viewId);
    }

    /** Robolectric's legacy graphics measure one pixel a character; TextRenderer adds two. */
    private int chars(int widgetId, int viewId) {
        // Worked example: VALUE has 15 characters, so the drawn bitmap is 17 pixels wide and this
        // returns 15.
        return ((BitmapDrawable) ((ImageView) view(widgetId, viewId)).getDrawable()).getBitmap().getWidth() - 2;
    }

    /**
     * performClick fires the view's click intent into the provider, and drain follows as in
     * place().
     */
    private void click(int widgetId, int viewId) throws Exception {
        view(widgetId, viewId).performClick();
        Site.drain(BaseWidgetProvider.class);
    }

    @Test
    public void portfolioRendersTheSummaryWithTheSessionCookie() throws Exception {
        signIn();
        Site.serve("/api/widget/summary", 200, SUMMARY);
        int id = place(PortfolioWidgetProvider.class, R.layout.widget_portfolio);

        // The first request carried exactly the cookie set by signIn().
        assertEquals("zaltaza_session=s1", Site.requests.get(0).cookie());
        assertEquals(VALUE.length(), chars(id, R.id.widget_value));
        assertEquals(View.VISIBLE, view(id, R.id.widget_chart).getVisibility());
        // dayPositive false in SUMMARY makes the day pill red.
        assertEquals(R.drawable.widget_pill_red,
                shadowOf(view(id, R.id.widget_day_pill).getBackground()).getCreatedFromResId());
    }

    @Test
    public void dayPnlRendersTheSignedAmount() throws Exception {
        signIn();
        Site.serve("/api/widget/summary", 200, SUMMARY);
        int id = place(DayPnlWidgetProvider.class, R.layout.widget_daypnl);

        // signWrap(false, "10,000") gives isolate marks around U+2212 and the amount, 9
        // characters, plus a space and 5 letters, 15 in all.
        assertEquals("\u2066\u221210,000\u2069 تومان".length(), chars(id, R.id.daypnl_amount));
        assertEquals(View.VISIBLE, view(id, R.id.daypnl_chart).getVisibility());
    }

    @Test
    public void marketFetchesWithoutSessionAndShowsOneLinePerRow() throws Exception {
        // Three rows, the third without a positive flag, for five row slots.
        Site.serve("/api/widget/market", 200, "{\"rows\":["
                + "{\"name\":\"دلار\",\"priceText\":\"60,000\",\"changePercentText\":\"+1%\",\"positive\":true},"
                + "{\"name\":\"طلا\",\"priceText\":\"3,100,000\",\"changePercentText\":\"-2%\",\"positive\":false},"
                + "{\"name\":\"سکه\",\"priceText\":\"40,000,000\",\"changePercentText\":\"0%\"}]}");
        int id = place(MarketPricesWidgetProvider.class, R.layout.widget_market);

        // The market widget fetches even though signIn() was never called, and sends no cookie.
        assertNull(Site.requests.get(0).cookie());
        int[] rows = {R.id.market_r0, R.id.market_r1, R.id.market_r2, R.id.market_r3, R.id.market_r4};
        // Slots beyond the three rows become INVISIBLE, not GONE.
        int[] expected = {View.VISIBLE, View.VISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE};
        for (int i = 0; i < rows.length; i++) assertEquals(expected[i], view(id, rows[i]).getVisibility());
    }

    @Test
    public void benchmarkRendersVerdictAndChart() throws Exception {
        signIn();
        Site.serve("/api/widget/benchmark", 200, "{\"hasHistory\":true,\"verdict\":\"جلوتر از بازار\","
                + "\"verdictTone\":\"good\",\"portfolioPercentText\":\"+4%\",\"usdPercentText\":\"+2%\","
                + "\"goldPercentText\":\"+3%\",\"series\":{\"p\":[0,1,4],\"usd\":[0,1,2],\"gold\":[0,-2,3]}}");
        int id = place(BenchmarkWidgetProvider.class, R.layout.widget_benchmark);

        assertEquals("جلوتر از بازار".length(), chars(id, R.id.bench_verdict));
        assertEquals(View.VISIBLE, view(id, R.id.bench_chart).getVisibility());
    }

    @Test
    public void withoutSessionCookieShowsHintAndSendsNothing() throws Exception {
        // No cookie, so no request goes out and the value view shows the open-the-app hint.
        int id = place(PortfolioWidgetProvider.class, R.layout.widget_portfolio);

        assertTrue(Site.requests.isEmpty());
        assertEquals("برای مشاهده، اپ را باز کنید".length(), chars(id, R.id.widget_value));
    }

    @Test
    public void failuresShowHintsOnlyWhileNothingIsCached() throws Exception {
        signIn();
        // With the site down and nothing cached, the connection-failed hint shows.
        Site.down();
        int id = place(PortfolioWidgetProvider.class, R.layout.widget_portfolio);
        assertEquals("اتصال برقرار نشد".length(), chars(id, R.id.widget_value));

        Site.up();
        // A 401 while nothing is cached turns the hint into the sign-in hint.
        Site.serve("/api/widget/summary", 401, "{}");
        click(id, R.id.widget_refresh);
        assertEquals("برای مشاهده، وارد شوید".length(), chars(id, R.id.widget_value));

        Site.serve("/api/widget/summary", 200, SUMMARY);
        click(id, R.id.widget_refresh);
        // Once a summary has been cached, a later 401 and then a network failure both leave the
        // cached value on screen.
        Site.serve("/api/widget/summary", 401, "{}");
        click(id, R.id.widget_refresh);
        assertEquals(VALUE.length(), chars(id, R.id.widget_value));
        Site.down();
        click(id, R.id.widget_refresh);
        assertEquals(VALUE.length(), chars(id, R.id.widget_value));
    }

    @Test
    public void refreshRefetchesThatWidget() throws Exception {
        signIn();
        Site.serve("/api/widget/summary", 200, SUMMARY);
        int id = place(PortfolioWidgetProvider.class, R.layout.widget_portfolio);
        // The second reply differs only in the total, so a width change proves the refresh
        // re-rendered.
        Site.serve("/api/widget/summary", 200, SUMMARY.replace("1,250,000", "2,000"));

        click(id, R.id.widget_refresh);

        // One request from placing the widget and one from the refresh click.
        assertEquals(2, Site.requests.size());
        assertEquals("2,000 تومان".length(), chars(id, R.id.widget_value));
    }

    @Test
    public void eyeTogglesTheMaskWithoutFetching() throws Exception {
        signIn();
        Site.serve("/api/widget/summary", 200, SUMMARY);
        int id = place(DayPnlWidgetProvider.class, R.layout.widget_daypnl);

        click(id, R.id.daypnl_eye);
        // The first eye click masks the amount as six bullets and swaps in the eye-off icon, and
        // the second restores the signed amount.
        assertEquals("••••••".length(), chars(id, R.id.daypnl_amount));
        assertEquals(R.drawable.ic_widget_eye_off,
                shadowOf(((ImageView) view(id, R.id.daypnl_eye)).getDrawable()).getCreatedFromResId());
        click(id, R.id.daypnl_eye);
        assertEquals("\u2066\u221210,000\u2069 تومان".length(), chars(id, R.id.daypnl_amount));
        // Masking and unmasking happen without another request.
        assertEquals(1, Site.requests.size());
    }

    @Test
    public void resizeRerendersTheChartFromTheCache() throws Exception {
        signIn();
        Site.serve("/api/widget/summary", 200, SUMMARY);
        int id = place(PortfolioWidgetProvider.class, R.layout.widget_portfolio);
        Bundle options = new Bundle();
        // A minimum width of 200 dp should give a chart 170 dp wide.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 200);
        manager.updateAppWidgetOptions(id, options);

        // The options broadcast goes straight to the provider's onReceive with no drain, and the
        // chart redraws from the cache, so the request count stays at 1.
        shadowOf(manager).getAppWidgetProviderFor(id).onReceive(ctx,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));

        ImageView chart = (ImageView) view(id, R.id.widget_chart);
        assertEquals(BaseWidgetProvider.dp(ctx, 170), ((BitmapDrawable) chart.getDrawable()).getBitmap().getWidth());
        assertEquals(1, Site.requests.size());
    }

    @Test
    public void helperRules() throws Exception {
        // Isolate marks U+2066 and U+2069 always wrap the text: true adds a plus, false adds
        // U+2212, and null adds no sign.
        assertEquals("\u2066+5\u2069", BaseWidgetProvider.signWrap(true, "5"));
        assertEquals("\u2066\u22125\u2069", BaseWidgetProvider.signWrap(false, "5"));
        assertEquals("\u20665\u2069", BaseWidgetProvider.signWrap(null, "5"));

        // A JSON null and a missing key both give null, while the non-boolean "yes" gives FALSE.
        JSONObject o = new JSONObject("{\"up\":true,\"none\":null,\"text\":\"yes\"}");
        assertEquals(Boolean.TRUE, BaseWidgetProvider.boolOrNull(o, "up"));
        assertNull(BaseWidgetProvider.boolOrNull(o, "none"));
        assertNull(BaseWidgetProvider.boolOrNull(o, "missing"));
        assertEquals(Boolean.FALSE, BaseWidgetProvider.boolOrNull(o, "text"));

        // Null and empty arrays give null, and a non-numeric entry becomes 0.
        assertNull(BaseWidgetProvider.toFloatArray(null));
        assertNull(BaseWidgetProvider.toFloatArray(new JSONArray()));
        assertArrayEquals(new float[]{1f, 0f, 2.5f},
                BaseWidgetProvider.toFloatArray(new JSONArray("[1,\"a\",2.5]")), 0f);

        // The provider is built directly, and sizes come from the options the manager holds for
        // id.
        PortfolioWidgetProvider p = new PortfolioWidgetProvider();
        int id = shadowOf(manager).createWidget(PortfolioWidgetProvider.class, R.layout.widget_portfolio);
        // With no options set, the chart is 270 dp wide and, for the argument 140, 80 dp high.
        assertEquals(BaseWidgetProvider.dp(ctx, 270), p.chartWidthPx(ctx, id));
        assertEquals(BaseWidgetProvider.dp(ctx, 80), p.chartHeightPx(ctx, id, 140));
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 100);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 100);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 300);
        manager.updateAppWidgetOptions(id, options);
        // With a minimum width of 100 and heights from 100 to 300, the width becomes 120 dp and
        // the height is 160 dp for 140 and 60 dp for 280.
        assertEquals(BaseWidgetProvider.dp(ctx, 120), p.chartWidthPx(ctx, id));
        assertEquals(BaseWidgetProvider.dp(ctx, 160), p.chartHeightPx(ctx, id, 140));
        assertEquals(BaseWidgetProvider.dp(ctx, 60), p.chartHeightPx(ctx, id, 280));
    }
}
