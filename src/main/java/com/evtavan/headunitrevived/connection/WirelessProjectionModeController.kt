/*
 * Keeps the wireless projection services in step with the wireless projection mode saved in
 * Settings. reconcile reads the mode and asks AapService to re-check its wireless state through a
 * reconcile action. It then starts or stops the wired Bluetooth PAN uplink standby and the CarPlay
 * services according to that mode. rearmCarPlayAfterProcessStart sends a process-start action to
 * the CarPlay auto service, but only while the mode is CarPlay. Each service start or stop made by
 * Intent is wrapped in runCatching, so a failure is logged and not thrown.
 */
package com.evtavan.headunitrevived.connection

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.evtavan.headunitrevived.aap.AapService
import com.evtavan.headunitrevived.carplay.WiredBluetoothPanUplink
import com.evtavan.headunitrevived.utils.AppLog
import com.evtavan.headunitrevived.utils.Settings

object WirelessProjectionModeController {
    /**
     * The CarPlay services are reached by class-name string through setClassName in this app's own
     * package, not by class reference.
     */
    private const val CARPLAY_AUTO_SERVICE =
        "com.evtavan.headunitrevived.carplay.debug.WirelessCarPlayAutoService"
    private const val CARPLAY_LAB_SERVICE =
        "com.evtavan.headunitrevived.carplay.debug.WirelessCarPlayLabService"
    const val ACTION_CARPLAY_PROCESS_START =
        "com.example.tmauto.carplay.debug.AUTO_PROCESS_START"

    fun reconcile(context: Context, trigger: String) {
        val appContext = context.applicationContext
        // The mode is read from Settings on every call, so each call acts on the value saved most
        // recently.
        val mode = Settings(appContext).wirelessProjectionMode
        AppLog.i("Wireless projection reconcile: mode=$mode trigger=$trigger")

        // Let the Android Auto service re-evaluate its wireless state for the new mode.
        runCatching {
            ContextCompat.startForegroundService(
                appContext,
                Intent(appContext, AapService::class.java).apply {
                    action = "com.evtavan.headunitrevived.ACTION_RECONCILE_WIRELESS_PROJECTION"
                }
            )
        }.onFailure { e ->
            AppLog.w("Unable to reconcile Android Auto wireless mode: ${e.message}")
        }

        // OFF starts the PAN uplink standby, as CARPLAY does, and only ANDROID_AUTO stops it; both
        // non-CarPlay modes stop the CarPlay services.
        when (mode) {
            Settings.WirelessProjectionMode.CARPLAY -> {
                WiredBluetoothPanUplink.startStandby(appContext, "wireless mode changed to CarPlay")
                startCarPlayStandby(appContext)
            }
            Settings.WirelessProjectionMode.ANDROID_AUTO -> {
                WiredBluetoothPanUplink.stopStandby(appContext, "wireless mode changed to Android Auto")
                stopCarPlayWireless(appContext)
            }
            Settings.WirelessProjectionMode.OFF -> {
                WiredBluetoothPanUplink.startStandby(appContext, "wireless projection disabled")
                stopCarPlayWireless(appContext)
            }
        }
    }

    fun rearmCarPlayAfterProcessStart(context: Context, trigger: String) {
        val appContext = context.applicationContext
        val mode = Settings(appContext).wirelessProjectionMode
        // For ANDROID_AUTO or OFF this returns before building any Intent, so nothing is sent.
        if (mode != Settings.WirelessProjectionMode.CARPLAY) return

        runCatching {
            ContextCompat.startForegroundService(
                appContext,
                Intent()
                    .setClassName(appContext.packageName, CARPLAY_AUTO_SERVICE)
                    .setAction(ACTION_CARPLAY_PROCESS_START)
            )
            // This is reached only if the start call above did not throw.
            AppLog.i("Wireless CarPlay process-start rearm requested: $trigger")
        }.onFailure { e ->
            AppLog.d("Wireless CarPlay process-start rearm is unavailable: ${e.message}")
        }
    }

    /**
     * The auto service is started with no action here, unlike the rearm path, which sets
     * ACTION_CARPLAY_PROCESS_START.
     */
    private fun startCarPlayStandby(context: Context) {
        runCatching {
            ContextCompat.startForegroundService(
                context,
                Intent().setClassName(context.packageName, CARPLAY_AUTO_SERVICE)
            )
        }.onFailure { e ->
            AppLog.d("Wireless CarPlay standby is unavailable in this build: ${e.message}")
        }
    }

    private fun stopCarPlayWireless(context: Context) {
        // Both stops share one runCatching, so if the first stop throws, the lab service is never
        // stopped.
        runCatching {
            context.stopService(
                Intent().setClassName(context.packageName, CARPLAY_AUTO_SERVICE)
            )
            context.stopService(
                Intent().setClassName(context.packageName, CARPLAY_LAB_SERVICE)
            )
        }.onFailure { e ->
            AppLog.w("Unable to stop wireless CarPlay services: ${e.message}")
        }
    }
}
