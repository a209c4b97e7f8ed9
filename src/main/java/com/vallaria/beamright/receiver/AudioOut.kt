package com.vallaria.beamright.receiver

/**
 * A playback engine the audio writer can drive without knowing whether it is
 * AudioTrack or AAudio underneath.
 */
interface AudioOut {
    val name: String
    /** Engine burst size in frames. */
    val burstFrames: Int
    /** True if the engine plays silence by itself when the queue runs dry. */
    val selfFillsSilence: Boolean get() = false

    /** Buffer depth in bursts to start with. */
    val startBursts: Int
    /**
     * Bounds, in bursts, within which the sink's auto-tuner moves the depth.
     */
    val minBursts: Int
    val maxBursts: Int

    /** Output latency in ms, negative if not measurable yet. */
    fun latencyMs(): Int

    /** Writes samples; returns the number of floats written, negative on error. */
    fun write(arr: FloatArray, offFloats: Int, lenFloats: Int): Int

    /** Audio queued in the engine, in ms. */
    fun pendingMs(): Int

    /**
     * Cumulative count. The sink detects new underruns by comparing against the previous reading.
     */
    fun underruns(): Int

    /** Route teardown (e.g. headset plug): caller recreates the engine. */
    fun disconnected(): Boolean

    /** Resize the buffer to [n] bursts (live tuning). */
    fun setBursts(n: Int)

    /** Called when real audio returns after a supply gap. */
    fun resumePad() {}

    /**
     * Once closed, the sink opens a new engine rather than reusing this one.
     */
    fun close()
}
