/*
 * Tests GraphActivity, the ObrorixHUD overlay and TooltipActivity under Robolectric, with time
 * driven through the main looper and the Choreographer shadow. The graph reads from the shared
 * EmpaLinkManager and from ChartRegistry, which keeps the charts and a session beyond a single
 * activity. For that reason tearDown resets the manager's status and values and the registry. HUD
 * launches are taken from the application's record of started activities, and each launch is then
 * built into an activity to check its text and when it closes.
 */
package com.obrorix.realtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.a.a.e.i;
import com.obrorix.e4realtime.R;
import com.obrorix.empalink.status.ConnectionStatus;
import com.obrorix.realtime.ui.ChartRegistry;
import com.obrorix.realtime.ui.activities.GraphActivity;
import com.obrorix.realtime.ui.activities.TooltipActivity;
import com.obrorix.realtime.ui.custom.InteractiveChartView;
import com.obrorix.realtime.ui.custom.ObrorixChart;
import com.obrorix.realtime.ui.custom.ObrorixHUD;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/** The live graph, the HUD and the tooltip. */
@RunWith(RobolectricTestRunner.class)
public class GraphTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final EmpaLinkManager manager = EmpaLinkManager.instance;

    @After
    public void tearDown() {
        manager.didUpdateStatus(ConnectionStatus.READY);
        manager.resetModelValues();
        ChartRegistry.getInstance().reset();
    }

    /** Runs what is due, and the frames of the next 20 ms: a frame clears the view's traversal barrier. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static List<i> entries(ObrorixChart chart) {
        // The chart's InteractiveChartView is expected as its child at index 0.
        return ((com.github.a.a.e.k) ((InteractiveChartView) chart.getChildAt(0)).getLineData().a(0)).w();
    }

    /** The latest launch of the HUD since the last look, or null. */
    private Intent hudLaunch() {
        Intent found = null;
        // The loop drains every recorded launch and keeps the earliest HUD launch among them,
        // discarding the rest, so each call sees only launches made since the previous call.
        for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
            if (found == null && next.getComponent().getClassName().equals(ObrorixHUD.class.getName())) {
                found = next;
            }
        }
        return found;
    }

    private static void touch(android.view.View view) {
        // The whole touch is a single ACTION_DOWN at the view's origin, so the views must react to
        // the press alone.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    @Test
    public void graphFollowsTheStreamFromCalibrationOn() throws Exception {
        // the frame clock posts itself each frame: give frames their 16 ms
        ShadowChoreographer.setPostFrameCallbackDelay(16);
        // The manager must report CONNECTED and the listeners must be registered before the
        // activity opens, because a graph resumed while not connected finishes at once, as the
        // last assertion shows.
        manager.didUpdateStatus(ConnectionStatus.CONNECTED);
        ChartRegistry.getInstance().registerListeners();
        ActivityController<GraphActivity> controller = Robolectric.buildActivity(GraphActivity.class).setup();
        GraphActivity graph = controller.get();
        idle();
        // Before any BVP arrives, the screen shows calibrating and a dash for both values.
        assertEquals(app.getString(R.string.calibrating_device), text(graph, R.id.warningLabel));
        assertEquals("CALIBRATING...", hudLaunch().getStringExtra("message"));
        assertEquals("- bpm", text(graph, R.id.hrCurrentValueLabel));
        assertEquals("- \u00b5S", text(graph, R.id.edaCurrentValueLabel));

        double start = System.currentTimeMillis() / 1000.0;
        manager.didUpdateOnWristStatus(1);
        // Sample n has value n at time start + n/64. The charts start at sample 400's time, start
        // + 6.25 s, and the eight later samples yield two hr entries, the first at 4/64 s with
        // value 404.
        for (int n = 1; n <= 408; n++) {
            manager.didReceiveBVP(n, start + n / 64.0);
        }
        // The GSR of -1.234 is charted as 1.234 and labelled with two decimals, and the IBI of 0.8
        // s shows as 60 / 0.8 = 75 bpm.
        manager.didReceiveGSR(-1.234f, start + 7);
        manager.didReceiveIBI(0.8f, start + 7);
        idle();
        ObrorixChart eda = ChartRegistry.instance.getPrimaryChart();
        ObrorixChart hr = ChartRegistry.instance.getSecondaryChart();
        assertEquals(start + 400 / 64.0, eda.getStartTimestamp(), 1e-6);
        assertEquals(start + 400 / 64.0, hr.getStartTimestamp(), 1e-6);
        assertFalse(ChartRegistry.getSession().isStopped());
        // every fourth BVP sample after the 400th, at seconds from the start
        assertEquals(2, entries(hr).size());
        assertEquals(4 / 64.0, entries(hr).get(0).i(), 1e-4);
        assertEquals(404f, entries(hr).get(0).b(), 0f);
        assertEquals(1.234f, entries(eda).get(0).b(), 1e-6f);
        assertEquals("1.23 \u00b5S", text(graph, R.id.edaCurrentValueLabel));
        assertEquals("75 bpm", text(graph, R.id.hrCurrentValueLabel));
        assertEquals(app.getString(R.string.acquisition_in_progress), text(graph, R.id.warningLabel));

        // frames move the window: the x axis ends 1.6 s before the clock
        Thread.sleep(1800);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        InteractiveChartView edaView = (InteractiveChartView) eda.getChildAt(0);
        assertEquals(ChartRegistry.getSession().getElapsedSeconds() - 1.6f, edaView.getXAxis().s(), 0.2f);

        manager.didUpdateOnWristStatus(0);
        manager.didReceiveGSR(2f, start + 8);
        manager.didReceiveIBI(0.6f, start + 8);
        idle();
        assertEquals("Device not on wrist", text(graph, R.id.warningLabel));
        assertEquals("DEVICE NOT ON WRIST", hudLaunch().getStringExtra("message"));
        // Off the wrist, the heart-rate label fades to alpha 0.6 and the EDA label goes back to a
        // dash, even though new GSR and IBI values arrived.
        assertEquals(0.6f, graph.findViewById(R.id.hrCurrentValueLabel).getAlpha(), 1e-6f);
        assertEquals("- \u00b5S", text(graph, R.id.edaCurrentValueLabel));
        // off the wrist the EDA chart takes 0
        assertEquals(0f, entries(eda).get(1).b(), 0f);

        // reopened while the session lives: the kept charts and their data come back
        GraphActivity again = Robolectric.buildActivity(GraphActivity.class).setup().get();
        // assertSame shows the registry hands the existing chart view to the new activity rather
        // than building another.
        assertSame(eda, again.findViewById(R.id.eda_chart));
        assertFalse("the frame clock runs after the resume", ChartRegistry.getSession().isStopped());
        assertEquals(2, entries(hr).size());

        manager.didUpdateStatus(ConnectionStatus.DISCONNECTED);
        idle();
        assertTrue(again.isFinishing());
        // Disconnection closes the open graph, sets the average heart rate back to -1 and empties
        // the registry's charts.
        assertEquals(-1f, manager.getAverageHR(), 0f);
        assertNull(ChartRegistry.instance.getPrimaryChart());
        // the closed screen no longer listens to the manager
        assertNull(manager.getOnStatusChangedListener());
        assertNull(manager.getOnAcquisitionStatusListener());
        // The first graph instance is closed through this broadcast.
        app.sendBroadcast(new Intent("hideGraphViewController"));
        idle();
        assertTrue(graph.isFinishing());
        // resumed while not connected
        assertTrue(Robolectric.buildActivity(GraphActivity.class).setup().get().isFinishing());
    }

    private ObrorixHUD openHud(Intent launch) {
        return Robolectric.buildActivity(ObrorixHUD.class, launch).setup().get();
    }

    @Test
    public void hudShowsOnlyTheNewestMessageWhileAScreenIsUp() {
        ObrorixHUD.launcher.showConnecting(app);
        idle();
        // With no activity in the foreground, the launcher starts nothing.
        assertNull("no screen is up", hudLaunch());

        Robolectric.buildActivity(Activity.class).setup();
        ObrorixHUD.launcher.showConnecting(app);
        idle();
        // The older launch is kept so it can be opened after a newer one, which checks that a
        // stale launch closes at once.
        Intent older = hudLaunch();
        ObrorixHUD connecting = openHud(older);
        assertEquals("CONNECTING...", text(connecting, R.id.messageTextView));
        ObrorixHUD.launcher.showEventMarked(app);
        idle();
        // the newer launch closes the HUD on screen, and a stale launch closes at once
        assertTrue(connecting.isFinishing());
        Intent newest = hudLaunch();
        ObrorixHUD marked = openHud(newest);
        assertTrue(openHud(older).isFinishing());
        assertFalse(marked.isFinishing());
        assertEquals("EVENT MARKED ON E4", text(marked, R.id.messageTextView));
        // An event-marked HUD closes on its own within 4 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(marked.isFinishing());

        ObrorixHUD.launcher.showNotOnWrist(app);
        idle();
        ObrorixHUD offWrist = openHud(hudLaunch());
        // A not-on-wrist HUD closes when its background is touched, unlike the loading HUD further
        // down.
        touch(offWrist.findViewById(R.id.backgroundView));
        assertTrue(offWrist.isFinishing());

        ObrorixHUD.launcher.showNotOnWrist(app);
        idle();
        offWrist = openHud(hudLaunch());
        manager.didUpdateStatus(ConnectionStatus.CONNECTED);
        manager.didUpdateOnWristStatus(1);
        // The manager is set to CONNECTED and on the wrist before the broadcast, which is the
        // state in which this HUD is expected to close.
        app.sendBroadcast(new Intent("hideHUDonWrist"));
        idle();
        assertTrue(offWrist.isFinishing());

        ObrorixHUD.launcher.showCalibrating(app);
        idle();
        ObrorixHUD calibrating = openHud(hudLaunch());
        touch(calibrating.findViewById(R.id.backgroundView));
        assertFalse("a loading HUD cannot be dismissed", calibrating.isFinishing());
        // hide(app, true) closes even the loading HUD that ignored the touch.
        ObrorixHUD.launcher.hide(app, true);
        idle();
        assertTrue(calibrating.isFinishing());
    }

    @Test
    public void tooltipShowsWhatItIsGivenAndClosesOnTouch() {
        TooltipActivity.Companion.start(app, R.drawable.ic_info, "Title", "Content");
        Intent launch = shadowOf(app).getNextStartedActivity();
        TooltipActivity tooltip = Robolectric.buildActivity(TooltipActivity.class, launch).setup().get();
        assertEquals("Title", text(tooltip, R.id.tooltipTitleTextView));
        assertEquals("Content", text(tooltip, R.id.tooltipContentTextView));
        assertEquals(R.drawable.ic_info, shadowOf(((ImageView) tooltip.findViewById(R.id.tooltip_icon)).getDrawable()).getCreatedFromResId());
        touch(tooltip.findViewById(R.id.closeButton));
        assertTrue(tooltip.isFinishing());

        TooltipActivity.Companion.start(app, 0, "T", "C");
        tooltip = Robolectric.buildActivity(TooltipActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // An icon id of 0 leaves the image view without a drawable.
        assertNull(((ImageView) tooltip.findViewById(R.id.tooltip_icon)).getDrawable());
        // A touch on the dark background closes the tooltip, just as the close button does.
        touch(tooltip.findViewById(R.id.radial_transparent_dark_background));
        assertTrue(tooltip.isFinishing());
    }
}
