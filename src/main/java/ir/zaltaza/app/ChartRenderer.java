package ir.zaltaza.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

/**
 * رندرکنندهٔ نمودار روی Bitmap برای ابزارک‌ها.
 *
 * هر نمودار با Canvas روی یک Bitmap کشیده می‌شود تا در ImageView
 * قرار گیرد.
 */
public class ChartRenderer {

    /**
     * نمودار خطی ساده (+ پرکردگی کمرنگ زیر خط).
     *
     * @param w        عرض بیت‌مپ به پیکسل
     * @param h        ارتفاع بیت‌مپ به پیکسل
     * @param values   مجموعهٔ داده (مثلاً نوسان روزانهٔ دارایی)
     * @param lineColorStart رنگ ابتدای خط
     * @param lineColorEnd   رنگ انتهای خط
     * @param fillColor رنگ پایه پرکردگی (آلفا داخل تابع کم می‌شود)؛ 0 = بدون پرکردگی
     */
    static Bitmap sparkline(int w, int h, float[] values,
                            int lineColorStart, int lineColorEnd,
                            int fillColor) {
        // One point would make n - 1 zero in the x division, and cannot form a line anyway.
        if (w <= 0 || h <= 0 || values == null || values.length < 2) {
            return null;
        }
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        // Example: h = 100 gives pad = 14, so points span y = 14 to 86.
        float pad = h * 0.14f; // حاشیهٔ داخلی تا خط قیچی نشود
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (float v : values) {
            if (v < min) min = v;
            if (v > max) max = v;
        }
        float range = max - min;

        // مختصات گره‌ها
        int n = values.length;
        float[] xs = new float[n];
        float[] ys = new float[n];
        Path line = new Path();
        for (int i = 0; i < n; i++) {
            float x = w * ((float) i / (n - 1));
            // A flat series (range 0) is drawn at mid-height instead of dividing by zero.
            float t = range > 0 ? (values[i] - min) / range : 0.5f;
            float y = h - pad - t * (h - 2 * pad);
            xs[i] = x;
            ys[i] = y;
            if (i == 0) line.moveTo(x, y);
            else        line.lineTo(x, y);
        }

        // پرکردگی زیر خط
        if (fillColor != 0) {
            Path fill = new Path(line);
            // The line path is closed down along the bottom edge to form the fill area.
            fill.lineTo(xs[n - 1], h);
            fill.lineTo(xs[0], h);
            fill.close();

            Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The fill colour's own alpha is replaced: 0x60 at the top fades to 0x00 at the
            // bottom.
            fillPaint.setShader(new LinearGradient(
                0, 0, 0, h,
                withAlpha(fillColor, 0x60), // بالا نسبتاً پررنگ
                withAlpha(fillColor, 0x00), // پایین شفاف
                Shader.TileMode.CLAMP));
            canvas.drawPath(fill, fillPaint);
        }

        // خود خط (گرادیان افقی از رنگ ابتدا تا رنگ انتها)
        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        // The stroke is at least 2.2px, or 5% of the height. Example: h = 100 gives 5px.
        linePaint.setStrokeWidth(Math.max(2.2f, h * 0.05f));
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setShader(new LinearGradient(0, 0, w, 0,
            lineColorStart, lineColorEnd, Shader.TileMode.CLAMP));
        canvas.drawPath(line, linePaint);

        return bmp;
    }

    /**
     * چند خط روی یک محور عمودی مشترک (مثلاً مقایسه با دلار/طلا).
     * بازهٔ عمودی بر اساس همهٔ سری‌ها محاسبه می‌شود تا هم‌اندازه باشند.
     * خط افقی نقطه‌چین روی مقدار صفر کشیده می‌شود.
     */
    static Bitmap multiLine(int w, int h, float[][] seriesList,
                            int[] colors, float[] widths) {
        if (w <= 0 || h <= 0 || seriesList == null) {
            return null;
        }
        // بازهٔ کلی (ارزش پایه همیشه داخل بازه می‌ماند تا روی محور باشد)
        float min = 0;
        float max = 0;
        boolean has = false;
        for (float[] s : seriesList) {
            if (s == null) continue;
            for (float v : s) {
                if (v < min) min = v;
                if (v > max) max = v;
                has = true;
            }
        }
        if (!has) return null;
        float range = max - min;
        // All-zero data gives range 1, which avoids dividing by zero. The lines then sit on the
        // baseline at the bottom pad.
        if (range <= 0) range = 1;

        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        float pad = h * 0.12f;
        float plotH = h - 2 * pad;
        final float baseline = 0f; // خط صفر = همان ارزش پایه
        // Example: min = -10, max = 30, h = 100 gives pad 12, plotH 76, and yBase = 88 -
        // (10/40)*76 = 69.
        float yBase = h - pad - ((baseline - min) / range) * plotH;

        // خط پایه (محور صفر) — نقطه‌چین روشن
        Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        basePaint.setColor(0x18FFFFFF);
        basePaint.setStyle(Paint.Style.STROKE);
        basePaint.setStrokeWidth(1.5f);
        basePaint.setPathEffect(new DashPathEffect(
            new float[]{6f, 7f}, 0));
        canvas.drawLine(0, yBase, w, yBase, basePaint);

        // Later series are painted over earlier ones.
        for (int si = 0; si < seriesList.length; si++) {
            float[] s = seriesList[si];
            // Series shorter than two points are skipped here but still count toward min and max.
            if (s == null || s.length < 2) continue;
            int n = s.length;
            Path p = new Path();
            for (int i = 0; i < n; i++) {
                float x = (float) i / (n - 1) * w;
                float y = h - pad - ((s[i] - min) / range) * plotH;
                if (i == 0) p.moveTo(x, y);
                else        p.lineTo(x, y);
            }
            Paint pp = new Paint(Paint.ANTI_ALIAS_FLAG);
            pp.setStyle(Paint.Style.STROKE);
            // widths and colors are read by series index, so each must be at least as long as
            // seriesList.
            pp.setStrokeWidth(widths[si]);
            pp.setStrokeJoin(Paint.Join.ROUND);
            pp.setStrokeCap(Paint.Cap.ROUND);
            pp.setColor(colors[si]);
            canvas.drawPath(p, pp);
        }
        return bmp;
    }

    private static int withAlpha(int color, int alpha) {
        // This replaces the alpha byte. Example: 0xFF22C55E with 0x60 gives 0x6022C55E.
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }
}
