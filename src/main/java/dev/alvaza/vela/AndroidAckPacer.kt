/*
 * Gates frame sending by comparing the newest sent seq with the newest acknowledged one. onSent
 * records seqs and their send times, onAck advances the acknowledged seq and folds the matched
 * round trip into the RTT estimate, and canSend picks a depth from the route and that estimate.
 * Call reset or onDirectUpgrade with the current seq before a run so that in-flight starts at
 * zero.
 */
package dev.alvaza.vela

import kotlin.math.roundToInt

/**
 * Follow-lite ACK pacing for control-mode Android streaming.
 *
 * Tracks `sentSeq` (latest frame seq reported through [onSent]) and
 * `ackSeq` (latest seq acknowledged by the viewer through [onAck]).
 * `canSend()` gates the encode/send path on:
 *   1. backlog window (inFlight < maxDepth)
 *   2. stall deadline — if the backlog is full and nothing's been sent
 *      for a window (120 ms LAN / 160 ms P2P-UDP / 220 ms other routes),
 *      advance ackSeq to sentSeq-1 so a lost ACK packet can never
 *      freeze the pacer.
 *
 * Independently keeps an EWMA RTT estimate (alpha 0.25) seeded at
 * 40 ms, and a 64-entry ring buffer of (seq, sendTimeMs) for matching
 * ACKs back to their send time.
 *
 * Thread-safe — all public entry points synchronise on the instance.
 */
internal class AndroidAckPacer {
    private var sentSeq: Int = 0
    private var ackSeq: Int = 0
    private var lastSendMs: Long = 0L
    private var rttEwmaMs: Double = 40.0

    /** seq ↔ sendTimeMs ring of the last 64 sends for ACK→RTT pairing. */
    private val sendTimes = LongArray(64)
    private val sendSeqs = IntArray(64)

    @Synchronized
    fun reset(currentSeq: Int) {
        sentSeq = currentSeq
        ackSeq = currentSeq
        // A zero lastSendMs turns off the stall release in canSend until the next onSent.
        lastSendMs = 0L
    }

    /**
     * Resets the pacer on a direct-route upgrade so the first
     * post-upgrade ACK can't see stale in-flight state, and seeds the
     * RTT EWMA with a tighter prior than the 40 ms default.
     */
    @Synchronized
    fun onDirectUpgrade(currentSeq: Int, isLan: Boolean) {
        sentSeq = currentSeq
        ackSeq = currentSeq
        lastSendMs = 0L
        rttEwmaMs = if (isLan) 6.0 else 35.0
    }

    @Synchronized
    fun onAck(seq: Int, nowMs: Long) {
        // Duplicate or older ACKs are dropped, so ackSeq never moves backward here.
        if (seq <= ackSeq) return
        ackSeq = seq
        // The seq picks its ring slot: seq 70 maps to slot 6, and once seq 134 overwrites that
        // slot, an ACK for 70 yields no RTT sample.
        val idx = seq and 63
        if (sendSeqs[idx] == seq && sendTimes[idx] > 0L) {
            // The sample is clamped to 1..2000 ms; an old estimate of 40 and a sample of 60 give
            // 45.
            val rtt = (nowMs - sendTimes[idx]).coerceIn(1L, 2000L).toDouble()
            rttEwmaMs = rttEwmaMs * 0.75 + rtt * 0.25
        }
    }

    @Synchronized
    fun onSent(seq: Int, nowMs: Long) {
        // sentSeq only grows, but lastSendMs and the ring slot update even for an older seq.
        if (seq > sentSeq) sentSeq = seq
        lastSendMs = nowMs
        val idx = seq and 63
        sendSeqs[idx] = seq
        sendTimes[idx] = nowMs
    }

    @Synchronized
    fun inFlight(): Int = (sentSeq - ackSeq).coerceAtLeast(0)

    @Synchronized
    fun rttMs(): Int = rttEwmaMs.roundToInt()

    @Synchronized
    fun canSend(nowMs: Long, route: String): Boolean {
        val isLan = route == "P2P-LAN" || route == "LAN"
        val isP2pUdp = isLan || route == "P2P-UDP"
        // LAN routes always use depth 2; P2P-UDP with an estimate of 80 ms gets 3.
        val maxDepth = if (isLan) 2 else when {
            isP2pUdp -> if (rttEwmaMs > 70.0) 3 else 2
            else -> if (rttEwmaMs > 120.0) 3 else 2
        }
        if (sentSeq - ackSeq < maxDepth) return true
        val stallMs = if (isLan) 120L else if (isP2pUdp) 160L else 220L
        // On LAN, a last send at 1000 and a check at 1120 trigger the release.
        if (lastSendMs > 0L && nowMs - lastSendMs >= stallMs) {
            // One frame stays in flight, so the next depth check passes; the floor keeps ackSeq
            // from dropping.
            ackSeq = (sentSeq - 1).coerceAtLeast(ackSeq)
            return true
        }
        return false
    }
}
