/*
 * Shows live EDA and HR readings on two charts that scroll with a frame-driven session clock.
 * onCreate installs five listeners on the shared EmpaLinkManager, then either configures fresh
 * charts or moves the charts kept in ChartRegistry into the new layout. onResume reinstalls the
 * per-frame updateCharts callback, and finish() removes the listeners, pauses the registry and
 * clears that callback. Listener callbacks post work that re-reads the manager's fields and
 * rewrites the labels or the HUD. A disconnect, or a resume while not CONNECTED, ends the screen
 * through closeScreen.
 */
package com.obrorix.realtime.ui.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.FrameLayout
import com.obrorix.e4realtime.R
import com.obrorix.empalink.EmpaLog
import com.obrorix.empalink.status.ConnectionStatus
import com.obrorix.realtime.EmpaLinkManager
import com.obrorix.realtime.EmpaLinkManager.AcquisitionStatus
import com.obrorix.realtime.ui.ChartRegistry
import com.obrorix.realtime.ui.custom.ObrorixChart
import com.obrorix.realtime.ui.custom.ObrorixHUD
import com.obrorix.realtime.ui.custom.ObrorixTextView
import com.obrorix.realtime.ui.custom.FrameClock
import com.obrorix.realtime.ui.custom.MainThreadDispatcher
import java.util.Locale

/**
 * Screen with two realtime charts (EDA and HR) advanced by a [FrameClock]; it registers
 * listeners on [com.obrorix.realtime.EmpaLinkManager] and removes them when it closes.
 *
 * Updates that come from the listeners go through [MainThreadDispatcher.poster.post].
 */
class GraphActivity : FullscreenActivity() {

    /**
     * The views stay null until after the listeners are registered in onCreate, so an early
     * callback finds null here and skips its update through the early return or the ?. calls.
     */
    private var warningLabel: ObrorixTextView? = null
    private var edaValueLabel: ObrorixTextView? = null
    private var hrValueLabel: ObrorixTextView? = null
    private var edaChart: ObrorixChart? = null
    private var hrChart: ObrorixChart? = null
    /**
     * Session time of the last axis rescale; 0 means none yet, so the next frame rescales at once.
     * It is reset on setup, resume and unregister so a time from before a pause cannot hold back
     * the first rescale.
     */
    private var lastRescaleSeconds = 0f
    /**
     * Limits the calibrating HUD to one showing per activity instance; a later resume while still
     * calibrating hides the HUD instead.
     */
    private var calibrationHudShown = false

    private val hideReceiver = HideReceiver()

    private inner class HideReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // Only the action registered in onCreate closes the screen; a null intent does
            // nothing.
            if (intent?.action == "hideGraphViewController") closeScreen()
        }
    }

    // lastWristStatus: 1 = on the wrist, 0 = off
    fun updateWarningLabel() {
        // All label work runs through MainThreadDispatcher.poster.post because the wrist and acquisition
        // listeners call this method directly.
        MainThreadDispatcher.poster.post {
            val label = warningLabel ?: return@post
            // Calibration takes priority, so the off-wrist text never shows while calibrating; any
            // lastWristStatus other than 1, not just 0, gives the off-wrist text.
            val msg = when {
                EmpaLinkManager.instance.calibrating -> getString(R.string.calibrating_device)
                EmpaLinkManager.instance.lastWristStatus != 1 ->
                    "Device not on wrist"
                else -> getString(R.string.acquisition_in_progress)
            }
            label.text = msg
        }
    }

    /**
     * True shows the not-on-wrist HUD; false calls hide.
     */
    private fun updateHud(onNotOnWrist: Boolean) {
        MainThreadDispatcher.poster.post {
            if (onNotOnWrist) ObrorixHUD.launcher.showNotOnWrist(applicationContext)
            else ObrorixHUD.launcher.hide(applicationContext, false)
        }
    }

    /**
     * Can run more than once, for example from both the status listener and the hide broadcast;
     * finish() then also removes the listeners and pauses the registry.
     */
    private fun closeScreen() {
        ChartRegistry.instance.instance.reset()
        finish()
    }

    /**
     * Null detaches each listener set in onCreate. The receiver may already be gone, since
     * onDestroy unregisters it too, and unregisterReceiver then throws IllegalArgumentException,
     * which the empty catch absorbs.
     */
    private fun unregisterListeners() {
        resetLastRescale()
        EmpaLinkManager.instance.setOnWristStatusListener(null)
        EmpaLinkManager.instance.setOnRealtimeEDAValueListener(null)
        EmpaLinkManager.instance.setOnRealtimeHRValueListener(null)
        EmpaLinkManager.instance.setOnAcquisitionStatusListener(null)
        EmpaLinkManager.instance.setOnStatusChangedListener(null)
        try {
            unregisterReceiver(hideReceiver)
        } catch (e: Exception) {
        }
    }

    /**
     * Creates and attaches a new FrameClock and makes updateCharts its callback, so chart
     * scrolling follows the clock's elapsedSeconds.
     */
    private fun setupCharts() {
        resetLastRescale()
        ChartRegistry.instance.session = FrameClock()
        ChartRegistry.instance.session?.attach()
        ChartRegistry.instance.session?.setCallback { updateCharts() }
        updateHeartRateText()
        updateGsrText()

        // EDA chart keeps 5 visible minutes, a floor just below zero and a y span of at least 0.2.
        edaChart?.apply {
            timeIntervalOffset = 1.6f
            deltaYMin = 0.2f
            lowerBound = -0.02f
            visibleMinutes = 5f
        }
        // HR chart uses whole-number values, starts at a y range of -25 to 25, keeps a span of at
        // least 50 within ±70, and shows 0.2 minutes, which is 12 seconds.
        hrChart?.apply {
            floatingPointNumber = false
            initialMinMaxIgnored = false
            initialMin = -25f
            initialMax = 25f
            timeIntervalOffset = 1.6f
            deltaYMin = 50f
            lowerBound = -70f
            upperBound = 70f
            visibleMinutes = 0.2f
        }
        updateWarningLabel()
    }

    private fun resetLastRescale() { lastRescaleSeconds = 0f }

    /**
     * Runs on each clock callback and does nothing without a running session. Scroll offsets
     * change every frame, but axes rescale at most about once a second: with lastRescaleSeconds at
     * 3.0, a frame at 3.9 only scrolls, while one at 4.05 rescales and stores 4.05.
     */
    private fun updateCharts() {
        val session = ChartRegistry.instance.session ?: return
        if (session.isStopped) return

        val currentTimeInSeconds = session.elapsedSeconds
        var isNewScaleBound = false
        if (lastRescaleSeconds == 0f || (currentTimeInSeconds - lastRescaleSeconds) > 1) {
            isNewScaleBound = true
            lastRescaleSeconds = currentTimeInSeconds.toFloat()
        }

        edaChart?.let {
            if (isNewScaleBound) it.updateAxisBounds()
            it.updateScrollOffset(currentTimeInSeconds)
        }
        hrChart?.let {
            if (isNewScaleBound) it.updateAxisBounds()
            it.updateScrollOffset(currentTimeInSeconds)
        }
    }

    /**
     * A positive average is dimmed to 60% when the device is off the wrist, since the value is no
     * longer live; 72.4 shows as "72 bpm". Zero or below shows "- bpm" at full opacity.
     */
    private fun updateHeartRateText() {
        val em = EmpaLinkManager.instance
        val hr = em.averageHR
        hrValueLabel?.text = if (hr > 0) {
            val label = String.format("%.0f bpm", hr)
            if (em.lastWristStatus != 1) hrValueLabel?.alpha = 0.6f
            else hrValueLabel?.alpha = 1f
            label
        } else {
            hrValueLabel?.alpha = 1f
            "- bpm"
        }
    }

    /**
     * A value shows only when it is positive and the device is on the wrist; Locale.US keeps the
     * decimal point, so 0.456 shows as "0.46 µS".
     */
    private fun updateGsrText() {
        val em = EmpaLinkManager.instance
        val gsr = em.lastAbsGsr
        edaValueLabel?.text = if (gsr > 0 && em.lastWristStatus == 1)
            String.format(Locale.US, "%.2f µS", gsr) else "- µS"
    }

    /**
     * The callback is cleared before super.finish() so the clock stops calling updateCharts for
     * this activity.
     */
    override fun finish() {
        unregisterListeners()
        ChartRegistry.instance.instance.onPause()
        ChartRegistry.instance.session?.setCallback(null)
        super.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_graph)

        // The label updates even while calibrating, but the HUD is left alone then. The decision
        // reads lastWristStatus, not the value passed in.
        EmpaLinkManager.instance.setOnWristStatusListener(object : EmpaLinkManager.WristStatusListener {
            override fun onWristStatusValue(value: Int) {
                updateWarningLabel()
                if (EmpaLinkManager.instance.calibrating) return
                updateHud(EmpaLinkManager.instance.lastWristStatus != 1)
            }
        })
        // The value argument is ignored; the label re-reads averageHR from the manager.
        EmpaLinkManager.instance.setOnRealtimeHRValueListener(object : EmpaLinkManager.HeartRateValueListener {
            override fun onHeartRateValue(value: Float) { MainThreadDispatcher.poster.post { updateHeartRateText() } }
        })
        // The value argument is ignored; the label re-reads lastAbsGsr from the manager.
        EmpaLinkManager.instance.setOnRealtimeEDAValueListener(object : EmpaLinkManager.EdaValueListener {
            override fun onEdaValue(value: Float) { MainThreadDispatcher.poster.post { updateGsrText() } }
        })
        EmpaLinkManager.instance.setOnAcquisitionStatusListener(object : EmpaLinkManager.AcquisitionStatusListener {
            override fun onAcquisitionStatusChanged(status: AcquisitionStatus) {
                MainThreadDispatcher.poster.post {
                    updateWarningLabel()
                    if (status == AcquisitionStatus.acquiring)
                        // The HUD changes only on the acquiring status, and shows not-on-wrist
                        // only for a status of exactly 0, unlike the label, which treats any value
                        // other than 1 as off the wrist.
                        updateHud(EmpaLinkManager.instance.lastWristStatus == 0)
                }
            }
        })
        EmpaLinkManager.instance.setOnStatusChangedListener(object : EmpaLinkManager.StatusChangedListener {
            override fun onStatusChanged(status: ConnectionStatus) {
                MainThreadDispatcher.poster.post {
                    EmpaLog.log("[GraphActivity]", "onStatusChange $status")
                    if (status == ConnectionStatus.DISCONNECTING || status == ConnectionStatus.DISCONNECTED) {
                        // Model values are reset before the screen closes, for both disconnecting
                        // and disconnected.
                        EmpaLinkManager.instance.resetModelValues()
                        closeScreen()
                        ObrorixHUD.launcher.hide(applicationContext, false)
                    }
                }
            }
            override fun onBatteryLevel(level: Float) {}
            override fun onBluetoothStateChanged() {}
            override fun onEnableBluetoothRequested() {}
        })

        warningLabel = findViewById(R.id.warningLabel)
        edaChart = findViewById(R.id.eda_chart)
        hrChart = findViewById(R.id.hr_chart)
        edaValueLabel = findViewById(R.id.edaCurrentValueLabel)
        hrValueLabel = findViewById(R.id.hrCurrentValueLabel)

        // Three cases: a fresh start with the registry not ready sets up and stores new charts; a
        // ready registry swaps in the kept charts; saved state with a registry not ready keeps the
        // inflated charts without setup or registration.
        if (savedInstanceState == null && !ChartRegistry.instance.isReady()) {
            setupCharts()
            ChartRegistry.instance.primaryChart = edaChart
            ChartRegistry.instance.secondaryChart = hrChart
        } else if (ChartRegistry.instance.isReady()) {
            // Moves the chart kept in the registry into the current layout, in place of the one just inflated.
            ChartRegistry.instance.primaryChart?.let { registry ->
                edaChart?.let { current ->
                    val parent = current.parent as FrameLayout
                    (registry.parent as FrameLayout).removeView(registry)
                    // Index 0 places the kept chart at the bottom of the parent's drawing order,
                    // beneath its siblings.
                    parent.addView(registry, 0)
                    parent.removeView(current)
                    edaChart = registry
                }
            }
            ChartRegistry.instance.primaryChart = edaChart
            ChartRegistry.instance.secondaryChart?.let { registry ->
                hrChart?.let { current ->
                    val parent = current.parent as FrameLayout
                    (registry.parent as FrameLayout).removeView(registry)
                    parent.addView(registry, 0)
                    // Only the HR chart takes the old view's layout params; the EDA chart keeps
                    // the params from its previous parent.
                    registry.layoutParams = current.layoutParams
                    parent.removeView(current)
                    hrChart = registry
                    // The shared timeline restarts from the kept HR chart's own start time.
                    ObrorixChart.instance.timeline.setStartTime(hrChart!!.startTimestamp)
                }
            }
            ChartRegistry.instance.secondaryChart = hrChart
        }

        // Registered on every onCreate and removed in finish or onDestroy, whichever runs first.
        registerReceiver(hideReceiver, IntentFilter("hideGraphViewController"))

        // Fills the labels from the manager's current values rather than waiting for the next
        // callback.
        updateWarningLabel()
        updateHeartRateText()
        updateGsrText()
    }

    override fun onDestroy() {
        // A screen destroyed without finish(), on rotation for one, still holds its receiver.
        try {
            unregisterReceiver(hideReceiver)
        } catch (e: Exception) {
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Any status other than CONNECTED closes the screen.
        if (EmpaLinkManager.instance.lastStatus != ConnectionStatus.CONNECTED) {
            closeScreen()
        } else {
            if (!calibrationHudShown && EmpaLinkManager.instance.calibrating) {
                calibrationHudShown = true
                ObrorixHUD.launcher.showCalibrating(applicationContext)
            } else {
                ObrorixHUD.launcher.hide(applicationContext, false)
            }
            // No new FrameClock is made here; the existing session gets back the callback that
            // finish cleared, and rescaling starts over.
            resetLastRescale()
            ChartRegistry.instance.session?.setCallback { updateCharts() }
            ChartRegistry.instance.instance.onResume()
            updateHeartRateText()
            updateGsrText()
        }
    }
}
