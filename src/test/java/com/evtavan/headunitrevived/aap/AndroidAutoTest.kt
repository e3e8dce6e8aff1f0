package com.evtavan.headunitrevived.aap

import android.app.NotificationManager
import android.content.Intent
import com.evtavan.headunitrevived.App
import com.evtavan.headunitrevived.aap.protocol.proto.MediaPlayback
import com.evtavan.headunitrevived.byd.BydVehicleDataSource
import com.evtavan.headunitrevived.byd.BydVehicleSnapshot
import com.evtavan.headunitrevived.connection.AndroidAutoWirelessSafetyPolicy
import com.evtavan.headunitrevived.connection.ProjectionRadioCoordinator
import com.evtavan.headunitrevived.testing.Host
import com.evtavan.headunitrevived.utils.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AndroidAutoTest {
    private fun service(action: String): AapService {
        Host.install()
        App.provide(Host.app).settings.wirelessProjectionMode = Settings.WirelessProjectionMode.ANDROID_AUTO
        return Robolectric.buildService(AapService::class.java, Intent(action)).create().startCommand(0, 1).get()
    }

    @Test
    fun reconcileRunsInTheForegroundAndTheLicenceKeepsWirelessOff() {
        val service = service(AapService.ACTION_RECONCILE)
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertNull(service.wirelessServer)
        assertNull(service.nativeAaHandshakeManager)
    }

    @Test
    fun thePhonesSongReachesTheMediaNotification() {
        val service = service(AapService.ACTION_PREPARE_RADIO)
        service.onAaMediaMetadata(MediaPlayback.MediaMetaData.newBuilder().setSong("Nights").setArtist("Ocean").setAlbum("Blonde").build())
        repeat(50) {
            ShadowLooper.idleMainLooper()
            val posted = shadowOf(Host.app.getSystemService(NotificationManager::class.java)).allNotifications
            if (posted.any { it.extras.getString("android.title") == "Nights" }) return
            Thread.sleep(20)
        }
        throw AssertionError("no media notification")
    }

    @Test
    fun carPlayHoldsTheRadiosAndAndroidAutoWaitsOutTheSettleWindow() {
        val service = service(AapService.ACTION_PREPARE_RADIO)
        ProjectionRadioCoordinator.acquire("wired-carplay", "test")
        assertTrue(service.isAndroidAutoSuspendedForCarPlay("test"))
        assertFalse(ProjectionRadioCoordinator.hasExclusiveCarPlayOwner("wireless-carplay"))
        ProjectionRadioCoordinator.release("wired-carplay", "test")
        assertFalse(ProjectionRadioCoordinator.isCarPlayActive())
        assertTrue(ProjectionRadioCoordinator.isAndroidAutoBlocked())
        Thread.sleep(ProjectionRadioCoordinator.ANDROID_AUTO_RELEASE_SETTLE_MS + 100)
        assertFalse(service.isAndroidAutoSuspendedForCarPlay("test"))
    }

    @Test
    fun selectedPhonesAreCleanAddressesAndBluetoothStaysWithCarPlay() {
        assertEquals(
            listOf("0A:1B:2C:3D:4E:5F", "AA:BB:CC:DD:EE:FF"),
            AndroidAutoWirelessSafetyPolicy.normalizedSelectedAddresses(listOf(" aa:bb:cc:dd:ee:ff", "0a:1b:2c:3d:4e:5f", "AA:BB:CC:DD:EE:FF", "nonsense"))
        )
        assertFalse(AndroidAutoWirelessSafetyPolicy.mayUseBluetooth(androidAutoSelected = true, projectionRadioBlocked = true))
    }

    @Test
    fun vehicleDataOffABydIsTheDemoSnapshot() {
        val snapshot = BydVehicleDataSource(Host.app).readSnapshot()
        assertEquals(BydVehicleSnapshot.Source.DEMO, snapshot.source)
        assertEquals(0, snapshot.openDoors)
    }
}
