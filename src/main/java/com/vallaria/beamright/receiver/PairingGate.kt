package com.vallaria.beamright.receiver

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Blocks the caller until a pairing confirmation is resolved via [resolve]
 * or the timeout runs out; shows the CONFIRM state while waiting.
 */
object PairingGate {
    @Volatile private var latch: CountDownLatch? = null
    @Volatile private var allowed = false

    fun request(macName: String, timeoutSec: Long = 30): Boolean {
        val l = CountDownLatch(1)
        // A new request replaces any earlier latch and resets allowed, so a resolve for an older
        // prompt reaches only the latest one.
        latch = l; allowed = false
        ReceiverState.set(ReceiverState.Status.CONFIRM, macName)
        // A timeout or interrupt counts as denial; allowed is read only after the latch opens.
        val ok = try { l.await(timeoutSec, TimeUnit.SECONDS) } catch (_: InterruptedException) { false }
        latch = null
        return ok && allowed
    }

    /**
     * With no pending request only allowed is set, and the next request() resets it.
     */
    fun resolve(allow: Boolean) { allowed = allow; latch?.countDown() }
}
