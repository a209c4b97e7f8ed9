/*
 * Wraps a native AAudio output stream, addressed by an opaque handle, behind the AudioOut
 * interface. tryOpen loads the library, opens the stream with a prefill size and seeds both frame
 * counters from it. The other methods then pass the handle to native calls. setBursts records the
 * nominal buffer size that resumePad later measures against, and close releases the handle.
 */
package com.vallaria.beamright.receiver

import android.util.Log

/**
 * AAudio output driven by a native callback ("AAudio-cb"). The engine plays
 * silence by itself when nothing is queued, so the writer never has to feed
 * zeros to it.
 */
class AAudioOut private constructor(
    private val handle: Long,
    override val burstFrames: Int,
) : AudioOut {

    override val name = "AAudio-cb"
    override val selfFillsSilence = true

    private var nominalFrames = 0
    private var startFrames = 0

    /**
     * Frames become whole bursts, rounded down but never below 1: a prefill of 100 frames with a
     * 192-frame burst gives 0, which is raised to 1.
     */
    override val startBursts get() = (startFrames / burstFrames).coerceAtLeast(1)
    override val minBursts get() = startBursts
    override val maxBursts = 48

    override fun write(arr: FloatArray, offFloats: Int, lenFloats: Int): Int =
        nativeWrite(handle, arr, offFloats, lenFloats)

    override fun pendingMs(): Int = nativePendingMs(handle)

    override fun latencyMs(): Int = nativeLatencyMs(handle)
    override fun underruns(): Int = nativeUnderruns(handle)
    override fun disconnected(): Boolean = nativeDisconnected(handle)

    override fun setBursts(n: Int) {
        // Kept so resumePad can size the buffer against the last requested depth.
        nominalFrames = burstFrames * n
        nativeSetBufferFrames(handle, nominalFrames)
    }

    override fun resumePad() {
        // Pending ms → frames at 48 kHz.
        val residual = nativePendingMs(handle) * 48
        // With 6 bursts of 192 frames (1152) and 10 ms pending, residual is 480 and the buffer is
        // set to 672 frames; a pad of one burst or less is skipped.
        val pad = nominalFrames - residual
        if (pad > burstFrames) nativeSetBufferFrames(handle, pad)
    }

    override fun close() = nativeClose(handle)

    companion object {
        private const val TAG = "BRReceiver"
        @Volatile private var libLoaded = false

        /** null if the native library or AAudio device is unavailable. */
        fun tryOpen(prefillFrames: Int): AAudioOut? {
            try {
                // The flag is set only after a successful load, so a failed load is retried on the
                // next call.
                if (!libLoaded) {
                    System.loadLibrary("braaudio")
                    libLoaded = true
                }
            } catch (e: Throwable) {
                Log.w(TAG, "aaudio lib unavailable: $e")
                return null
            }
            return try {
                val h = nativeOpen(prefillFrames)
                // A zero handle means the open failed; the burst is raised to at least 64 so
                // startBursts never divides by zero.
                if (h == 0L) null else AAudioOut(h, nativeBurst(h).coerceAtLeast(64))
                    .apply { nominalFrames = prefillFrames; startFrames = prefillFrames }
            } catch (e: Throwable) {
                Log.w(TAG, "aaudio open failed: $e")
                null
            }
        }

        @JvmStatic private external fun nativeOpen(prefillFrames: Int): Long
        @JvmStatic private external fun nativeWrite(h: Long, arr: FloatArray, offFloats: Int, lenFloats: Int): Int
        @JvmStatic private external fun nativePendingMs(h: Long): Int
        @JvmStatic private external fun nativeCapacity(h: Long): Int
        @JvmStatic private external fun nativeLatencyMs(h: Long): Int
        @JvmStatic private external fun nativeUnderruns(h: Long): Int
        @JvmStatic private external fun nativeDisconnected(h: Long): Boolean
        @JvmStatic private external fun nativeBurst(h: Long): Int
        @JvmStatic private external fun nativeSetBufferFrames(h: Long, padFrames: Int)
        @JvmStatic private external fun nativeClose(h: Long)
    }
}
