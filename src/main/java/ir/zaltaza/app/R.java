package ir.zaltaza.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f050043;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f07007b;

    public static int ic_launcher_foreground = 0x7f07007c;

    public static int ic_stat_zaltaza = 0x7f07007d;

    public static int ic_widget_eye = 0x7f07007e;

    public static int ic_widget_eye_off = 0x7f07007f;

    public static int ic_widget_refresh = 0x7f070080;

    public static int splash = 0x7f07008f;

    public static int splash_branding = 0x7f070090;

    public static int splash_icon = 0x7f070091;

    public static int splash_icon_anim = 0x7f070092;

    public static int splash_icon_vec = 0x7f070093;

    public static int widget_bg = 0x7f070097;

    public static int widget_card_bg = 0x7f070098;

    public static int widget_pill_green = 0x7f070099;

    public static int widget_pill_neutral = 0x7f07009a;

    public static int widget_pill_red = 0x7f07009b;
  }

  public static final class font {
    private font() {}

    public static int vazirmatn = 0x7f080000;
  }

  public static final class id {
    private id() {}

    public static int bench_chart = 0x7f09005b;

    public static int bench_gold_pct = 0x7f09005c;

    public static int bench_p_pct = 0x7f09005d;

    public static int bench_period = 0x7f09005e;

    public static int bench_refresh = 0x7f09005f;

    public static int bench_root = 0x7f090060;

    public static int bench_title = 0x7f090061;

    public static int bench_updated = 0x7f090062;

    public static int bench_usd_pct = 0x7f090063;

    public static int bench_verdict = 0x7f090064;

    public static int daypnl_amount = 0x7f090087;

    public static int daypnl_chart = 0x7f090088;

    public static int daypnl_eye = 0x7f090089;

    public static int daypnl_pill = 0x7f09008a;

    public static int daypnl_pilltext = 0x7f09008b;

    public static int daypnl_refresh = 0x7f09008c;

    public static int daypnl_root = 0x7f09008d;

    public static int daypnl_title = 0x7f09008e;

    public static int daypnl_updated = 0x7f09008f;

    public static int daypnl_value = 0x7f090090;

    public static int market_r0 = 0x7f0900d9;

    public static int market_r1 = 0x7f0900da;

    public static int market_r2 = 0x7f0900db;

    public static int market_r3 = 0x7f0900dc;

    public static int market_r4 = 0x7f0900dd;

    public static int market_refresh = 0x7f0900de;

    public static int market_root = 0x7f0900df;

    public static int market_title = 0x7f0900e0;

    public static int market_updated = 0x7f0900e1;

    public static int widget_chart = 0x7f090168;

    public static int widget_day_pill = 0x7f090169;

    public static int widget_day_text = 0x7f09016a;

    public static int widget_eye = 0x7f09016b;

    public static int widget_refresh = 0x7f09016c;

    public static int widget_root = 0x7f09016d;

    public static int widget_title = 0x7f09016e;

    public static int widget_total_pnl = 0x7f09016f;

    public static int widget_updated = 0x7f090170;

    public static int widget_value = 0x7f090171;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0c001c;

    public static int widget_benchmark = 0x7f0c002d;

    public static int widget_daypnl = 0x7f0c002e;

    public static int widget_market = 0x7f0c002f;

    public static int widget_portfolio = 0x7f0c0030;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_background = 0x7f0d0001;

    public static int ic_launcher_foreground = 0x7f0d0002;

    public static int ic_launcher_round = 0x7f0d0003;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0f001c;

    public static int custom_url_scheme = 0x7f0f0036;

    public static int notification_channel_desc = 0x7f0f0039;

    public static int notification_channel_name = 0x7f0f003a;

    public static int package_name = 0x7f0f003b;

    public static int title_activity_main = 0x7f0f003e;

    public static int widget_benchmark_desc = 0x7f0f003f;

    public static int widget_benchmark_label = 0x7f0f0040;

    public static int widget_daypnl_desc = 0x7f0f0041;

    public static int widget_daypnl_label = 0x7f0f0042;

    public static int widget_market_desc = 0x7f0f0043;

    public static int widget_market_label = 0x7f0f0044;

    public static int widget_portfolio_desc = 0x7f0f0045;

    public static int widget_portfolio_label = 0x7f0f0046;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f100005;

    public static int AppTheme_NoActionBar = 0x7f100006;

    public static int AppTheme_NoActionBarLaunch = 0x7f100007;

    public static int WFont = 0x7f100120;

    public static int WKick = 0x7f100121;

    public static int WMuted = 0x7f100122;

    public static int WValue = 0x7f100123;

    public static int WidgetMarketChg = 0x7f100170;

    public static int WidgetMarketName = 0x7f100171;

    public static int WidgetMarketPrice = 0x7f100172;

    public static int WidgetMarketRow = 0x7f100173;
  }

  public static final class xml {
    private xml() {}

    public static int benchmark_widget_info = 0x7f120000;

    public static int config = 0x7f120001;

    public static int daypnl_widget_info = 0x7f120002;

    public static int file_paths = 0x7f120003;

    public static int market_widget_info = 0x7f120004;

    public static int portfolio_widget_info = 0x7f120005;
  }
}
