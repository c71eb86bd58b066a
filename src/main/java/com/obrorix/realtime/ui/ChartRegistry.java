/*
 * Keeps process-wide references to two charts and a FrameClock session in static fields, read and
 * written through the companion instance or the matching static methods. It also wires
 * EmpaLinkManager's realtime GSR and BVP callbacks to those charts. The callbacks never touch a
 * chart directly: they post work to MainThreadDispatcher.poster, and that work looks up the charts
 * when it runs, so charts set or cleared after a sample arrives decide whether it is drawn. GSR
 * goes to the primary chart and BVP to the secondary chart, and one BVP sample sets both charts'
 * start and starts the session.
 */
package com.obrorix.realtime.ui;

import com.obrorix.realtime.EmpaLinkManager;
import com.obrorix.realtime.ui.custom.ObrorixChart;
import com.obrorix.realtime.ui.custom.FrameClock;
import com.obrorix.realtime.ui.custom.MainThreadDispatcher;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Ref;

public final class ChartRegistry {
    public static final ChartRegistryCompanion instance = new ChartRegistryCompanion(null);
    private static ObrorixChart primaryChart;
    private static ObrorixChart secondaryChart;
    private static FrameClock session;
    private static final ChartRegistry shared = new ChartRegistry();

    public static final class ChartRegistryCompanion {
        private ChartRegistryCompanion() {}
        public final FrameClock getSession() {
            return ChartRegistry.session;
        }

        public final void setPrimaryChart(ObrorixChart chart) {
            ChartRegistry.primaryChart = chart;
        }

        public final void setSession(FrameClock value) {
            ChartRegistry.session = value;
        }

        public final ObrorixChart getPrimaryChart() {
            return ChartRegistry.primaryChart;
        }

        public final void setSecondaryChart(ObrorixChart chart) {
            ChartRegistry.secondaryChart = chart;
        }

        public final ObrorixChart getSecondaryChart() {
            return ChartRegistry.secondaryChart;
        }

        public final ChartRegistry getInstance() {
            return ChartRegistry.shared;
        }

        /**
         * True only when both charts are registered; the session plays no part.
         */
        public final boolean isReady() {
            return this.getPrimaryChart() != null && this.getSecondaryChart() != null;
        }

        public ChartRegistryCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }

    private ChartRegistry() {
    }

    public static final FrameClock getSession() {
        return session;
    }

    public static final void setPrimaryChart(ObrorixChart chart) {
        primaryChart = chart;
    }

    public static final void setSession(FrameClock value) {
        session = value;
    }

    public static final ObrorixChart getPrimaryChart() {
        return primaryChart;
    }

    public static final void setSecondaryChart(ObrorixChart chart) {
        secondaryChart = chart;
    }

    public static final ObrorixChart getSecondaryChart() {
        return secondaryChart;
    }

    public static final ChartRegistry getInstance() {
        return shared;
    }

    /**
     * Releases the current session, if any, before dropping the reference, so a released clock
     * does not stay reachable through getSession.
     */
    private final void releaseSession() {
        FrameClock s = session;
        if (s != null) {
            s.release();
        }

        session = null;
    }

    /**
     * Clears both charts, so work already posted by the listeners finds no chart and drops its
     * sample.
     */
    public final void reset() {
        primaryChart = null;
        secondaryChart = null;
        this.releaseSession();
    }

    /**
     * onResume and onPause only forward to the session and do nothing while none is set.
     */
    public final void onResume() {
        FrameClock s = session;
        if (s != null) {
            s.resume();
        }

    }

    public final void onPause() {
        FrameClock s = session;
        if (s != null) {
            s.pause();
        }

    }

    public final void registerListeners() {
        EmpaLinkManager.Companion.getInstance().setOnRealtimeGSRValueListener(new EmpaLinkManager.GsrValueListener() {
            @Override
            public void onGsrValue(float gsrValue, final double timestamp) {
                // GSR samples that arrive while EmpaLinkManager reports calibration are dropped
                // without posting anything.
                if (EmpaLinkManager.Companion.getInstance().getCalibrating()) {
                    return;
                } else {
                    // The value sits in a Ref.FloatRef so the posted anonymous class can read a
                    // value set after the holder exists; it stays 0 unless the last wrist status
                    // is 1, so those other samples are still plotted, as zero.
                    final Ref.FloatRef gsr = new Ref.FloatRef();
                    gsr.element = 0.0F;
                    if (EmpaLinkManager.Companion.getInstance().getLastWristStatus() == 1) {
                        gsr.element = gsrValue;
                    }

                    MainThreadDispatcher.poster.post(new Function0() {
                        @Override
                        public Object invoke() {
                            this.execute();
                            return Unit.INSTANCE;
                        }

                        public final void execute() {
                            ObrorixChart chart = ChartRegistry.instance.getPrimaryChart();
                            if (chart != null) {
                                chart.appendSample(timestamp, gsr.element);
                            }

                        }
                    });
                }
            }
        });
        EmpaLinkManager.Companion.getInstance().setOnRealtimeBVPValueListener(new EmpaLinkManager.BvpValueListener() {
            @Override
            public void onBvpValue(float bvpValue, final double timestamp) {
                // Read once, so the start check and the plotting check below both use this single
                // counter value.
                long bvpCounter = EmpaLinkManager.Companion.getInstance().getBvpCounter();
                // charts start at sample 400; earlier samples below 272 are zeroed
                if (bvpCounter == EmpaLinkManager.CALIBRATING_SAMPLES) {
                    // The start runs only for the sample whose counter equals CALIBRATING_SAMPLES
                    // exactly; if no session is set when the posted work runs, that sample sets no
                    // start timestamps and s.start is not called.
                    MainThreadDispatcher.poster.post(new Function0() {
                        @Override
                        public Object invoke() {
                            this.execute();
                            return Unit.INSTANCE;
                        }

                        public final void execute() {
                            FrameClock s = ChartRegistry.instance.getSession();
                            if (s != null) {
                                ObrorixChart primary = ChartRegistry.instance.getPrimaryChart();
                                if (primary != null) {
                                    primary.setStartTimestamp(timestamp);
                                }

                                ObrorixChart secondary = ChartRegistry.instance.getSecondaryChart();
                                if (secondary != null) {
                                    secondary.setStartTimestamp(timestamp);
                                }

                                // The timeline and both charts take the same start timestamp, all
                                // set before the session starts.
                                ObrorixChart.Companion.getTimeline().setStartTime(timestamp);
                                s.start();
                            }

                        }
                    });
                }

                final Ref.FloatRef bvp = new Ref.FloatRef();
                bvp.element = bvpValue;
                if (bvpCounter < 272L) {
                    bvp.element = 0.0F;
                }

                // after the start only every fourth sample is plotted
                if (bvpCounter > EmpaLinkManager.CALIBRATING_SAMPLES && bvpCounter % 4 == 0L) {
                    // The start sample itself is not plotted, since the test needs a counter
                    // strictly above CALIBRATING_SAMPLES; past it, of counters 4n+1 to 4n+4 only
                    // 4n+4 is appended to the secondary chart.
                    MainThreadDispatcher.poster.post(new Function0() {
                        @Override
                        public Object invoke() {
                            this.execute();
                            return Unit.INSTANCE;
                        }

                        public final void execute() {
                            ObrorixChart chart = ChartRegistry.instance.getSecondaryChart();
                            if (chart != null) {
                                chart.appendSample(timestamp, bvp.element);
                            }

                        }
                    });
                }

            }
        });
    }
}
