package com.vallaria.beamright.receiver

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.util.Log

object CapProbe {
    private const val TAG = "BRReceiver"

    data class Caps(
        val fps60: Boolean,          // hardware decoder can handle 1080p@60
        val maxW: Int,
        val maxH: Int,
        val lowLatency: Boolean,
        val decoder: String,
        val detail: String,
    )

    @Volatile
    private var cached: Caps? = null

    /** Probes (and caches) the first available hardware H.264 decoder. */
    fun probe(): Caps {
        // Only the first call queries MediaCodecList. Two racing first calls may both probe, but
        // they store equal results.
        cached?.let { return it }
        var found: Caps? = null
        try {
            val list = MediaCodecList(MediaCodecList.REGULAR_CODECS)
            for (info in list.codecInfos) {
                if (info.isEncoder) continue
                // getCapabilitiesForType throws for codecs that don't list AVC, so any exception
                // just skips that codec.
                val caps = try { info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC) } catch (e: Exception) { continue }
                val v = caps.videoCapabilities ?: continue
                // Require a real hardware decoder
                val nm = info.name
                // Name prefixes are the only hardware test here; decoders outside these two
                // prefixes count as hardware.
                if (nm.startsWith("OMX.google") || nm.startsWith("c2.android")) continue // software
                val fps60 = try { v.areSizeAndRateSupported(1920, 1080, 60.0) } catch (e: Exception) { false }
                // FEATURE_LowLatency is only queried on API 30+; older devices always report
                // false.
                val lowLat = Build.VERSION.SDK_INT >= 30 &&
                    (try { caps.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency) } catch (e: Exception) { false })
                // Diagnostics: the advertised performance points (API29+) and the supported
                // frame rates at 1080p.
                val ppStr = if (Build.VERSION.SDK_INT >= 29) {
                    try { v.supportedPerformancePoints?.joinToString(";") ?: "null" } catch (_: Exception) { "err" }
                } else "n/a"
                val r1080 = try { v.getSupportedFrameRatesFor(1920, 1080).toString() } catch (_: Exception) { "?" }
                found = Caps(fps60, v.supportedWidths.upper, v.supportedHeights.upper, lowLat, nm,
                    "pp=$ppStr r1080=$r1080")
                // The first hardware AVC decoder found wins; later ones are never compared.
                break
            }
        } catch (e: Exception) {
            Log.w(TAG, "cap probe failed: $e")
        }
        // With no hardware AVC decoder, or if the listing throws, this falls back to 1920x1080
        // with 60fps and low latency both off.
        val result = found ?: Caps(false, 1920, 1080, false, "none", "no-hw-avc")
        Log.i(TAG, "caps: 1080p60=${result.fps60} max=${result.maxW}x${result.maxH} lowLat=${result.lowLatency} dec=${result.decoder} ${result.detail}")
        // The fallback is cached too, so a failed probe isn't retried for the life of the process.
        cached = result
        return result
    }

    /**
     * True if this device has a hardware HEVC decoder supporting Main10.
     */
    fun hevcMain10(): Boolean {
        try {
            val list = MediaCodecList(MediaCodecList.REGULAR_CODECS)
            for (info in list.codecInfos) {
                if (info.isEncoder) continue
                val nm = info.name
                if (nm.startsWith("OMX.google") || nm.startsWith("c2.android")) continue // skip software
                val caps = try { info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_HEVC) } catch (e: Exception) { continue }
                val profiles = caps.profileLevels ?: continue
                if (profiles.any { it.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10 }) return true
            }
        } catch (e: Exception) {
            Log.w(TAG, "hevc probe failed: $e")
        }
        return false
    }
}
