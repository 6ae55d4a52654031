/*
 * Drives AndroidAckPacer with hand-picked send and ack times in milliseconds and checks its
 * in-flight count, RTT estimate and canSend answers per route name. JUnit builds a fresh test
 * instance per test, so each test starts from a new pacer reset at time 0. The expected estimates
 * fit a 40 ms starting value moved a quarter of the way toward each matched sample.
 */
package dev.alvaza.vela

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AndroidAckPacerTest {
    private val pacer = AndroidAckPacer().apply { reset(0) }

    private fun sendTwo(at: Long) {
        pacer.onSent(1, at)
        pacer.onSent(2, at)
    }

    @Test
    fun pacesSendsByAcks() {
        pacer.onSent(1, 1000)
        pacer.onSent(2, 1010)
        assertEquals(2, pacer.inFlight())
        assertFalse(pacer.canSend(1015, "P2P-LAN"))
        pacer.onAck(2, 1070)
        assertEquals(0, pacer.inFlight())
        // The sample is 1070 − 1010 = 60 ms, and 40 + (60 − 40) / 4 = 45. Acking seq 2 also
        // cleared seq 1.
        assertEquals(45, pacer.rttMs())
        assertTrue(pacer.canSend(1075, "P2P-LAN"))
    }

    @Test
    fun depthFollowsRouteAndRtt() {
        sendTwo(1000)
        for (route in listOf("LAN", "P2P-LAN", "P2P-UDP", "AFR-RELAY")) assertFalse(route, pacer.canSend(1001, route))
        // A 2000 ms sample lifts the estimate to 530 ms: depth 3 except on LAN.
        pacer.onSent(3, 1000)
        pacer.onAck(3, 3000)
        // Same rule as above: 40 + (2000 − 40) / 4 = 530.
        assertEquals(530, pacer.rttMs())
        pacer.onSent(5, 3000)
        assertFalse(pacer.canSend(3001, "P2P-LAN"))
        assertTrue(pacer.canSend(3001, "P2P-UDP"))
        assertTrue(pacer.canSend(3001, "AFR-RELAY"))
    }

    @Test
    fun stallReleasesAfterRouteWindow() {
        for ((route, window) in listOf("LAN" to 120L, "P2P-UDP" to 160L, "AFR-RELAY" to 220L)) {
            pacer.reset(0)
            sendTwo(1000)
            assertFalse(route, pacer.canSend(1000 + window - 1, route))
            assertTrue(route, pacer.canSend(1000 + window, route))
            // Passing the window frees just one of the two sends in flight.
            assertEquals(1, pacer.inFlight())
        }
    }

    @Test
    fun acksMatchTheirOwnSendsOnly() {
        pacer.onSent(70, 1000)
        pacer.onSent(134, 1100) // same ring slot as 70
        // 134 − 70 = 64, and seq 134 now holds the slot, so this ack finds no send of its own and
        // the estimate stays at 40.
        pacer.onAck(70, 1200)
        assertEquals(40, pacer.rttMs())
        pacer.onAck(134, 1160)
        assertEquals(45, pacer.rttMs())
        pacer.onAck(134, 1900) // duplicate
        pacer.onAck(100, 1900) // older
        assertEquals(45, pacer.rttMs())
        assertEquals(0, pacer.inFlight())
    }

    @Test
    fun resetAndUpgradeClearInFlight() {
        sendTwo(1000)
        pacer.reset(2)
        assertEquals(0, pacer.inFlight())
        pacer.onSent(3, 1010)
        pacer.onDirectUpgrade(3, isLan = true)
        assertEquals(0, pacer.inFlight())
        assertEquals(6, pacer.rttMs())
        pacer.onDirectUpgrade(3, isLan = false)
        assertEquals(35, pacer.rttMs())
    }
}
