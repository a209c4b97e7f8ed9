package com.vallaria.beamright.receiver

import android.util.Log

/** Loads the native lib on a background thread and stores the AAudio probe string in [result]. */
object AAudioProbe {
    private const val TAG = "BRReceiver"

    @Volatile
    var result: String = "(not run)"
        private set

    fun runOnce() {
        // Loading and probing run off the caller's thread. Daemon, so the probe never keeps the
        // process alive.
        Thread {
            try {
                System.loadLibrary("braaudio")
                // Written from the probe thread. The volatile field makes the string visible to
                // readers.
                result = nativeProbe()
            } catch (e: Throwable) {
                result = "probe unavailable: $e"
                Log.w(TAG, "aaudio probe failed: $e")
            }
        }.apply { name = "br-aaudio-probe"; isDaemon = true }.start()
    }

    private external fun nativeProbe(): String
}
