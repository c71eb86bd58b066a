/*
 * Builds ObrorixChart, CoolBar and ObrorixTextView directly, without an activity, and checks their
 * rules through the chart's inner InteractiveChartView and its left axis. Samples are given as
 * absolute timestamps and stored as seconds after the start timestamp. Clock.clock.nowSeconds()
 * places that start so that history trimming sees a known current time. Looper idling drives
 * CoolBar's animation, and Robolectric's typeface shadow shows which font file ObrorixTextView
 * loaded.
 */
package com.obrorix.realtime.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Typeface;
import android.os.Looper;

import com.github.a.a.d.i;
import com.github.a.a.j.b_2;
import com.obrorix.e4realtime.R;
import com.obrorix.realtime.ui.custom.Clock;
import com.obrorix.realtime.ui.custom.CoolBar;
import com.obrorix.realtime.ui.custom.IntegerFormatter;
import com.obrorix.realtime.ui.custom.InteractiveChartView;
import com.obrorix.realtime.ui.custom.ObrorixChart;
import com.obrorix.realtime.ui.custom.ObrorixTextView;
import com.obrorix.realtime.ui.custom.TimestampFormatter;
import com.obrorix.realtime.ui.custom.TwoDecimalFormatter;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyTypeface;

/** The chart's sample, axis and zoom rules, the axis formatters, CoolBar and ObrorixTextView. */
@RunWith(RobolectricTestRunner.class)
public class ChartRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The chart holds the view as its first child.
     */
    private static InteractiveChartView view(ObrorixChart chart) {
        return (InteractiveChartView) chart.getChildAt(0);
    }

    /**
     * One float per entry of the view's first data set, in order; the tests compare them with
     * sample offsets in seconds.
     */
    private static List<Float> xs(ObrorixChart chart) {
        List<Float> xs = new ArrayList<>();
        for (com.github.a.a.e.i entry : ((com.github.a.a.e.k) view(chart).getLineData().a(0)).w()) {
            xs.add(entry.i());
        }
        return xs;
    }

    @Test
    public void appendSampleKeepsXStrictlyIncreasingAndTrimsOldHistory() {
        ObrorixChart chart = new ObrorixChart(app);
        // A new chart holds one placeholder entry at x = 0.
        assertEquals(List.of(0f), xs(chart));
        double start = Clock.clock.nowSeconds() - 10;
        chart.setStartTimestamp(start);
        chart.appendSample(start, 1f);
        assertEquals("at the start: dropped, the placeholder stays", List.of(0f), xs(chart));
        chart.appendSample(start + 1.5, 2f);
        assertEquals(List.of(1.5f), xs(chart));
        // A repeated x and an earlier x are both dropped, which keeps x strictly increasing.
        chart.appendSample(start + 1.5, 3f);
        chart.appendSample(start + 1, 3f);
        assertEquals(List.of(1.5f), xs(chart));

        // With the start set 1000 s back, the current time sits at x = 1000. 600 s of history then
        // keeps x from 1000 - 600 = 400 on, whatever the newest sample is.
        start = Clock.clock.nowSeconds() - 1000;
        chart.setStartTimestamp(start);
        chart.setHistorySeconds(1000);
        chart.appendSample(start + 100, 1f);
        chart.appendSample(start + 450, 1f);
        chart.setHistorySeconds(600);
        chart.appendSample(start + 500, 1f);
        // 600 s of history: what lies before x = 400 goes
        assertEquals(List.of(450f, 500f), xs(chart));
    }

    @Test
    public void axisBoundsTakeMarginsMinimumSpanAndClampsSmoothly() {
        ObrorixChart chart = new ObrorixChart(app);
        double start = Clock.clock.nowSeconds() - 100;
        chart.setStartTimestamp(start);
        for (int x = 20; x <= 30; x++) {
            chart.appendSample(start + x, x - 10);
        }
        // After scrolling to 30 the lowest visible x is 20, so all eleven samples are on screen.
        chart.updateScrollOffset(30f);
        assertEquals(20f, view(chart).getLowestVisibleX(), 1e-4f);
        i axis = view(chart).getAxisLeft();

        float min = axis.t();
        float max = axis.s();
        // Each update moves the bounds 70 % of the way from their previous values toward the
        // target, which is why min and max are read just before it.
        chart.updateAxisBounds();
        // data 10..20 with 5 % margins: 9.5..21, moved 70 % of the way from the old bounds
        assertEquals(9.5f * 0.7f + min * 0.3f, axis.t(), 1e-4f);
        assertEquals(21f * 0.7f + max * 0.3f, axis.s(), 1e-4f);

        chart.setDeltaYMin(20f);
        min = axis.t();
        max = axis.s();
        // The span 21 - 9.5 = 11.5 is under the 20 minimum, so the missing 8.5 is split, 4.25 on
        // each side.
        chart.updateAxisBounds();
        assertEquals((9.5f - 4.25f) * 0.7f + min * 0.3f, axis.t(), 1e-4f);
        assertEquals((21f + 4.25f) * 0.7f + max * 0.3f, axis.s(), 1e-4f);

        chart.setLowerBound(8f);
        chart.setUpperBound(22f);
        min = axis.t();
        max = axis.s();
        // The fixed bounds win: the widened 5.25..25.25 is clamped to 8..22 while the 20 minimum
        // is still set.
        chart.updateAxisBounds();
        assertEquals(8f * 0.7f + min * 0.3f, axis.t(), 1e-4f);
        assertEquals(22f * 0.7f + max * 0.3f, axis.s(), 1e-4f);

        // below zero the margins also go outward: data -20..-10 gives -21..-9.5
        chart = new ObrorixChart(app);
        chart.setStartTimestamp(start);
        for (int x = 20; x <= 30; x++) {
            chart.appendSample(start + x, x - 40);
        }
        chart.updateScrollOffset(30f);
        axis = view(chart).getAxisLeft();
        min = axis.t();
        max = axis.s();
        chart.updateAxisBounds();
        assertEquals(-21f * 0.7f + min * 0.3f, axis.t(), 1e-4f);
        assertEquals(-9.5f * 0.7f + max * 0.3f, axis.s(), 1e-4f);
    }

    private static float visibleAfterZoom(float visibleMinutes, float offset) {
        ObrorixChart chart = new ObrorixChart(RuntimeEnvironment.getApplication());
        chart.setVisibleMinutes(visibleMinutes);
        chart.updateScrollOffset(offset);
        chart.b(null, b_2.a_2.X_ZOOM);
        return view(chart).getHighestVisibleX() - view(chart).getLowestVisibleX();
    }

    @Test
    public void aZoomKeepsTheVisibleRangeWithinTheVisibleMinutes() {
        // the axis spans the offset plus 10 s
        assertEquals(120f, visibleAfterZoom(2f, 290f), 1e-3f);
        // Offset 40 gives a 50 s span, under the 120 s that 2 minutes allow, so it is kept whole.
        // With 0 minutes the view still shows 10 s.
        assertEquals(50f, visibleAfterZoom(2f, 40f), 1e-3f);
        assertEquals(10f, visibleAfterZoom(0f, 290f), 1e-3f);
    }

    @Test
    public void axisLabelsFormatValuesAndTimes() {
        TwoDecimalFormatter twoDecimals = new TwoDecimalFormatter();
        // Rounds to two places with no minus sign left on a value that rounds to zero.
        // IntegerFormatter truncates toward zero, so -2.9 gives -2.
        assertEquals("0.00", twoDecimals.a(-0.004f, null));
        assertEquals("1.23", twoDecimals.a(1.234f, null));
        assertEquals("-2", new IntegerFormatter().a(-2.9f, null));
        TimestampFormatter time = new TimestampFormatter();
        // The start is in seconds and the label value is an offset in seconds: 1000 s plus 2.5 s
        // is 1,002,500 ms, formatted as hh:mm:ss in the default locale.
        time.setStartTime(1000);
        assertEquals(new SimpleDateFormat("hh:mm:ss", Locale.getDefault()).format(new Date(1002500)), time.a(2.5f, null));
    }

    @Test
    public void coolBarClampsItsFill() {
        CoolBar bar = new CoolBar(app, null);
        // Without animation the fill's scale is set at once, clamped from 1.4 to 1.
        bar.setPercentage(1.4f, false);
        assertEquals(1f, bar.getChildAt(0).getScaleX(), 0f);
        // Animated, the stored percentage is clamped to 0 at once, while the scale reaches 0 only
        // after 300 ms of looper time.
        bar.setPercentage(-0.2f, true);
        assertEquals(0f, bar.getPercentage(), 0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0f, bar.getChildAt(0).getScaleX(), 0f);
    }

    private String fontOf(String style) {
        Robolectric.AttributeSetBuilder attributes = Robolectric.buildAttributeSet();
        // The fontStyle attribute is added only when a style is given, so null checks the default.
        if (style != null) {
            attributes.addAttribute(R.attr.fontStyle, style);
        }
        Typeface typeface = new ObrorixTextView(app, attributes.build()).getTypeface();
        // Robolectric's typeface shadow records the asset path the typeface was created from.
        return ((ShadowLegacyTypeface) Shadow.extract(typeface)).getFontDescription().getFamilyName();
    }

    @Test
    public void textViewTakesTheFontItsStyleNames() {
        assertEquals("fonts/ApexNew-Bold.otf", fontOf("bold"));
        assertEquals("fonts/ApexNew-Medium.otf", fontOf("medium"));
        assertEquals("fonts/Inter-UI-Medium.otf", fontOf("number"));
        assertEquals("fonts/ApexNew-Book.otf", fontOf("italic"));
        // italic has no font of its own and, like no style at all, gets the Book face.
        assertEquals("fonts/ApexNew-Book.otf", fontOf(null));
    }
}
