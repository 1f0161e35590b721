/*
 * Checks the bitmaps ChartRenderer and TextRenderer return by reading pixels and sizes, in
 * Robolectric's native graphics mode so drawing really fills pixels. Each test probes edge cases:
 * too few points, zero size, a flat series, a range crossing zero, long, empty and null text.
 */
package ir.zaltaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The bitmaps behind the widgets, drawn with real pixels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderersTest {

    /**
     * Opaque red, passed as both colours so any drawn pixel reads exactly this value.
     */
    private static final int RED = 0xFFFF0000;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void sparklineNeedsTwoPointsAndDrawsAFlatSeriesAtMidHeight() {
        // Null values, a single point and a zero width each give null instead of a bitmap.
        assertNull(ChartRenderer.sparkline(100, 100, null, RED, RED, 0));
        assertNull(ChartRenderer.sparkline(100, 100, new float[]{3f}, RED, RED, 0));
        assertNull(ChartRenderer.sparkline(0, 100, new float[]{1f, 2f}, RED, RED, 0));

        // Equal values have no range, so the line sits at half the height: pixel (50,50) is red
        // while (50,20) stays transparent.
        Bitmap flat = ChartRenderer.sparkline(100, 100, new float[]{3f, 3f, 3f}, RED, RED, 0);
        assertEquals(RED, flat.getPixel(50, 50));
        assertEquals(0, flat.getPixel(50, 20));
    }

    @Test
    public void multiLineDrawsTheZeroAxisInsideTheRange() {
        // Series that are null or empty give no bitmap.
        assertNull(ChartRenderer.multiLine(100, 100, new float[][]{null, {}}, new int[2], new float[2]));

        // min -10, max 30, h 100: pad 12, plot 76, zero at 88 - 10/40*76 = 69.
        Bitmap chart = ChartRenderer.multiLine(100, 100, new float[][]{{-10f, 30f}}, new int[]{RED}, new float[]{2f});
        // Colour at y 69 and nothing at y 60 places the zero axis where the comment above computes
        // it.
        assertTrue(Color.alpha(chart.getPixel(3, 69)) > 0);
        assertEquals(0, chart.getPixel(3, 60));
        // An all-zero series, whose minimum equals its maximum, still gives a bitmap.
        assertNotNull(ChartRenderer.multiLine(100, 100, new float[][]{{0f, 0f}}, new int[]{RED}, new float[]{2f}));
    }

    @Test
    public void lineEllipsizesAtTheCapAndKeepsEmptyTextDrawable() {
        String longText = "پورتفوی من و سود کل امروز ".repeat(10);
        // A 120 px cap makes the bitmap exactly 120 wide; a cap of 0 leaves the full width, which
        // exceeds 120.
        Bitmap capped = TextRenderer.line(ctx, longText, 14f, Color.WHITE, true, 120);
        assertEquals(120, capped.getWidth());
        Bitmap uncapped = TextRenderer.line(ctx, longText, 14f, Color.WHITE, true, 0);
        assertTrue(uncapped.getWidth() > 120);

        // Empty text still gives a 2 px wide bitmap and null text one with non-zero height, so
        // callers get something to draw in both cases.
        Bitmap empty = TextRenderer.line(ctx, "", 14f, Color.WHITE, false, 120);
        assertEquals(2, empty.getWidth());
        assertNotEquals(0, TextRenderer.line(ctx, null, 14f, Color.WHITE, false, 120).getHeight());
    }
}
