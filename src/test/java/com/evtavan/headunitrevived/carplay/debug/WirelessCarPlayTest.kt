package com.evtavan.headunitrevived.carplay.debug

import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import com.evtavan.headunitrevived.carplay.WirelessCarPlaySession
import com.evtavan.headunitrevived.carplay.adapter.CarlinkitMediaBus
import com.evtavan.headunitrevived.testing.Host
import com.evtavan.headunitrevived.testing.containsText
import com.evtavan.headunitrevived.utils.ServiceNotification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.MfiSignerStandIn

@RunWith(RobolectricTestRunner::class)
class WirelessCarPlayTest {
    private lateinit var iphone: BluetoothDevice

    @Before
    fun pairedIPhone() {
        Host.install()
        val adapter = Host.app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        shadowOf(adapter).setEnabled(true)
        iphone = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")
        shadowOf(iphone).setName("Sam's iPhone")
        shadowOf(iphone).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices(setOf(iphone))
        shadowOf(Host.app).grantPermissions(*WirelessCarPlayAutoService.requiredPermissions().toTypedArray())
        WirelessCarPlayClassicPhone.onAdapterStateChanged(BluetoothAdapter.STATE_OFF)
    }

    private fun profileChange(state: Int) =
        Intent("android.bluetooth.a2dp-sink.profile.action.CONNECTION_STATE_CHANGED")
            .putExtra(BluetoothDevice.EXTRA_DEVICE, iphone).putExtra(BluetoothProfile.EXTRA_STATE, state)

    @Test
    fun classicPhoneTrackingFollowsProfileBroadcasts() {
        assertTrue(WirelessCarPlayClassicPhone.isConnectedPhoneEvent(profileChange(BluetoothProfile.STATE_CONNECTED)))
        assertEquals(listOf(iphone), WirelessCarPlayClassicPhone.connectedPhones(Host.app))
        assertEquals(setOf(11), WirelessCarPlayClassicPhone.connectedAudioProfileIds(iphone))
        assertFalse(WirelessCarPlayClassicPhone.isConnectedPhoneEvent(profileChange(BluetoothProfile.STATE_DISCONNECTED)))
        assertFalse(WirelessCarPlayClassicPhone.isConnected(Host.app, ""))
        WirelessCarPlayClassicPhone.isConnectedPhoneEvent(profileChange(BluetoothProfile.STATE_CONNECTED))
        WirelessCarPlayClassicPhone.onAdapterStateChanged(BluetoothAdapter.STATE_OFF)
        assertEquals(emptyList<BluetoothDevice>(), WirelessCarPlayClassicPhone.connectedPhones(Host.app))
    }

    @Test
    fun automaticStandbyWithoutALicenceWaitsAndStartsNoSession() {
        WirelessCarPlayAutoSettings(Host.app).enabled = true
        generateSequence { shadowOf(Host.app).nextStartedService }.count()
        // The phone connecting over Bluetooth wakes the stopped standby through the manifest's receiver.
        Host.app.sendBroadcast(profileChange(BluetoothProfile.STATE_CONNECTED))
        ShadowLooper.idleMainLooper()
        val wake = generateSequence { shadowOf(Host.app).nextStartedService }
            .first { it.component?.className == WirelessCarPlayAutoService::class.java.name }
        assertTrue(WirelessCarPlayClassicPhone.isConnected(Host.app, ""))
        // Its foreground notification goes on the channel the app made at its start.
        assertNotNull(Host.app.getSystemService(NotificationManager::class.java).getNotificationChannel(ServiceNotification.CHANNEL_ID))
        Robolectric.buildService(WirelessCarPlayAutoService::class.java, wake).create().startCommand(0, 1)
        ShadowLooper.idleMainLooper()
        assertEquals("LICENSE_REQUIRED", WirelessCarPlayAutoService.lastStatus)
        assertFalse(generateSequence { shadowOf(Host.app).nextStartedService }
            .any { it.component?.className == WirelessCarPlayLabService::class.java.name })
        assertFalse(WirelessCarPlayLabService.isAttemptActive())
    }

    @Test
    fun theLabServiceBroadcastsItsPreflightDenials() {
        fun statusAfterStart(): String? {
            Robolectric.buildService(
                WirelessCarPlayLabService::class.java,
                Intent(WirelessCarPlayLabService.ACTION_START_AUTOMATIC).putExtra(WirelessCarPlayLabService.EXTRA_REQUEST_ID, "r1")
            ).create().startCommand(0, 1)
            return shadowOf(Host.app).broadcastIntents.last { it.action == WirelessCarPlayLabService.ACTION_STATUS }
                .also { assertEquals("r1", it.getStringExtra(WirelessCarPlayLabService.EXTRA_REQUEST_ID)) }
                .getStringExtra(WirelessCarPlayLabService.EXTRA_STATUS)
        }
        CarlinkitMediaBus.adapterSessionStarted()
        try {
            assertEquals("DENIED", statusAfterStart())
        } finally {
            CarlinkitMediaBus.adapterSessionEnded()
        }
        // The preflight passes, but the licence server refused this unit, and there is no internet.
        assertEquals("WAITING_FOR_INTERNET", statusAfterStart())
        Host.validatedWifi()
        assertEquals("DENIED", statusAfterStart())
        assertFalse(WirelessCarPlayLabService.isAttemptActive())

        // Started from the lab screen, the service's answer shows on its result line.
        val lab = Robolectric.buildActivity(WirelessCarPlayLabActivity::class.java).setup().get()
        lab.findViewById<View>(com.evtavan.headunitrevived.R.id.tm_wireless_lab_start).performClick()
        val start = generateSequence { shadowOf(Host.app).nextStartedService }
            .last { it.component?.className == WirelessCarPlayLabService::class.java.name }
        Robolectric.buildService(WirelessCarPlayLabService::class.java, start).create().startCommand(0, 1)
        ShadowLooper.idleMainLooper()
        assertEquals(lab.getString(com.evtavan.headunitrevived.R.string.tm_wireless_lab_activation_blocked), lab.resultStatus.text.toString())
    }

    @Test
    fun thePickerStoresTheChosenPhoneAndWakesTheStandby() {
        WirelessCarPlayAutoSettings(Host.app).enabled = true
        WirelessCarPlayClassicPhone.isConnectedPhoneEvent(profileChange(BluetoothProfile.STATE_CONNECTED))
        val lab = Robolectric.buildActivity(
            WirelessCarPlayLabActivity::class.java, Intent().putExtra("tm_wireless_carplay_simple_mode", true)
        ).setup().get()
        lab.findViewById<View>(com.evtavan.headunitrevived.R.id.tm_wireless_simple_switch_phone).performClick()
        val picker = Robolectric.buildActivity(WirelessPhonePickerActivity::class.java, shadowOf(lab).nextStartedActivity).setup().get()
        generateSequence { shadowOf(Host.app).nextStartedService }.count()
        val list = picker.findViewById<ViewGroup>(com.evtavan.headunitrevived.R.id.tm_phone_picker_list)
        val card = (0 until list.childCount).map { list.getChildAt(it) }.first { it.containsText("Sam's iPhone") }
        card.performClick()
        assertEquals("AA:BB:CC:DD:EE:01", WirelessCarPlayAutoSettings(Host.app).preferredPhoneAddress)
        assertTrue(generateSequence { shadowOf(Host.app).nextStartedService }
            .any { it.component?.className == WirelessCarPlayAutoService::class.java.name })
    }

    @Test
    fun aSessionBehindTheGateReachesTheIPhoneAndWaitsForTheHotspot() {
        // The Robolectric host has Bluetooth but no local-only hotspot, so the session gets as far as
        // its Bluetooth services and the iPhone, then waits for the hotspot until it is closed.
        val adapter = Host.app.getSystemService(BluetoothManager::class.java).adapter
        val session = WirelessCarPlaySession(Host.app, MfiSignerStandIn(), "02:11:22:33:44:55") {}
        val outcome = java.util.concurrent.LinkedBlockingQueue<Result<Unit>>()
        val worker = Thread { outcome += runCatching { session.run() } }.apply { start() }
        repeat(100) { if (adapter.name != "Traffic Auto") Thread.sleep(50) }
        assertEquals("Traffic Auto", adapter.name)
        assertTrue(worker.isAlive)
        session.close()
        assertTrue(outcome.poll(5, java.util.concurrent.TimeUnit.SECONDS)!!.isFailure)
    }
}
