/*
 * Sets up process-wide services when the app process starts and logs activity, screen and memory
 * events afterwards. onCreate runs in a fixed order: it publishes the application context to the
 * companion, runs the startup helpers, starts crash reporting and migrates the stored user. It
 * then prepares Logger and routes empalink log messages into it, starts the foreground service on
 * newer Android versions, and registers the lifecycle, tag-marked and screen-off hooks. The
 * companion's activityCount is the shared state: the lifecycle callbacks move it up and down, and
 * isActive and several log lines read it.
 */
package com.obrorix.realtime

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.ndk.CrashlyticsNdk
import com.obrorix.empalink.EmpaLog
import com.obrorix.realtime.core.ForegroundService
import com.obrorix.realtime.core.Logger
import com.obrorix.realtime.core.RealtimeUser
import com.obrorix.realtime.ui.ChartRegistry
import com.obrorix.realtime.ui.custom.ObrorixHUD
import io.fabric.sdk.android.Fabric

class Obrorix : Application()
{
    /**
     * Sends each empalink message to Logger at the matching level, tagged with its source and TAG;
     * because the when has no else, any other type, including null, is dropped without a log
     * entry.
     */
    private object EmpalinkLogForwarder : EmpaLog.LogListener
    {
        override fun onLogMessage(tag: String, log: String, type: EmpaLog.LogMessageType?)
        {
            when
            {
                (type == EmpaLog.LogMessageType.kLogMessageTypeLog)  -> Logger.instance.info(log, mapOf("source" to "empalink", "TAG" to tag))
                (type == EmpaLog.LogMessageType.kLogMessageTypeError)-> Logger.instance.error(log, mapOf("source" to "empalink", "TAG" to tag))
                (type == EmpaLog.LogMessageType.kLogMessageTypeDebug)-> Logger.instance.debug(log, mapOf("source" to "empalink", "TAG" to tag))
            }
        }
    }

    /**
     * Tracks whether the app is in the foreground: a resume adds one to activityCount and a pause
     * takes one away. The other callbacks only log the current count.
     */
    private class ActivityLifecycleLogger : ActivityLifecycleCallbacks
    {
        override fun onActivityPaused(activity: Activity?)
        {
            activity?.let { Logger.instance.debug("[E4 realtime] onActivityPaused ${activity.localClassName} activityCount: $activityCount", null) }
            // The guard keeps the count from going below zero if a pause arrives with no matching
            // resume.
            if (activityCount > 0) {
                activityCount--
            }
        }

        override fun onActivityResumed(activity: Activity?)
        {
            activity?.let { Logger.instance.debug("[E4 realtime] onActivityResumed ${activity.localClassName} activityCount: $activityCount", null) }
            // A count of 0 before the increment means nothing was resumed, so this resume counts
            // as a relaunch. For example, the count is 0, activity A resumes, the relaunch line is
            // logged and the count becomes 1.
            if (activityCount == 0) {
                Logger.instance.debug("[E4 realtime] App Relaunched (activityCount 0 -> 1)", null)
            }
            activityCount++
        }

        override fun onActivityDestroyed(activity: Activity?)
        {
            activity?.let { Logger.instance.debug("[E4 realtime] onActivityDestroyed ${activity.localClassName} activityCount: $activityCount", null) }
        }

        override fun onActivityStarted(activity: Activity?)
        {
            activity?.let { Logger.instance.debug("[E4 realtime] onActivityStarted ${activity.localClassName} activityCount: $activityCount", null) }
        }

        override fun onActivityStopped(activity: Activity?)
        {
            activity?.let { Logger.instance.debug("[E4 realtime] onActivityStopped ${activity.localClassName} activityCount: $activityCount", null) }
            // Android calls onStop after the next activity's onResume. For example, when moving
            // from A to B: A pauses (1 to 0), B resumes (0 to 1), then A stops at 1, so no
            // "closed" line is logged. The line appears only when no activity has resumed since
            // the pause.
            if (activityCount == 0) {
                Logger.instance.debug("[E4 realtime] App Closed (activityCount == 0)", null)
            }
        }

        override fun onActivityCreated(activity: Activity?, bundle: Bundle?)
        {
            activity?.let { Logger.instance.debug("[E4 realtime] onActivityCreated ${activity.localClassName} activityCount: $activityCount bundle: ${bundle?.let{ "yes" } ?: "no"}", null) }
        }

        override fun onActivitySaveInstanceState(activity: Activity?, bundle: Bundle?)
        {
            activity?.let { Logger.instance.debug("[E4 realtime] onActivitySaveInstanceState ${activity.localClassName} activityCount: $activityCount bundle: ${bundle?.let{ "yes" } ?: "no"}", null) }
        }
    }

    /**
     * The screen-off broadcast reaches only receivers registered at runtime, so the receiver is
     * registered here on the application context rather than declared statically.
     */
    private fun registerScreenOffReceiver() {
        val screenStateFilter = IntentFilter()
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF)
        val screenOffReceiver = ScreenOffReceiver()
        applicationContext.registerReceiver(screenOffReceiver, screenStateFilter)
    }

    override fun onCreate()
    {
        super.onCreate()
        // The companion field must be set before anything reads Obrorix.applicationContext, such
        // as the service intent built below.
        Obrorix.applicationContext = applicationContext
        val appContext = applicationContext

        AppInitializer.init(appContext)
        StartupHelper.start(appContext)

        // init Logging
        Fabric.with(this, Crashlytics(), CrashlyticsNdk())
        // Runs before RealtimeUser.getUser() is read below, so the log user id is taken after
        // restore.
        RealtimeUser.migrate()

        Logger.instance.init(appContext)
        Logger.instance.appVersion = "2.1.1 (8202)"
        // The user id stays "0" when no stored user exists, so every log line still carries some
        // user id.
        Logger.instance.userId = "0"
        val user = RealtimeUser.getUser()
        if (user != null) {
            Logger.instance.userId = "${user.id}"
        }

        Logger.instance.debug("E4 realtime ${Logger.instance.appVersion} Started on ${Build.MODEL}", null)

        // Set after Logger.instance.init, so forwarded empalink messages reach an attached Logger.
        EmpaLog.logListener = EmpalinkLogForwarder

        // startForegroundService exists only from API 26. If it throws, the error goes to EmpaLog,
        // which reaches Logger because the listener is already set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                val serviceIntent = Intent(Obrorix.applicationContext, ForegroundService::class.java)
                val serviceName = Obrorix.applicationContext.startForegroundService(serviceIntent)
                EmpaLog.info("E4 realtime ${Logger.instance.appVersion}", "Starting ForegroundService ${serviceName.className}")
            } catch(e: Exception) {
                EmpaLog.error("E4 realtime ${Logger.instance.appVersion}", "Failed creating the ForegroundService on ${Build.MODEL}", e)
            }
        }
        registerActivityLifecycleCallbacks(ActivityLifecycleLogger())

        // Each tag marked on the device shows the HUD's event-marked indicator; the marked value
        // is not used.
        EmpaLinkManager.instance.setOnTagMarkedListener(object: EmpaLinkManager.TagMarkedListener {
            override fun onTagMarkedValue(tagMarkedValue: Double) {
                ObrorixHUD.launcher.showEventMarked(this@Obrorix.applicationContext)
            }
        })

        registerScreenOffReceiver()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        Logger.instance.info("E4 realtime ${Logger.instance.appVersion} onLowMemory on ${Build.MODEL}", null)
    }

    override fun onTerminate() {
        super.onTerminate()
        Logger.instance.debug("E4 realtime ${Logger.instance.appVersion} terminated on ${Build.MODEL}", null)
    }

    @SuppressLint("SwitchIntDef")
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Picks a label for the log line. For example, level 20 matches TRIM_MEMORY_UI_HIDDEN, and
        // any level not listed gets "<unknown>".
        val levelString = when (level) {
            TRIM_MEMORY_COMPLETE -> " TRIM_MEMORY_COMPLETE on "
            TRIM_MEMORY_MODERATE -> " TRIM_MEMORY_MODERATE on "
            TRIM_MEMORY_RUNNING_MODERATE -> " TRIM_MEMORY_RUNNING_MODERATE on "
            TRIM_MEMORY_RUNNING_LOW -> " TRIM_MEMORY_RUNNING_LOW on "
            TRIM_MEMORY_RUNNING_CRITICAL -> " TRIM_MEMORY_RUNNING_CRITICAL on "
            TRIM_MEMORY_UI_HIDDEN -> " TRIM_MEMORY_UI_HIDDEN on "
            TRIM_MEMORY_BACKGROUND -> " TRIM_MEMORY_BACKGROUND on "
            else -> " <unknown> on "
        }
        Logger.instance.info("E4 realtime ${Logger.instance.appVersion} onTrimMemory $level$levelString${Build.MODEL}", null)
        // registerListeners is called only when the level is exactly TRIM_MEMORY_UI_HIDDEN; at
        // every other level the chart registry is left untouched.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            ChartRegistry.instance.instance.registerListeners()
        }
        // getMemoryInfo fills this object, and the line below logs available bytes, the low-memory
        // flag, the threshold and total bytes.
        val memInfo = ActivityManager.MemoryInfo()
        (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memInfo)
        Logger.instance.debug("E4 realtime ${Logger.instance.appVersion} onTrimMemory MEMORY INFO ${memInfo.availMem} ${memInfo.lowMemory} ${memInfo.threshold} ${memInfo.totalMem}", null)

    }

    /**
     * Only logs. The class is nested, not inner, so it reads the companion's activityCount rather
     * than any Obrorix instance.
     */
    class ScreenOffReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                if (it.action == Intent.ACTION_SCREEN_OFF) {
                    Logger.instance.debug("[E4 realtime] BroadcastReceiver ACTION_SCREEN_OFF, activityCount: $activityCount", null)
                }
            }
        }
    }

    companion object
    {
        // Reading this before onCreate assigns it throws UninitializedPropertyAccessException.
        lateinit var applicationContext: Context

        // Number of activities currently resumed
        private var activityCount: Int = 0

        // Returns true while at least one activity has resumed without a matching pause, based on
        // the count kept by ActivityLifecycleLogger.
        fun isActive() : Boolean {
            return activityCount > 0
        }
    }
}
