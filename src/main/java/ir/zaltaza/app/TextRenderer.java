package ir.zaltaza.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;

import androidx.core.content.res.ResourcesCompat;

/**
 * Renders Persian/RTL text to a Bitmap with the bundled font (Vazirmatn),
 * so widget text does not depend on the launcher's font.
 */
public class TextRenderer {

  private static Typeface REG;
  private static Typeface BOLD;

  static Typeface font(Context ctx, boolean bold) {
    // Fonts are loaded once and cached statically. If both the compat loader and the platform
    // loader fail, the fallback is SANS_SERIF.
    if (REG == null) {
      try { REG = ResourcesCompat.getFont(ctx.getApplicationContext(), R.font.vazirmatn); }
      catch (Throwable t) {
        try { REG = ctx.getResources().getFont(R.font.vazirmatn); }
        catch (Throwable t2) { REG = null; }
      }
      if (REG == null) REG = Typeface.SANS_SERIF;
    }
    if (!bold) return REG;
    // Bold is derived from the regular face, not loaded from a separate font file.
    if (BOLD == null) BOLD = Typeface.create(REG, Typeface.BOLD);
    return BOLD;
  }

  private static float sp(Context ctx, float sp) {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, ctx.getResources().getDisplayMetrics());
  }

  /**
   * One BiDi-correct line of text as a bitmap, right-aligned (RTL paragraph).
   * Width is measured to the text so it right-aligns cleanly inside the widget.
   */
  static Bitmap line(Context ctx, String s, float spSize, int color, boolean bold, int maxWidthPx) {
    if (s == null) s = "";
    TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    p.setTypeface(font(ctx, bold));
    p.setColor(color);
    p.setTextSize(sp(ctx, spSize));

    // A non-positive maxWidthPx means no width cap.
    int cap = maxWidthPx > 0 ? maxWidthPx : Integer.MAX_VALUE;
    // Full unwrapped width → decide truncation vs width-to-text.
    float fullW = Layout.getDesiredWidth(s, p);
    // Two extra pixels keep anti-aliased edge glyphs from clipping. For example, a desired width
    // of 100.3 gives 103.
    int fullPx = (int) Math.ceil(fullW) + 2;
    int w = fullPx;
    if (w > cap) w = cap;
    // An empty string measures 0, and createBitmap rejects a zero width.
    if (w < 1) w = 1;

    CharSequence txt = s;
    // Over-wide text is ellipsized to the cap, so the single line still fits the bitmap.
    if (fullPx > cap) {
      // Truncate with ellipsis at the widget width, kept on one line.
      txt = TextUtils.ellipsize(s, p, cap, TextUtils.TruncateAt.END);
    }

    StaticLayout layout = StaticLayout.Builder
        .obtain(txt, 0, txt.length(), p, w)
        .setAlignment(Layout.Alignment.ALIGN_NORMAL)           // RTL direction ⇒ right edge
        .setTextDirection(TextDirectionHeuristics.RTL)
        .setIncludePad(false)
        .setLineSpacing(0f, 1f)
        .setMaxLines(1)
        .build();

    Bitmap bmp = Bitmap.createBitmap(w, Math.max(1, layout.getHeight()), Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(bmp);
    layout.draw(c);
    return bmp;
  }

  /**
   * Market widget row rendered as ONE bitmap with fixed columns:
   *   [name (right, RTL)]   [price (center)]   [% (left)]
   *
   * @return a bitmap exactly {@code widthPx} wide.
   */
  static Bitmap marketRow(Context ctx, String name, String price, String pct, int pctColor,
                          int widthPx, float sizeSp) {
    // Name and price are each capped at half the row and % at a third. For a 300px row that is
    // 150, 150 and 100.
    int col = Math.max(1, widthPx / 2);            // centre = boundary
    Bitmap cName  = line(ctx, name,  sizeSp,        0xFFFAFAFA, true,  col);
    Bitmap cPrice = line(ctx, price, sizeSp,        0xFFD4D4D8, false, col);
    Bitmap cPct   = line(ctx, pct,   sizeSp - 0.5f, pctColor,   true,  Math.max(1, widthPx / 3));

    int gapPx = Math.round(14 * ctx.getResources().getDisplayMetrics().density);
    int rowH = Math.max(cName.getHeight(), Math.max(cPrice.getHeight(), cPct.getHeight()));
    Bitmap out = Bitmap.createBitmap(widthPx, rowH, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(out);

    // RIGHT: name (RTL alignment occupies the right side already)
    c.drawBitmap(cName, widthPx - cName.getWidth(), (rowH - cName.getHeight()) / 2f, null);
    // LEFT: %
    c.drawBitmap(cPct, 0, (rowH - cPct.getHeight()) / 2f, null);
    // CENTRE: price, placed between the left column and the name column
    float pRight = widthPx - cName.getWidth() - gapPx;
    float pLeft  = pRight - cPrice.getWidth();
    // The price sits 14dp left of the name. When space runs short it is pushed right to stay 14dp
    // clear of %, even if that overlaps the name.
    float pX = Math.max(cPct.getWidth() + gapPx, pLeft);   // never overlap %
    c.drawBitmap(cPrice, pX, (rowH - cPrice.getHeight()) / 2f, null);
    return out;
  }
}
