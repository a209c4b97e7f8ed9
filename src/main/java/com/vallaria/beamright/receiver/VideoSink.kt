package com.vallaria.beamright.receiver

import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import android.view.Surface

/**
 * Decodes the beamed Annex B video onto the surface that [SurfaceBus] hands over.
 *
 *  - [feed] queues one access unit per VIDEO frame and releases each decoded buffer to render.
 *  - The decoder lives only while a surface exists; a new or lost surface releases it, and the
 *    next frame rebuilds it on the current surface with a keyframe request.
 *  - feed runs on the session's read thread, SurfaceBus calls on the main thread: both hold the
 *    sink's lock around the decoder.
 */
class VideoSink(
    private val initialW: Int,
    private val initialH: Int,
    private val requestIdr: () -> Unit,
    private val onConfigured: () -> Unit,
    codec: String,
    private val onDiag: (String) -> Unit,
) {
    private val mime = if (codec.startsWith("hevc")) MediaFormat.MIMETYPE_VIDEO_HEVC else MediaFormat.MIMETYPE_VIDEO_AVC
    private var decoder: MediaCodec? = null
    private val info = MediaCodec.BufferInfo()
    private var size = "${initialW}x$initialH"

    /** Frames rendered in the last second, times ten. */
    @Volatile var lastFpsX10 = 0
        private set
    private var rendered = 0
    private var windowStart = System.nanoTime()

    private val onSurface: (Surface?) -> Unit = { synchronized(this) { release() } }

    init { SurfaceBus.observe(onSurface) }

    @Synchronized
    fun feed(annexB: ByteArray, pts: Long) {
        try {
            val d = decoder ?: build() ?: return  // no surface: the frame is dropped
            val idx = d.dequeueInputBuffer(10_000)
            if (idx >= 0) {
                d.getInputBuffer(idx)!!.put(annexB)
                d.queueInputBuffer(idx, 0, annexB.size, pts, 0)
            }
            while (true) {
                val out = d.dequeueOutputBuffer(info, 0)
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val f = d.outputFormat
                    if (f.containsKey(MediaFormat.KEY_WIDTH)) size = "${f.getInteger(MediaFormat.KEY_WIDTH)}x${f.getInteger(MediaFormat.KEY_HEIGHT)}"
                    continue
                }
                if (out < 0) break
                d.releaseOutputBuffer(out, true)
                rendered++
            }
            val now = System.nanoTime()
            // fps and the diagnostics line are refreshed once a second.
            if (now - windowStart >= 1_000_000_000L) {
                lastFpsX10 = (rendered * 10_000_000_000L / (now - windowStart)).toInt()
                rendered = 0; windowStart = now
                onDiag("${d.name} $size ${lastFpsX10 / 10}.${lastFpsX10 % 10}fps")
            }
        } catch (e: IllegalStateException) {
            // MediaCodec.CodecException is an IllegalStateException too. The rebuild asks for a
            // keyframe.
            Log.w(TAG, "video decoder error: $e — rebuilding on next frame")
            release()
        }
    }

    /** Builds the decoder on the current surface, or returns null when there is none. */
    private fun build(): MediaCodec? {
        val s = SurfaceBus.surface ?: return null
        val w = if (initialW > 0) initialW else 1920
        val h = if (initialH > 0) initialH else 1080
        val d = MediaCodec.createDecoderByType(mime)
        d.configure(MediaFormat.createVideoFormat(mime, w, h), s, null, 0)
        d.start()
        decoder = d
        Log.i(TAG, "video decoder ${d.name} ($mime ${w}x$h) on surface")
        // A fresh decoder can only start from a keyframe.
        requestIdr()
        onConfigured()
        return d
    }

    private fun release() {
        val d = decoder ?: return
        decoder = null
        try { d.stop() } catch (_: Exception) {}
        try { d.release() } catch (_: Exception) {}
    }

    @Synchronized
    fun close() {
        SurfaceBus.unobserve(onSurface)
        release()
    }

    companion object { private const val TAG = "BRReceiver" }
}
