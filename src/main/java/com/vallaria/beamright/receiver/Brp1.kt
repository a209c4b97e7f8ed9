package com.vallaria.beamright.receiver

/**
 * BRP1 — BeamRight protocol v1: message types and limits.
 */
object Brp1 {
    const val VERSION = 1
    /**
     * Lowest protocol version still accepted.
     */
    const val MIN_VERSION = 1

    // Media
    const val VIDEO_ANNEXB = 0  // Annex B video
    const val AUDIO_PCM = 1     // float32 interleaved LE

    // Control
    const val PING = 32
    const val PONG = 33
    const val LAT_UPDATE = 34
    const val HELLO = 16
    const val WELCOME = 17
    const val RECONFIG = 18
    const val BYE = 19
    const val CONFIRM_WAIT = 20
    const val KEYFRAME_REQ = 48

    /**
     * Largest allowed message length, 4 MiB = 4,194,304 bytes.
     */
    const val MAX_LEN = 4 * 1024 * 1024
    /**
     * Heartbeat interval, 2 seconds.
     */
    const val HEARTBEAT_MS = 2000
}
