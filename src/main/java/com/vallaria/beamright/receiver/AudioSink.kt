package com.vallaria.beamright.receiver

import android.content.Context
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Plays interleaved float32 LE PCM arriving in AUDIO_PCM payloads.
 *
 *  - [feed] only enqueues into a bounded queue; on overflow the oldest buffer is dropped.
 *  - A dedicated writer thread owns the output engine and feeds it.
 *  - The measured output latency is reported through [onLatencyMeasured].
 */
class AudioSink(
    private val ctx: Context,
    private val onLatencyMeasured: (Int) -> Unit,
) {
    private val sampleRate = 48000
    private val channels = 2

    // Each entry: (samples, enqueue nanotime). The queue dwell time is added
    // to the measured latency.
    private val queue = ArrayBlockingQueue<Pair<FloatArray, Long>>(6) // BOUNDED
    @Volatile private var running = true
    private var writer: Thread? = null
    @Volatile private var supplyStarved = false
    @Volatile private var lastRealAudioNs = 0L

    private var dwellSumNs = 0L
    private var dwellCount = 0L
    @Volatile private var avgDwellMs = 0

    // Auto-tuner: buffer depth in bursts. Grows on underrun (up to maxBursts),
    // shrinks after 120 quiet seconds (down to minBursts).
    private var bursts = 6
    // Time of the last depth change.
    private var lastEscalation = System.nanoTime()
    // Most recently measured latency (ms), seeded from the last measurement
    // of any previous sink, or 180 ms.
    @Volatile var currentLatencyMs: Int = lastMeasuredMs ?: 180
        private set
    private var lastReportedMs = -1
    private val probeWindow = ArrayDeque<Int>()

    /** Underrun count reported by the output engine. */
    @Volatile var underruns = 0
        private set

    private var droppedBuffers = 0L

    fun feed(pcmFloat32LE: ByteArray) {
        if (!running) return
        val fb = ByteBuffer.wrap(pcmFloat32LE).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
        val arr = FloatArray(fb.remaining())
        fb.get(arr)
        // Timestamped at enqueue so the writer can measure queue dwell.
        val item = arr to System.nanoTime()
        if (!queue.offer(item)) {
            // Dropping the head keeps the newest audio. The warning fires on the 1st, 101st, 201st
            // drop, and so on.
            queue.poll() // overflow: drop the oldest, fresh audio wins
            queue.offer(item)
            droppedBuffers++
            if (droppedBuffers % 100 == 1L) Log.w(TAG, "audio queue overflow (dropped=$droppedBuffers)")
        }
        // The writer starts lazily on the first buffer. startWriter rechecks under its lock.
        if (writer == null) startWriter()
    }

    @Synchronized
    private fun startWriter() {
        if (writer != null) return
        writer = Thread { runWriter() }.apply {
            name = "br-audio-writer"
            start()
        }
    }

    private fun openOut(): AudioOut? {
        val t = TrackOut.create(ctx) ?: return null
        bursts = t.startBursts
        Log.i(TAG, "audio engine: AudioTrack (burst=${t.burstFrames})")
        return t
    }

    private fun runWriter() {
        var out = openOut() ?: run {
            running = false
            return
        }
        // One burst of zero floats, interleaved stereo. For example, 192 frames give 384 floats.
        // It is written as silence.
        var silence = FloatArray(out.burstFrames * channels)
        var idx = 0
        var have: FloatArray? = null // buffer still being written
        var lastProbeNs = 0L
        while (running) {
            if (out.disconnected()) {
                Log.w(TAG, "audio engine disconnected (route change?) — recreating")
                try { out.close() } catch (_: Exception) {}
                out = openOut() ?: break
                silence = FloatArray(out.burstFrames * channels)
                // A new engine has its own latency, so the median window is cleared and the next
                // median is always reported.
                probeWindow.clear(); lastReportedMs = -1
                // Any partly written buffer is discarded with the old engine.
                have = null
            }
            val arr = if (have != null) have else {
                val item = try { queue.poll(15, TimeUnit.MILLISECONDS) }
                    catch (ie: InterruptedException) { break }
                if (item == null) {
                    val nowNs = System.nanoTime()
                    // Short gap right after real audio: wait before treating it as a dry spell.
                    if (lastRealAudioNs != 0L && nowNs - lastRealAudioNs < 80_000_000L) continue
                    supplyStarved = true
                    if (out.selfFillsSilence) continue // engine plays its own silence
                    // Only top up with silence once the engine drains below its floor.
                    val floorMs = out.burstFrames * (out.startBursts - 1) * 1000 / sampleRate
                    if (out.pendingMs() >= floorMs) continue
                    idx = 0; silence
                } else {
                    // Only self-filling engines get resumePad, to restore depth after a gap.
                    if (supplyStarved && out.selfFillsSilence) out.resumePad()
                    supplyStarved = false
                    lastRealAudioNs = System.nanoTime()
                    // Queue dwell is added to the measured latency.
                    dwellSumNs += lastRealAudioNs - item.second
                    dwellCount++
                    idx = 0; item.first
                }
            }
            // Writes can be partial. The remainder stays in have and is retried next loop.
            val wrote = out.write(arr, idx, arr.size - idx)
            if (wrote < 0) {
                Log.w(TAG, "audio write err=$wrote — recreating")
                try { out.close() } catch (_: Exception) {}
                out = openOut() ?: break
                silence = FloatArray(out.burstFrames * channels)
                idx = 0; have = null
                continue
            }
            idx += wrote
            have = if (idx < arr.size) arr else null
            if (idx < arr.size) {
                // The 4 ms pause stops the loop spinning while the engine has no room.
                try { Thread.sleep(4) } catch (ie: InterruptedException) { break }
            }
            val now = System.nanoTime()
            // Probing and tuning run at most once per second.
            if (now - lastProbeNs > 1_000_000_000L) {
                probe(out)
                lastProbeNs = now
            }
        }
        try { out.close() } catch (_: Exception) {}
    }

    private fun probe(out: AudioOut) {
        underruns = out.underruns()
        val now = System.nanoTime()
        // Only a rise in the cumulative count counts as new underruns.
        if (underruns > lastUnderrunCount) {
            val wasStarved = supplyStarved
            lastUnderrunCount = underruns
            // Underruns during a supply gap are not the engine's fault: no escalation.
            if (!wasStarved) {
                if (bursts < out.maxBursts) {
                    out.setBursts(++bursts)
                    Log.w(TAG, "audio underrun → buffer ↑ $bursts bursts")
                }
                lastEscalation = now
            }
        } else if (bursts > out.minBursts && now - lastEscalation > 120_000_000_000L) {
            out.setBursts(--bursts)
            Log.i(TAG, "audio clean 120s → buffer ↓ $bursts bursts")
            lastEscalation = now
        }
        if (dwellCount > 0) {
            // The dwell average covers one probe interval and is then reset.
            val avgDwellNs = dwellSumNs / dwellCount
            avgDwellMs = (avgDwellNs / 1_000_000).toInt()
            if (avgDwellMs > 10) Log.w(TAG, "audio queue dwell avg=${avgDwellMs}ms (n=$dwellCount)")
            dwellSumNs = 0L; dwellCount = 0
        }
        // Latency read during a supply gap is not a real measurement.
        if (supplyStarved) return
        val rawMs = out.latencyMs()
        if (rawMs < 0) return
        // probeMs = raw latency + our queue dwell: the sender sees the whole pipeline.
        val probeMs = rawMs + avgDwellMs
        // Implausible values must not reach the sender.
        if (probeMs > 2000) return
        // Median of the last 5: a single spurious value cannot jerk the sender.
        probeWindow.addLast(probeMs)
        if (probeWindow.size > 5) probeWindow.removeFirst()
        if (probeWindow.size < 3) return
        // With four entries this picks index 2, the upper middle value.
        val med = probeWindow.sorted()[probeWindow.size / 2]
        currentLatencyMs = med
        // Seed for the next sink.
        lastMeasuredMs = med
        // Only changes over 20 ms are reported, which limits LAT_UPDATE traffic.
        if (lastReportedMs < 0 || abs(med - lastReportedMs) > 20) {
            lastReportedMs = med
            val ringMs = out.pendingMs()
            Log.w(TAG, "audio out lat=${med}ms (ring=${ringMs}ms raw=$rawMs) underruns=$underruns (reporting LAT_UPDATE)")
            onLatencyMeasured(med)
        }
    }

    /**
     * Last engine underrun count seen by probe.
     */
    private var lastUnderrunCount = 0

    fun close() {
        // The interrupt wakes the writer from poll or sleep so it leaves the loop and closes the
        // engine.
        running = false
        writer?.interrupt()
        queue.clear()
    }

    companion object {
        const val AAUDIO_ENABLED = false

        private const val TAG = "BRReceiver"

        /** Last measured output latency (ms), shared across sinks. */
        @Volatile var lastMeasuredMs: Int? = null
    }
}
