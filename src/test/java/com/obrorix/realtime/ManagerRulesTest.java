/*
 * Calls EmpaLinkManager's device callbacks directly with chosen values, then records what reaches
 * its listeners and getters; no device or screen is involved. Each test sets the status first,
 * because most values pass only while CONNECTED. tearDown resets the status and model values on
 * the shared singleton. The last test drives DelayedRunner on Robolectric's paused main looper to
 * check cancelling and scheduling again.
 */
package com.obrorix.realtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obrorix.empalink.status.ConnectionStatus;
import com.obrorix.realtime.core.DelayedRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules EmpaLinkManager applies to the streamed values, and the timers it runs on. */
@RunWith(RobolectricTestRunner.class)
public class ManagerRulesTest {
    private final EmpaLinkManager manager = EmpaLinkManager.instance;

    @After
    public void tearDown() {
        manager.didUpdateStatus(ConnectionStatus.READY);
        manager.resetModelValues();
    }

    @Test
    public void heartRateIsSmoothedAndReportedOnlyWhenItMoves() {
        List<Float> reported = new ArrayList<>();
        manager.setOnRealtimeHRValueListener(reported::add);
        manager.didUpdateStatus(ConnectionStatus.CONNECTED);
        // IBI is given in seconds: 0.8 s gives 60 / 0.8 = 75 and 0.6 s gives 100.
        manager.didReceiveIBI(0.8f, 1);
        manager.didReceiveIBI(0.8f, 2);
        manager.didReceiveIBI(0.6f, 3);
        // 75 taken as is, then unchanged, then 100 * 0.2 + 75 * 0.8
        assertEquals(List.of(75f, 80f), reported);
    }

    @Test
    public void gsrIsPassedAsItsSizeAndEdaOnlyOnChange() {
        List<Float> gsr = new ArrayList<>();
        List<Float> eda = new ArrayList<>();
        manager.setOnRealtimeGSRValueListener((value, timestamp) -> gsr.add(value));
        manager.setOnRealtimeEDAValueListener(eda::add);
        manager.didUpdateStatus(ConnectionStatus.CONNECTED);
        // -5 reaches the GSR listener as 5. The second 5 is not passed on as EDA because it did
        // not change. 25 lies past the bar's top, so the percentage is clamped to 1.
        manager.didReceiveGSR(-5f, 1);
        manager.didReceiveGSR(5f, 2);
        manager.didReceiveGSR(25f, 3);
        assertEquals(List.of(5f, 5f, 25f), gsr);
        assertEquals(List.of(5f, 25f), eda);
        assertEquals(1f, manager.getLastGsrPercentage(), 0f);
        // getLastGsr keeps the raw sign, while the percentage for a negative reading is clamped to
        // 0.
        manager.didReceiveGSR(-5f, 4);
        assertEquals(-5f, manager.getLastGsr(), 0f);
        assertEquals(0f, manager.getLastGsrPercentage(), 0f);
    }

    @Test
    public void accelerationClosesAWindowEverySixteenSamples() {
        manager.didUpdateStatus(ConnectionStatus.CONNECTED);
        // -1524 gives the same 0.5 that +1524 gives on the main screen, so the sign does not lower
        // the bar.
        manager.didReceiveAcceleration(-1524, 0, 0, 0);
        // the first sample closes a window of one
        assertEquals(0.5f, manager.getAccXSumPercentage(), 1e-6f);
        assertEquals(1.0, manager.getAccCumulativeValue(), 0);
        // Fifteen more samples do not close a window, so the first window's percentage holds.
        for (int n = 0; n < 15; n++) {
            manager.didReceiveAcceleration(100, 50, 50, n);
            assertEquals(0.5f, manager.getAccXSumPercentage(), 1e-6f);
        }
        // The 16th sample closes the window. x sums to 15 * 100 + 900 = 2400 and y to 16 * 50 =
        // 800, each divided by 3048, which is twice 1524. x, y and z together give the 4000 used
        // below.
        manager.didReceiveAcceleration(900, 50, 50, 16);
        assertEquals(2400f / 3048, manager.getAccXSumPercentage(), 1e-6f);
        assertEquals(800f / 3048, manager.getAccYSumPercentage(), 1e-6f);
        // sums of 4000 over 16 samples: 0.015748031 * 4000 / 16 / 1.5 - 0.1
        assertEquals(0.015748031 * 4000 / 16 / 1.5 - 0.1, manager.getAccCumulativeValue(), 1e-6);
    }

    @Test
    public void sensorValuesPassOnlyWhileConnectedAndTagsAlways() {
        List<String> heard = new ArrayList<>();
        manager.setOnRealtimeBVPValueListener((value, timestamp) -> heard.add("bvp"));
        manager.setOnTemperatureValueListener((value, timestamp) -> heard.add("temperature"));
        manager.setOnWristStatusListener(status -> heard.add("wrist"));
        manager.setOnTagMarkedListener(timestamp -> heard.add("tag"));
        // CONNECTING is not enough. BVP, temperature, wrist and battery values are dropped,
        // leaving the counter and the battery at 0, while the tag still reaches its listener.
        manager.didUpdateStatus(ConnectionStatus.CONNECTING);
        manager.didReceiveBVP(1f, 1);
        manager.didReceiveTemperature(33f, 1);
        manager.didUpdateOnWristStatus(1);
        manager.didReceiveBatteryLevel(0.5f, 1);
        manager.didReceiveTag(1);
        assertEquals(List.of("tag"), heard);
        assertEquals(0, manager.getBvpCounter());
        assertEquals(0f, manager.getLastBatteryLevel(), 0f);
        manager.didUpdateStatus(ConnectionStatus.CONNECTED);
        manager.didReceiveBVP(1f, 2);
        assertTrue(heard.contains("bvp"));
        assertEquals(1, manager.getBvpCounter());
    }

    @Test
    public void aCancelledTimerScheduledAgainWaitsForItsNewDelay() {
        List<String> ran = new ArrayList<>();
        DelayedRunner timer = new DelayedRunner();
        timer.schedule(() -> { ran.add("first"); return Unit.INSTANCE; }, 1000);
        timer.cancel();
        timer.schedule(() -> { ran.add("second"); return Unit.INSTANCE; }, 3000);
        // Idling 2 s passes the cancelled task's 1000 ms without running it and stays short of the
        // new 3000 ms; one more second runs only the second task.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of(), ran);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("second"), ran);
    }
}
