/*
 * Turns system broadcasts into wake requests for the wireless auto service. It first passes every
 * Bluetooth adapter state change to the classic-phone tracker. It then stops if the user is locked
 * or auto mode is off. Otherwise it maps boot, ignition, adapter-on and phone profile events to a
 * wake reason, and ignores any other action.
 */
package com.evtavan.headunitrevived.carplay.debug

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.UserManager
import com.evtavan.headunitrevived.carplay.wirelesslab.WirelessCarPlayAutoLaunchPolicy

class WirelessCarPlayAutoReceiver : BroadcastReceiver() {
    companion object {
        internal val IGNITION_ACTIONS = setOf(
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON",
            "com.mediatek.intent.action.QUICKBOOT_POWERON",
            "com.mediatek.intent.action.BOOT_IPO",
            "com.fyt.boot.ACCON",
            "com.glsx.boot.ACCON",
            "android.intent.action.ACTION_MT_COMMAND_SLEEP_OUT",
            "com.cayboy.action.ACC_ON",
            "com.carboy.action.ACC_ON"
        )
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Null only for other actions; a state-change intent without the extra gives -1.
        val adapterState = intent.takeIf { it.action == BluetoothAdapter.ACTION_STATE_CHANGED }
            ?.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
        // Placed before the unlock and enabled checks so the tracker sees adapter changes even
        // when no wake follows.
        if (adapterState != null) WirelessCarPlayClassicPhone.onAdapterStateChanged(adapterState)
        // Below API N there is no unlock check, so processing always continues.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
            !(context.getSystemService(Context.USER_SERVICE) as UserManager).isUserUnlocked
        ) return
        if (!WirelessCarPlayAutoSettings(context).enabled) return
        val wake = when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_USER_UNLOCKED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> WirelessCarPlayAutoLaunchPolicy.Wake.BOOT
            in IGNITION_ACTIONS -> WirelessCarPlayAutoLaunchPolicy.Wake.IGNITION
            BluetoothAdapter.ACTION_STATE_CHANGED ->
                if (adapterState != BluetoothAdapter.STATE_ON) return
                else WirelessCarPlayAutoLaunchPolicy.Wake.BLUETOOTH_READY
            "android.bluetooth.a2dp-sink.profile.action.CONNECTION_STATE_CHANGED",
            "android.bluetooth.headsetclient.profile.action.CONNECTION_STATE_CHANGED" -> {
                // Profile connection changes only wake the service when they come from the phone.
                if (!WirelessCarPlayClassicPhone.isConnectedPhoneEvent(intent)) return
                WirelessCarPlayAutoLaunchPolicy.Wake.BONDED_PHONE_CONNECTED
            }
            else -> return
        }
        // Reached only for a recognised action that passed its own check.
        WirelessCarPlayAutoService.wake(context, wake)
    }
}
