package com.evtavan.headunitrevived.aap

import android.app.NotificationManager
import android.content.Intent
import com.evtavan.headunitrevived.App
import com.evtavan.headunitrevived.aap.protocol.proto.MediaPlayback
import com.evtavan.headunitrevived.byd.BydVehicleDataSource
import com.evtavan.headunitrevived.byd.BydVehicleSnapshot
import com.evtavan.headunitrevived.connection.AndroidAutoWirelessSafetyPolicy
import com.evtavan.headunitrevived.connection.ProjectionRadioCoordinator
import com.evtavan.headunitrevived.security.ActivationManager
import com.evtavan.headunitrevived.testing.Host
import com.evtavan.headunitrevived.utils.Settings
import java.util.concurrent.TimeUnit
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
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

    /** The service behind the licence gate, in helper mode with the given strategy; destroyed after [check]. */
    private fun behindTheGate(strategy: Int, check: (AapService) -> Unit) {
        App.provide(Host.app).settings.apply { wifiConnectionMode = 2; helperConnectionStrategy = strategy }
        val service = service(AapService.ACTION_RECONCILE)
        try {
            check(service)
        } finally {
            service.onDestroy()
        }
    }

    @Test
    @Config(shadows = [ShadowActivatedLicence::class])
    fun wirelessComesBackOnceCarPlayReleasedTheRadiosAndItsWindowPassed() = behindTheGate(0) { service ->
        assertNotNull(service.wirelessServer)
        ProjectionRadioCoordinator.acquire("wired-carplay", "test")
        ShadowLooper.idleMainLooper()
        assertNull(service.wirelessServer)
        ProjectionRadioCoordinator.release("wired-carplay", "test")
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        assertNull(service.wirelessServer)
        Thread.sleep(ProjectionRadioCoordinator.ANDROID_AUTO_RELEASE_SETTLE_MS)
        ShadowLooper.idleMainLooper(ProjectionRadioCoordinator.ANDROID_AUTO_RELEASE_SETTLE_MS, TimeUnit.MILLISECONDS)
        assertNotNull(service.wirelessServer)
        assertTrue(service.nativeAaHandshakeManager!!.isRunning)
    }

    @Test
    @Config(shadows = [ShadowActivatedLicence::class])
    fun helperModeMakesAWifiDirectGroupOnlyForThatStrategyAndAChangeTakesEffectAtOnce() = behindTheGate(0) { service ->
        val settings = App.provide(Host.app).settings
        ShadowLooper.idleMainLooper()
        // Common Wi-Fi: the phone comes to the wireless port, and no group is made.
        assertNotNull(service.wirelessServer)
        assertNull(service.wifiDirectManager)
        val generation = service.nativeAaHandshakeManager!!.listenerGeneration.get()
        settings.helperConnectionStrategy = 1
        ShadowLooper.idleMainLooper()
        assertNotNull(service.wifiDirectManager)
        // The old mode's listeners were stopped and the new mode's started.
        assertEquals(generation + 2, service.nativeAaHandshakeManager!!.listenerGeneration.get())
        settings.wifiConnectionMode = 0
        assertEquals(generation + 4, service.nativeAaHandshakeManager!!.listenerGeneration.get())
        assertNotNull(service.wirelessServer)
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

/** The licence as a successful sync leaves it, for the tests of what lies behind the gate. */
@Implements(ActivationManager::class)
class ShadowActivatedLicence {
    @Implementation
    fun isProjectionAllowed(): Boolean = true
}
