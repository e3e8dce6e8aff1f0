package com.evtavan.headunitrevived.security

import com.evtavan.headunitrevived.testing.Host
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.LicenceServerStandIn

@RunWith(RobolectricTestRunner::class)
class LicenceTest {
    @Test
    fun syncAgainstTheRefusingServerEndsNotActivated() {
        Host.install()
        Host.validatedWifi()
        LicenceServerStandIn().use { server ->
            server.trustInThisProcess()
            val manager = ActivationManager(Host.app)
            assertEquals(ActivationApiClient.SyncResult.Failed("device_not_registered"), runBlocking { manager.sync() })
            assertEquals(listOf("/api/v1/challenges"), LicenceServerStandIn.requests)
            assertTrue(manager.isEnforcementEnabled())
            assertFalse(manager.snapshot().isActivated)
            assertFalse(manager.isProjectionAllowed())
        }
    }
}
