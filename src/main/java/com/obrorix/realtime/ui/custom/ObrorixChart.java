/*
 * Realtime line chart view that wraps an InteractiveChartView, plotting timestamped samples at
 * their seconds since a start time. The constructor adds the chart and runs setupChart, which
 * takes the current time as start, styles the axes and installs a single placeholder data set.
 * appendSample adds each later sample, swaps out the placeholder on the first one and, while
 * auto-scroll is on, drops entries older than historySeconds. updateScrollOffset moves the X axis
 * to the newest offset and updateAxisBounds refits the left axis to the visible data. The view is
 * also its chart's gesture listener: drag and zoom callbacks switch auto-scroll off and c switches
 * it back on.
 */
package com.obrorix.realtime.ui.custom;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.obrorix.e4realtime.R;
import com.obrorix.realtime.ui.BrandFonts;
import com.obrorix.realtime.ui.custom.ObrorixChart.Companion.AutoScaleMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ObrorixChart extends FrameLayout implements com.github.a.a.j.c_2 {

	public static final Companion Companion = new Companion();

	/**
	 * Alias of Companion; both fields hold the same single instance.
	 */
	public static final Companion instance = Companion;

	/**
	 * Static, so every ObrorixChart shares one formatter and the start time most recently set by
	 * any of them.
	 */
	private static final TimestampFormatter timeline = new TimestampFormatter();

	private AutoScaleMode autoScaleMode = AutoScaleMode.stepped;

	private float bottomExtraOffset = 0.0f;

	private String chartName = "";

	private final InteractiveChartView chart;
	private boolean autoScroll = true;
	/**
	 * Only takes effect once setDeltaYMin has set hasDeltaYMin; until then updateAxisBounds does
	 * not widen the range.
	 */
	private float deltaYMin = 0.0f;
	private boolean hasDeltaYMin = false;
	private boolean floatingPointNumber = true;

	private boolean gradientFillEnabled = false;

	/**
	 * Length of the kept history in seconds; appendSample drops entries older than now minus this.
	 */
	private long historySeconds = 600L;

	private float initialMax = 1.0f;

	private float initialMin = -0.2f;

	/**
	 * Set true by the first updateAxisBounds, after which setInitialMin and setInitialMax only
	 * store their value.
	 */
	private boolean initialMinMaxIgnored = false;
	/**
	 * Bounds apply only after their setter has run, so the default 0 never clamps the axis.
	 */
	private boolean hasLowerBound = false;
	private boolean hasUpperBound = false;
	private float lowerBound = 0.0f;
	private float upperBound = 0.0f;
	/**
	 * Newest accepted sample time; appendSample rejects any timestamp that is not strictly later.
	 */
	private double lastTimestamp = 0.0;

	/**
	 * Widest visible X span in seconds; refreshVisibleRange pairs it with a fixed 5-second
	 * narrowest span.
	 */
	private float maxVisibleXRange = 10.0f;

	/**
	 * Wall-clock seconds that map to X = 0; each entry's X is its timestamp minus this.
	 */
	private double startTimestamp = 0.0;

	private float timeIntervalOffset = 0.0f;

	private float topExtraOffset = 0.0f;

	private boolean placeholderReplaced = false;
	private float visibleMinutes = 0.0f;
	/**
	 * Largest offset recorded by updateScrollOffset; a finished drag returns the X axis to this
	 * value.
	 */
	private float maxTimeOffset = 0.0f;

	public ObrorixChart(Context context) {
		this(context, null);
	}

	public ObrorixChart(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ObrorixChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.chart = new InteractiveChartView(context);
		this.chart.setLayoutParams(new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT
		));
		// setupChart must run after the chart is added, since it styles and fills this instance.
		this.addView(this.chart);
		setupChart();
	}

	public final AutoScaleMode getAutoScaleMode() {
		return autoScaleMode;
	}

	public final void setAutoScaleMode(AutoScaleMode autoScaleMode) {
		this.autoScaleMode = autoScaleMode;
	}

	public final float getBottomExtraOffset() {
		return bottomExtraOffset;
	}

	public final void setBottomExtraOffset(float bottomExtraOffset) {
		this.bottomExtraOffset = bottomExtraOffset;
		// Both vertical offsets are passed together, so changing one reapplies the current value
		// of the other.
		this.chart.c(0.0f, topExtraOffset, 0.0f, this.bottomExtraOffset);
	}

	public final String getChartName() {
		return chartName;
	}

	public final void setChartName(String chartName) {
		this.chartName = chartName;
	}

	public final float getDeltaYMin() {
		return deltaYMin;
	}

	public final void setDeltaYMin(float deltaYMin) {
		this.deltaYMin = deltaYMin;
		hasDeltaYMin = true;
	}

	public final boolean getFloatingPointNumber() {
		return floatingPointNumber;
	}

	public final void setFloatingPointNumber(boolean floatingPointNumber) {
		this.floatingPointNumber = floatingPointNumber;
		// Replaces the left-axis formatter at once; setupChart applies the same choice when the
		// view is built.
		chart.getAxisLeft().a(this.floatingPointNumber ? new TwoDecimalFormatter() : new IntegerFormatter());
	}

	public final boolean getGradientFillEnabled() {
		return gradientFillEnabled;
	}

	public final void setGradientFillEnabled(boolean gradientFillEnabled) {
		this.gradientFillEnabled = gradientFillEnabled;
	}

	public final long getHistorySeconds() {
		return historySeconds;
	}

	public final void setHistorySeconds(long historySeconds) {
		this.historySeconds = historySeconds;
	}

	public final float getInitialMax() {
		return initialMax;
	}

	public final void setInitialMax(float initialMax) {
		this.initialMax = initialMax;
		// Once updateAxisBounds has fitted the axis, the value is only stored so it cannot
		// override the fitted limits.
		if (initialMinMaxIgnored) {
			return;
		}
		chart.getAxisLeft().b(initialMax);
	}

	public final float getInitialMin() {
		return initialMin;
	}

	public final void setInitialMin(float initialMin) {
		this.initialMin = initialMin;
		if (initialMinMaxIgnored) {
			return;
		}
		chart.getAxisLeft().a(initialMin);
	}

	public final boolean getInitialMinMaxIgnored() {
		return initialMinMaxIgnored;
	}

	public final void setInitialMinMaxIgnored(boolean initialMinMaxIgnored) {
		this.initialMinMaxIgnored = initialMinMaxIgnored;
	}

	public final double getLastTimestamp() {
		return lastTimestamp;
	}

	public final void setLastTimestamp(double lastTimestamp) {
		this.lastTimestamp = lastTimestamp;
	}

	public final float getLowerBound() {
		return lowerBound;
	}

	public final void setLowerBound(float lowerBound) {
		this.lowerBound = lowerBound;
		hasLowerBound = true;
	}

	public final double getStartTimestamp() {
		return startTimestamp;
	}

	public final void setStartTimestamp(double startTimestamp) {
		this.startTimestamp = startTimestamp;
		// Also resets lastTimestamp, so samples are accepted again from the new start, and moves
		// the shared formatter's start with it.
		timeline.setStartTime(this.startTimestamp);
		lastTimestamp = this.startTimestamp;
	}

	public final float getTimeIntervalOffset() {
		return timeIntervalOffset;
	}

	public final void setTimeIntervalOffset(float timeIntervalOffset) {
		this.timeIntervalOffset = timeIntervalOffset;
	}

	public final float getTopExtraOffset() {
		return topExtraOffset;
	}

	public final void setTopExtraOffset(float topExtraOffset) {
		this.topExtraOffset = topExtraOffset;
		this.chart.c(0.0f, this.topExtraOffset, 0.0f, bottomExtraOffset);
	}

	public final float getUpperBound() {
		return upperBound;
	}

	public final void setUpperBound(float upperBound) {
		this.upperBound = upperBound;
		hasUpperBound = true;
	}

	public final float getVisibleMinutes() {
		return visibleMinutes;
	}

	public final void setVisibleMinutes(float visibleMinutes) {
		this.visibleMinutes = visibleMinutes;
	}

	/**
	 * Callbacks with no reaction here, present because the listener interface declares them.
	 */
	@Override
	public void a(MotionEvent me) {}

	@Override
	public void b(MotionEvent me) {}

	@Override
	public void c(MotionEvent me) {
		enableAutoScroll();
	}

	/**
	 * Turning auto-scroll off keeps updateScrollOffset from moving the view the user just zoomed;
	 * the span and line mode are then refitted.
	 */
	@Override
	public void a(MotionEvent me, float dX, float dY) {
		autoScroll = false;
		chart.stopScrolling();
		updateVisibleRangeAfterZoom();
		updateLineMode();
	}

	@Override
	public void b(MotionEvent me, float dX, float dY) {
		autoScroll = false;
		chart.stopScrolling();
	}

	/**
	 * After a gesture ends, a zoom re-clamps the visible span and a drag puts the X axis back to
	 * maxTimeOffset, clamped at 0; null or any other gesture does nothing.
	 */
	@Override
	public void b(MotionEvent me, com.github.a.a.j.b_2.a_2 lastPerformedGesture) {
		if (lastPerformedGesture != null) {
			if (lastPerformedGesture != com.github.a.a.j.b_2.a_2.X_ZOOM && lastPerformedGesture != com.github.a.a.j.b_2.a_2.PINCH_ZOOM) {
				if (lastPerformedGesture == com.github.a.a.j.b_2.a_2.DRAG) {
					this.chart.getXAxis().b(this.maxTimeOffset < 0 ? 0.0f : this.maxTimeOffset);
				}
			} else {
				updateVisibleRangeAfterZoom();
			}
		}
	}

	@Override
	public void a(MotionEvent me, com.github.a.a.j.b_2.a_2 lastPerformedGesture) {}

	@Override
	public void a(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {}

	/**
	 * Scans the first data set between the index found for minXValue with DOWN rounding and the
	 * one for maxXValue with UP rounding, returning the smallest and largest e.b(). With no data,
	 * no entries or an inverted index pair it returns min Float.MAX_VALUE and max
	 * -Float.MAX_VALUE.
	 */
	private MinMaxRange computeYRange(float minXValue, float maxXValue) {
		float maxY = -Float.MAX_VALUE;
		float minY = Float.MAX_VALUE;
		com.github.a.a.e.j lineData = chart.getLineData();
		if (lineData != null) {
			com.github.a.a.h.b.e firstDataSet = lineData.a(0);
			com.github.a.a.e.k lineDataSet = firstDataSet instanceof com.github.a.a.e.k ? (com.github.a.a.e.k) firstDataSet : null;
			if (lineDataSet != null) {
				if (lineDataSet.w().isEmpty()) {
					return new MinMaxRange(minY, maxY);
				}
				int minNdx = lineDataSet.b(minXValue, Float.NaN, com.github.a.a.e.h.a_2.DOWN);
				int maxNdx = lineDataSet.b(maxXValue, Float.NaN, com.github.a.a.e.h.a_2.UP);
				if (maxNdx < minNdx) {
					return new MinMaxRange(minY, maxY);
				}
				List<com.github.a.a.e.i> entriesInRange = lineDataSet.w().subList(minNdx, maxNdx + 1);
				for (com.github.a.a.e.i e : entriesInRange) {
					if (e.b() < minY) {
						minY = e.b();
					}
					if (e.b() > maxY) {
						maxY = e.b();
					}
				}
			}
		}
		return new MinMaxRange(minY, maxY);
	}

	/**
	 * Expects line data holding at least one set, which setupChart installs before updateLineMode
	 * first calls this; a non-EntryDataSet gives null.
	 */
	private EntryDataSet getDataSet() {
		com.github.a.a.e.j lineData = chart.getLineData();
		List<com.github.a.a.h.b.e> dataSets = lineData.i();
		Object lastDataSet = dataSets.get(dataSets.size() - 1);
		return lastDataSet instanceof EntryDataSet ? (EntryDataSet) lastDataSet : null;
	}

	private void setDefaultVisibleRange() {
		setMaxVisibleXRange(10.0f);
	}

	private void setMaxVisibleXRange(float newMaxVisibleRange) {
		maxVisibleXRange = newMaxVisibleRange;
		refreshVisibleRange();
	}

	/**
	 * Narrowest span is fixed at 5 seconds; the widest comes from maxVisibleXRange.
	 */
	private void refreshVisibleRange() {
		applyViewPortScale(5.0f, maxVisibleXRange);
	}

	/**
	 * Builds the only data set this class creates, so index 0 in appendSample and the last index
	 * in getDataSet refer to the same set.
	 */
	private void addInitialDataSet() {
		// Placeholder entry, replaced by the first real sample
		com.github.a.a.e.i initialData = new com.github.a.a.e.i(0.0f, 0.0f, "first-entry");
		EntryDataSet dataSet = new EntryDataSet(new ArrayList<>(Arrays.asList(initialData)), "realtime-data");
		dataSet.b(BrandFonts.factory.loadColor(getContext(), R.color.obrorix_brand_color));
		dataSet.d(2.0f);
		dataSet.c(0.0f);
		dataSet.e(false);
		dataSet.d(false);
		dataSet.f(true);
		dataSet.a(false);
		dataSet.b(false);
		dataSet.a(new HiddenMarkerOffset());
		dataSet.g(255);
		dataSet.f(BrandFonts.factory.loadColor(getContext(), R.color.obrorix_chart_fill_color));
		dataSet.c(false);

		chart.setData(new com.github.a.a.e.j(dataSet));
	}

	/**
	 * Divides chart.getXAxis().u by each span, so the wider span yields the smaller factor, e.g. u
	 * 600 gives 60 for 10 seconds and 120 for 5 seconds.
	 */
	private void applyViewPortScale(float visibleRangeMin, float visibleRangeMax) {
		float minZoomFactor = chart.getXAxis().u / visibleRangeMin;
		float maxZoomFactor = chart.getXAxis().u / visibleRangeMax;
		chart.getViewPortHandler().b(maxZoomFactor, minZoomFactor);
	}

	/**
	 * Refits the left axis to the data inside the currently visible X range, after first blocking
	 * later initial-min/max setters.
	 */
	public final void updateAxisBounds() {
		initialMinMaxIgnored = true;
		MinMaxRange range = computeYRange(
			chart.getLowestVisibleX(),
			chart.getHighestVisibleX()
		);
		float minYValue = range.getMin();
		float maxYValue = range.getMax();
		// Adds 5% margin each side, e.g. data 10..20 gives 9.5..21 and -20..-10 gives -21..-9.5.
		float minY = minYValue - Math.abs(minYValue) * 0.05f;
		float maxY = maxYValue + Math.abs(maxYValue) * 0.05f;

		// Widens a range narrower than deltaYMin equally on both sides, e.g. 9.5..10.5 with
		// deltaYMin 3 becomes 8.5..11.5.
		if (hasDeltaYMin) {
			float deltaY = maxY - minY;
			if (deltaY < deltaYMin) {
				float diff = (deltaYMin - deltaY) / 2f;
				minY -= diff;
				maxY += diff;
			}
		}

		// Clamping comes after widening, so a bound can make the span smaller than deltaYMin
		// again.
		maxY = hasUpperBound && maxY > upperBound ? upperBound : maxY;
		minY = hasLowerBound && minY < lowerBound ? lowerBound : minY;

		// Smooth the axis limits towards the new range
		chart.getAxisLeft().a(minY * 0.7f + chart.getAxisLeft().t() * 0.3f);
		chart.getAxisLeft().b(maxY * 0.7f + chart.getAxisLeft().s() * 0.3f);
	}

	/**
	 * Runs once from the constructor; taking the start time before any sample makes relative X
	 * values begin near 0.
	 */
	private void setupChart() {
		setStartTimestamp(Clock.clock.nowSeconds());

		InteractiveChartView mChart = chart;
		mChart.setOnChartGestureListener(this);

		mChart.getDescription().a("");
		mChart.setDrawGridBackground(false);
		mChart.setDragEnabled(true);
		mChart.setPinchZoom(false);
		mChart.setScaleXEnabled(true);
		mChart.setScaleYEnabled(false);
		mChart.setMinOffset(0.0f);
		mChart.setAutoScaleMinMaxEnabled(true);
		mChart.setNoDataText("");
		mChart.setHighlightPerTapEnabled(false);
		mChart.setHighlightPerDragEnabled(false);
		mChart.setDoubleTapToZoomEnabled(false);
		mChart.setDragDecelerationEnabled(false);
		mChart.setClipValuesToContent(false);
		mChart.c(0.0f, topExtraOffset, 0.0f, bottomExtraOffset);

		com.github.a.a.d.h xAxis = mChart.getXAxis();
		xAxis.b(false);
		xAxis.a(false);
		xAxis.d(true);
		xAxis.f(false);
		xAxis.d(BrandFonts.factory.loadColor(getContext(), R.color.obrorix_brand_color));
		xAxis.a(BrandFonts.factory.loadNumberFont(getContext()));
		xAxis.f(14f);
		xAxis.a(com.github.a.a.d.h.a_2.BOTTOM);
		xAxis.a(-10f);
		xAxis.b(0f);
		xAxis.a(timeline);
		xAxis.c(false);
		xAxis.a(6, false);
		xAxis.e(com.github.a.a.l.h.a(3f));
		com.github.a.a.k.k xAxisRenderer = mChart.getRendererXAxis();
		Paint xAxisPaint = xAxisRenderer.a();
		xAxisPaint.setTextAlign(Paint.Align.RIGHT);

		com.github.a.a.d.i leftYAxis = mChart.b(com.github.a.a.d.i.a_2.LEFT);
		leftYAxis.d(BrandFonts.factory.loadColor(getContext(), R.color.obrorix_brand_color));
		leftYAxis.f(true);
		leftYAxis.g(true);
		leftYAxis.e(BrandFonts.factory.loadColor(getContext(), R.color.obrorix_chart_line_color));
		leftYAxis.a(BrandFonts.factory.loadNumberFont(getContext()));
		leftYAxis.f(14f);
		leftYAxis.a(true);
		leftYAxis.d(true);
		leftYAxis.b(false);
		leftYAxis.a(7, true);
		leftYAxis.e(com.github.a.a.l.h.a(1.5f));
		leftYAxis.a(com.github.a.a.d.i.b_2.OUTSIDE_CHART);
		leftYAxis.c(false);
		leftYAxis.a(BrandFonts.factory.loadColor(getContext(), R.color.obrorix_chart_line_color));
		// These read the fields' defaults, since no setter can run before the constructor
		// finishes.
		leftYAxis.a(initialMin);
		leftYAxis.b(initialMax);

		leftYAxis.a(floatingPointNumber ? new TwoDecimalFormatter() : new IntegerFormatter());

		com.github.a.a.d.i rightYAxis = mChart.b(com.github.a.a.d.i.a_2.RIGHT);
		rightYAxis.e(false);
		com.github.a.a.d.e legend = mChart.getLegend();
		legend.e(false);

		mChart.b(
			com.github.a.a.l.h.a(45f),
			com.github.a.a.l.h.a(5f),
			0f,
			com.github.a.a.l.h.a(26f)
		);

		// The data set must exist before updateLineMode, which reads the last data set.
		addInitialDataSet();
		mChart.b(0.0f, 0.0f);
		// Same 5-to-10-second span that refreshVisibleRange uses by default.
		float minZoomInSeconds = 5.0f;
		float maxZoomInSeconds = 10.0f;
		applyViewPortScale(minZoomInSeconds, maxZoomInSeconds);
		chart.a(chart.getXAxis().t());
		updateLineMode();
	}

	/**
	 * Does nothing when already auto-scrolling; otherwise also disables user interaction, which
	 * the next updateScrollOffset enables again.
	 */
	private void enableAutoScroll() {
		if (this.autoScroll) {
			return;
		}
		this.chart.stopScrolling();
		this.chart.setUserInteractionEnabled(false);
		this.autoScroll = true;
	}

	/**
	 * More than 90 visible seconds selects LINEAR, otherwise CUBIC_BEZIER with b(0.1f), e.g. 120
	 * seconds is LINEAR and 60 is CUBIC_BEZIER.
	 */
	private void updateLineMode() {
		if (this.chart.getHighestVisibleX() - this.chart.getLowestVisibleX() > 90f) {
			EntryDataSet dataSet = getDataSet();
			if (dataSet != null) {
				dataSet.a(com.github.a.a.e.k.a_2.LINEAR);
			}
		} else {
			EntryDataSet dataSet = getDataSet();
			if (dataSet != null) {
				dataSet.a(com.github.a.a.e.k.a_2.CUBIC_BEZIER);
			}
			EntryDataSet cubicDataSet = getDataSet();
			if (cubicDataSet != null) {
				cubicDataSet.b(0.1f);
			}
		}
	}

	/**
	 * Does nothing unless chart.b_() returns true. With visibleMinutes 2, a span of 300 is capped
	 * to 120, a span of 60 is kept, and a span of 10 or less, or visibleMinutes 0, resets to 10.
	 */
	private void updateVisibleRangeAfterZoom() {
		if (!this.chart.b_()) {
			return;
		}
		this.autoScroll = false;
		if (this.visibleMinutes > 0) {
			float visibleRange = this.chart.getXAxis().s() - this.chart.getXAxis().t();
			if (visibleRange > this.visibleMinutes * 60) {
				float newRange = this.visibleMinutes * 60.0f;
				setMaxVisibleXRange(newRange);
				return;
			}
			if (visibleRange > 10f) {
				setMaxVisibleXRange(visibleRange);
				return;
			}
		}
		setDefaultVisibleRange();
	}

	/**
	 * Timestamps must rise strictly: any at or before the start or the last accepted one,
	 * duplicates included, are dropped.
	 */
	public final void appendSample(double timestamp, float value) {
		if (timestamp <= this.startTimestamp) {
			return;
		}
		if (timestamp <= this.lastTimestamp) {
			return;
		}
		com.github.a.a.e.j lineData = this.chart.getLineData();
		if (lineData != null) {
			com.github.a.a.h.b.e dataSet = lineData.a(0);
			if (dataSet != null) {
				this.lastTimestamp = timestamp;
				// Seconds since start, e.g. start 1000.0 and timestamp 1012.5 give X 12.5.
				float relativeX = (float) (timestamp - startTimestamp);
				com.github.a.a.e.i entry = dataSet.d(0);
				Object entryData = entry.h();
				// The first real sample removes the tagged placeholder and sets the flag, so the
				// next check skips.
				if ("first-entry".equals(entryData instanceof String ? (String) entryData : null)) {
					dataSet.e(entry);
					this.placeholderReplaced = true;
					dataSet.c(true);
				}
				// Same one-time step when entry 0 is not the placeholder, calling t() instead of
				// removing one entry.
				if (!this.placeholderReplaced) {
					this.placeholderReplaced = true;
					dataSet.t();
					dataSet.c(true);
				}
				dataSet.d(new com.github.a.a.e.i(relativeX, value));
				if (this.autoScroll) {
					// Drop entries older than the history window
					float startThreshold = (float) (Clock.clock.nowSeconds() - (double) this.historySeconds - this.startTimestamp);
					if (startThreshold > 0) {
						com.github.a.a.e.k lineDataSet = dataSet instanceof com.github.a.a.e.k ? (com.github.a.a.e.k) dataSet : null;
						if (lineDataSet != null && lineDataSet.w().size() > 0) {
							List<com.github.a.a.e.i> removeEntries = new ArrayList<>();
							// Stops at the first entry whose i() is not below the threshold, which
							// relies on entries being in X order, as strictly rising timestamps
							// keep them.
							for (com.github.a.a.e.i it : lineDataSet.w()) {
								if (!(it.i() < startThreshold)) {
									break;
								}
								removeEntries.add(it);
							}
							if (!removeEntries.isEmpty()) {
								lineDataSet.w().removeAll(removeEntries);
							}
						}
					}
				}
			}
		}
		// Runs for rejected samples too, so the line mode follows the current span.
		updateLineMode();
	}

	/**
	 * Re-enables user interaction, which enableAutoScroll turns off. Offset minus
	 * timeIntervalOffset is the target, applied to the X axis, clamped at 0, only while
	 * auto-scrolling.
	 */
	public final void updateScrollOffset(float offsetIndex) {
		this.chart.setUserInteractionEnabled(true);
		float maxTimeOffset_ = offsetIndex - this.timeIntervalOffset;
		this.chart.getXAxis().a(-10f);
		if (this.autoScroll) {
			this.chart.getXAxis().b(maxTimeOffset_ < 0 ? 0.0f : maxTimeOffset_);
			refreshVisibleRange();
		}

		// maxTimeOffset only grows, except that any value is taken while it is still 0, e.g.
		// offsets 30 then 25 keep 30.
		if (maxTimeOffset_ > maxTimeOffset || maxTimeOffset == 0.0f) {
			this.maxTimeOffset = maxTimeOffset_;
			if (this.autoScroll) {
				this.chart.a(maxTimeOffset_);
			}
		}
	}

	public static final class Companion {

		private Companion() {}

		public final TimestampFormatter getTimeline() {
			return timeline;
		}

		/**
		 * stepped is the default for each new chart.
		 */
		public enum AutoScaleMode {
			expanding,
			dynamic,
			stepped
		}
	}
}
