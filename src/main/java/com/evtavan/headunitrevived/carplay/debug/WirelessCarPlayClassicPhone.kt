package com.evtavan.headunitrevived.carplay.debug

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.os.Build
import com.evtavan.headunitrevived.utils.BluetoothHelper
import java.util.Locale

/**
 * Which bonded phones are connected to this unit over classic Bluetooth, as the car's media
 * (A2DP sink) or calls (hands-free client). The profiles' own lists seed it; their connection
 * broadcasts then keep it current, and a switched-off adapter clears it.
 */
@SuppressLint("MissingPermission")
internal object WirelessCarPlayClassicPhone {
    private const val PROFILE_A2DP_SINK = 11
    private const val PROFILE_HEADSET_CLIENT = 16
    private val profiles = mapOf(
        "android.bluetooth.a2dp-sink.profile.action.CONNECTION_STATE_CHANGED" to PROFILE_A2DP_SINK,
        "android.bluetooth.headsetclient.profile.action.CONNECTION_STATE_CHANGED" to PROFILE_HEADSET_CLIENT
    )
    private val registry = ClassicProfileSeedRegistry<BluetoothDevice>()

    fun onAdapterStateChanged(state: Int) {
        if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) registry.clearForAdapterLoss()
    }

    /** Records a profile's connection change; true when a bonded phone has just connected. */
    fun isConnectedPhoneEvent(intent: Intent): Boolean {
        val profile = profiles[intent.action] ?: return false
        val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        } ?: return false
        val state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)
        if (state == BluetoothProfile.STATE_CONNECTED || state == BluetoothProfile.STATE_DISCONNECTED) {
            registry.recordProtectedState(profile.toString(), device, state == BluetoothProfile.STATE_CONNECTED)
        }
        return state == BluetoothProfile.STATE_CONNECTED && WirelessCarPlayAutoService.isBondedPhone(device)
    }

    /** Asks both profiles which devices they have connected; a broadcast that comes first wins. */
    fun seedConnectedProfiles(context: Context) {
        val adapter = BluetoothHelper.getBluetoothAdapter(context) ?: return
        profiles.values.forEach { profile ->
            val seed = registry.beginProfileSeed(profile.toString())
            val completion = ClassicProfileSeedCompletion()
            runCatching {
                adapter.getProfileProxy(context.applicationContext, object : BluetoothProfile.ServiceListener {
                    override fun onServiceConnected(requested: Int, proxy: BluetoothProfile) {
                        completion.complete {
                            registry.replaceProfileSnapshot(seed, runCatching { proxy.connectedDevices }.getOrDefault(emptyList()))
                            adapter.closeProfileProxy(requested, proxy)
                        }
                    }

                    override fun onServiceDisconnected(requested: Int) = Unit
                }, profile)
            }
        }
    }

    /** Connected phones: the preferred one first, then by name. */
    @Suppress("UNUSED_PARAMETER")
    fun connectedPhones(context: Context, preferred: String = ""): List<BluetoothDevice> {
        val phones = registry.connectedPeers(WirelessCarPlayAutoService::isBondedPhone)
        val connected = phones.mapTo(LinkedHashSet()) { it.address.uppercase(Locale.US) }
        return phones.sortedWith(DeviceNameComparator(ConnectedAddressComparator(EffectiveAddressFirstComparator(preferred), connected)))
    }

    fun connectedPhone(context: Context, preferred: String): BluetoothDevice? = connectedPhones(context, preferred).firstOrNull()

    fun isConnected(context: Context, preferred: String): Boolean = connectedPhone(context, preferred) != null

    /** The classic profiles (11 media, 16 calls) on which [device] is connected. */
    fun connectedAudioProfileIds(device: BluetoothDevice): Set<Int> = registry.connectedKeys(device).mapTo(LinkedHashSet()) { it.toInt() }
}
