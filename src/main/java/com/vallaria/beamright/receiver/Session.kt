/*
 * Runs one receiver connection. A read thread configures the socket and completes the
 * HELLO/WELCOME handshake, including the version, pairing and codec choice. It then builds the
 * video and audio sinks and loops over incoming frames. A second thread sends PINGs until the
 * session ends. Both threads write through sendFrame, which serialises frames under writeLock, and
 * both stop when the shared alive flag drops. close runs its teardown once, whether called from
 * the read loop's finally or from outside, and closing the socket makes a blocked read fail so the
 * read thread exits.
 */
package com.vallaria.beamright.receiver

import android.content.Context
import android.content.res.Resources
import android.hardware.display.DisplayManager
import android.os.Build
import android.util.Log
import android.view.Display
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * One sender ↔ one Android socket.
 *
 *   • reads framed records (type, length, pts, payload) from the socket
 *   • performs HELLO → WELCOME handshake with the negotiated version
 *     (clamped to the supported range)
 *   • asks the user to approve unknown senders and stores a pairing token
 *   • dispatches VIDEO/AUDIO frames to the platform-specific sink
 *   • sends heartbeats every 2s; closes if no inbound frame in 6s
 *   • replies PONG (33) to PING (32)
 *
 * Threading:
 *   • ONE read thread per connection
 *   • a separate heartbeat thread; all writes go through `writeLock`
 */
class Session(
    private val ctx: Context,
    private val sock: Socket,
    private val onConnected: (sender: String) -> Unit,
    private val onClosed: () -> Unit
) {
    /**
     * Null until runRead opens the socket streams; sendFrame silently drops frames while it is
     * null.
     */
    private var out: DataOutputStream? = null
    private var readThread: Thread? = null
    private var heartbeat: Thread? = null

    private var videoSink: VideoSink? = null
    private var audioSink: AudioSink? = null
    private val writeLock = Any()

    /**
     * Stays "?" until HELLO arrives, then holds the sender's name, or "Mac" if HELLO carries none.
     */
    var peerName: String = "?"
        private set
    /**
     * Guards close so teardown and onClosed happen only once, however many callers reach it.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Stop flag read by both the read loop and the heartbeat thread; volatile so a change made by
     * close is seen by both.
     */
    @Volatile private var alive = true

    /**
     * Returns at once; all socket work, including the handshake, happens on the new read thread.
     */
    fun start() {
        readThread = Thread({ runRead() }, "br-session-read").also { it.start() }
    }

    private fun runRead() {
        try {
            sock.tcpNoDelay = true
            // Any single blocking read that waits longer than this throws SocketTimeoutException,
            // which ends the session.
            sock.soTimeout = 6000  // 6s recv deadline
            out = DataOutputStream(BufferedOutputStream(sock.getOutputStream()))
            val inp = DataInputStream(BufferedInputStream(sock.getInputStream()))

            // ---- HELLO ----
            val first = readFrame(inp) ?: throw IOException("EOF before HELLO")
            // Returning here still runs the finally block, so the socket is closed without any
            // WELCOME being sent.
            if (first.type != Brp1.HELLO) {
                Log.w(TAG, "first frame type=0x%02x is not HELLO — closing".format(first.type))
                return
            }
            val hello = JSONObject(String(first.payload, Charsets.UTF_8))
            peerName = hello.optString("name", "Mac")

            // Version negotiation: agreed = min(theirHello, ours). Reject only
            // if disjoint.
            val theirV = hello.optInt("v", 1)
            val theirMin = hello.optInt("min", 1)
            // Example: a sender with v=5 and min=4 against a local VERSION of 2 gives agreed = 2,
            // which is below the sender's min, so it is rejected. A sender with v=3 and min=1
            // against the same local version is accepted at 2.
            val agreed = minOf(theirV, Brp1.VERSION)
            if (agreed < theirMin || agreed < Brp1.MIN_VERSION) {
                Log.w(TAG, "version mismatch (them v$theirV min$theirMin / us v1) — rejecting")
                sendWelcomeReject("version")
                return
            }

            // ---- PAIRING check (v1 sid+token). Auto-accept on token match. ----
            val theirSid = hello.optString("sid", "")
            val theirToken = hello.optString("token", "")
            val storedToken = if (theirSid.isNotEmpty()) PairingStore.tokenFor(ctx, theirSid) else null
            var token = storedToken ?: ""
            // The user is prompted unless the sender gave a sid whose stored token equals the
            // token it sent. For example, stored "abc" and sent "abc" reuses "abc" with no prompt.
            // A missing sid, no stored entry, or any mismatch asks again.
            val needsConfirm = theirSid.isEmpty() || storedToken == null || storedToken != theirToken
            if (needsConfirm) {
                // Tell the sender (type 20) that approval is pending, then ask
                // the user on the TV.
                val notice = JSONObject().put("name", peerName).toString().toByteArray(Charsets.UTF_8)
                // Sent before PairingGate.request so the sender learns it must wait for the user's
                // decision.
                sendFrame(Brp1.CONFIRM_WAIT, notice, 0L)
                Log.i(TAG, "pairing: asking user to allow '$peerName' (sid=${theirSid.take(8)}…)")
                val approved = PairingGate.request(peerName)
                if (!approved) {
                    Log.i(TAG, "pairing: denied/timeout for '$peerName'")
                    ReceiverState.set(ReceiverState.Status.IDLE)
                    sendWelcomeReject("denied")
                    return
                }
                // Mint a fresh token for THIS pairing.
                token = PairingStore.newToken()
                // Without a sid, the fresh token is still echoed in WELCOME but is not saved, so
                // the next connection prompts again.
                if (theirSid.isNotEmpty()) PairingStore.save(ctx, theirSid, token, peerName)
            }

            // HEVC only if the sender offers it and both decoder (Main10) and display (HLG) support it.
            val video = hello.optJSONObject("video")
            val offeredCodec = video?.optString("codec")
            // A missing video object or codec falls to the empty string and therefore to H.264;
            // HEVC also requires both local probes to pass.
            val codec = if ((offeredCodec ?: "").startsWith("hevc") && CapProbe.hevcMain10() && displayHlg(ctx)) {
                "hevc-annexb"
            } else {
                "h264-annexb"
            }
            // The token is echoed in WELCOME's `token` field so the sender stores it too.
            sendWelcome(agreed, token, codec)

            Log.i(TAG, "session up: $peerName (negotiated v$agreed, codec=$codec, sender=${hello.optString("sender")})")
            // onConnected fires only after WELCOME has been sent, and before the sinks exist.
            onConnected(peerName)
            startHeartbeat()

            // Spin up sinks with the negotiated values.
            videoSink = VideoSink(
                initialW = video?.optInt("w") ?: 0,
                initialH = video?.optInt("h") ?: 0,
                requestIdr = { sendFrame(Brp1.KEYFRAME_REQ, ByteArray(0)) },
                onConfigured = { ReceiverState.set(ReceiverState.Status.LIVE, peerName) },
                codec
            ) { diag ->
                ReceiverState.videoDiag = diag
                Log.i(TAG, "videoDiag: $diag")
            }
            // Each latency value reported by the sink is forwarded to the sender as a LAT_UPDATE
            // JSON frame.
            audioSink = AudioSink(ctx) { ms ->
                val j = "{\"audioLatencyMs\":$ms}".toByteArray(Charsets.UTF_8)
                sendFrame(Brp1.LAT_UPDATE, j)
            }
            // Request an IDR on session start.
            sendFrame(Brp1.KEYFRAME_REQ, ByteArray(0))

            // ---- Main read loop ----
            while (alive) {
                // Frame types not listed below are still read in full and then ignored, which
                // keeps the stream aligned.
                val f = readFrame(inp) ?: break  // null = peer closed
                when (f.type) {
                    // Both sinks are assigned above, before the loop starts, so these non-null
                    // assertions hold.
                    Brp1.VIDEO_ANNEXB -> videoSink!!.feed(f.payload, f.pts)
                    Brp1.AUDIO_PCM -> audioSink!!.feed(f.payload)
                    Brp1.PING -> sendFrame(Brp1.PONG, pongPayload(f.payload))
                    // Clearing alive ends the loop after this frame; a malformed BYE body is
                    // logged with reason "?".
                    Brp1.BYE -> {
                        val reason = try {
                            JSONObject(String(f.payload, Charsets.UTF_8)).optString("reason", "?")
                        } catch (_: Throwable) { "?" }
                        Log.i(TAG, "BYE from $peerName (reason=$reason)")
                        alive = false
                    }
                }
            }
        } catch (e: SocketTimeoutException) {
            Log.w(TAG, "link lost (recv deadline 6000ms, no frames) — returning to IDLE")
        } catch (e: EOFException) {
            Log.i(TAG, "peer closed mid-frame")
        } catch (e: Exception) {
            // When close has already cleared alive, the exception is the expected result of
            // closing the socket and is not logged.
            if (alive) Log.w(TAG, "session ended: $e")
        } finally {
            close()
        }
    }

    /** Frame read result. */
    private class Frame(val type: Int, val pts: Long, val payload: ByteArray)

    /**
     * Wire layout, big-endian: 1-byte type, 4-byte signed length, 8-byte pts, then length payload
     * bytes. For example, a 5-byte payload makes an 18-byte record.
     */
    private fun readFrame(inp: DataInputStream): Frame? {
        /**
         * Null means a clean close between frames; EOF after the type byte escapes as EOFException
         * and is reported as a mid-frame close.
         */
        val type = try { inp.readUnsignedByte() } catch (e: EOFException) { return null }
        val len  = inp.readInt()
        if (len < 0 || len > Brp1.MAX_LEN) {
            // Sanity guard — protects against a desynced stream.
            throw IOException("bad frame len=$len — desynced stream")
        }
        val pts  = inp.readLong()
        val payload = ByteArray(len)
        /**
         * readFully blocks until the whole payload arrives, or throws on EOF or timeout.
         */
        inp.readFully(payload)
        return Frame(type, pts, payload)
    }

    /**
     * Writes the same layout that readFrame expects and flushes every frame. The lock keeps PINGs
     * from the heartbeat thread from interleaving with frames written by the read thread.
     */
    private fun sendFrame(type: Int, payload: ByteArray, pts: Long = 0L) {
        val o = out ?: return
        synchronized(writeLock) {
            o.writeByte(type)
            o.writeInt(payload.size)
            o.writeLong(pts)
            o.write(payload)
            o.flush()
        }
    }

    /** PONG: 8-byte echo + 4-byte audio underrun count + 4-byte audio latency ms + 4-byte fps×10. */
    private fun pongPayload(echo: ByteArray): ByteArray {
        // Eight echo bytes plus three ints give a fixed 20-byte payload.
        val buf = ByteBuffer.allocate(8 + 12).order(ByteOrder.BIG_ENDIAN)
        // copyOf pads a shorter echo with zeros and truncates a longer one, so the first field is
        // always 8 bytes.
        buf.put(echo.copyOf(8))
        buf.putInt(audioSink?.underruns ?: 0)
        // Falls back to 180 ms while no audio sink exists, the same default used in WELCOME.
        buf.putInt(audioSink?.currentLatencyMs ?: 180)
        buf.putInt(videoSink?.lastFpsX10 ?: 0)
        return buf.array()
    }

    /** Probe whether the default display advertises HLG capability. */
    private fun displayHlg(ctx: Context): Boolean {
        // Check the display's supportedHdrTypes for HLG.
        return try {
            val dm = ctx.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            // Display ID 0 is the default display; a missing display or missing HDR capabilities
            // counts as no HLG.
            val d = dm.getDisplay(0) ?: return false
            val types = d.hdrCapabilities?.supportedHdrTypes ?: return false
            types.contains(Display.HdrCapabilities.HDR_TYPE_HLG)
        } catch (e: Exception) { Log.w(TAG, "hlg probe failed: $e"); false }
    }

    /**
     * sid and resumeToken are freshly random on every WELCOME, while the version, token and codec
     * come from runRead.
     */
    private fun sendWelcome(v: Int, token: String = "", agreedCodec: String = "h264-annexb") {
        val metrics = Resources.getSystem().displayMetrics
        val welcome = JSONObject()
        welcome.put("v", v)
        welcome.put("accept", true)
        welcome.put("sid", UUID.randomUUID().toString())
        welcome.put("audioLatencyMs", AudioSink.lastMeasuredMs ?: 180)
        welcome.put("audioLatencyConf", "estimate")
        welcome.put("model", Build.MODEL ?: "Google TV")
        welcome.put("decoder", "")
        welcome.put("lowLatency", true)
        welcome.put("display", JSONObject().put("w", metrics.widthPixels).put("h", metrics.heightPixels))
        welcome.put("heartbeatMs", Brp1.HEARTBEAT_MS)
        welcome.put("resumeToken", UUID.randomUUID().toString())
        welcome.put("needsConfirm", false)
        welcome.put("token", token)
        welcome.put("video", JSONObject().put("codec", agreedCodec))
        // Caps negotiation — proactively advertise what we support.
        val caps = CapProbe.probe()
        welcome.put("caps", JSONObject().apply {
            put("fps60", caps.fps60)
            put("maxW", caps.maxW)
            put("maxH", caps.maxH)
            put("lowLatency", caps.lowLatency)
            put("decoder", caps.decoder)
            put("hevcMain10", CapProbe.hevcMain10())
            put("hlg", displayHlg(ctx))
        })
        sendFrame(Brp1.WELCOME, welcome.toString().toByteArray(Charsets.UTF_8))
    }

    private fun sendWelcomeReject(reason: String) {
        val w = "{\"v\":1,\"accept\":false,\"reason\":\"$reason\"}".toByteArray(Charsets.UTF_8)
        sendFrame(Brp1.WELCOME, w)
        // The pause delays the close that follows in runRead's finally, giving the reject frame
        // time to leave before the socket shuts.
        try { Thread.sleep(150) } catch (_: Exception) {}
    }

    private fun startHeartbeat() {
        // Sleeps first, so the first PING goes out one heartbeat interval after the handshake;
        // each payload is an 8-byte nanoTime stamp.
        val t = Thread({
            while (alive) {
                try {
                    Thread.sleep(Brp1.HEARTBEAT_MS.toLong())
                } catch (_: InterruptedException) { break }
                // A failed write ends this thread; the read side detects link loss separately
                // through its receive timeout.
                try {
                    val buf = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putLong(System.nanoTime()).array()
                    sendFrame(Brp1.PING, buf)
                } catch (_: Exception) { break }
            }
        }, "br-heartbeat")
        // As a daemon thread, it does not keep the JVM from exiting.
        t.isDaemon = true
        t.start()
        heartbeat = t
    }

    /**
     * Failures are swallowed, and nothing is sent if the output stream has not been opened yet.
     */
    fun sendBye(reason: String) {
        try {
            val j = "{\"reason\":\"$reason\"}".toByteArray(Charsets.UTF_8)
            sendFrame(Brp1.BYE, j)
        } catch (_: Exception) {}
    }

    /**
     * Interrupting the heartbeat wakes it from its sleep, and closing the socket unblocks any
     * pending read on the read thread.
     */
    fun close() {
        if (!closed.compareAndSet(false, true)) return
        alive = false
        heartbeat?.interrupt()
        videoSink?.close()
        audioSink?.close()
        try { sock.close() } catch (_: Exception) {}
        Log.i(TAG, "session closed ($peerName)")
        // onClosed runs on whichever thread won the compareAndSet.
        onClosed()
    }

    companion object { private const val TAG = "BRReceiver" }
}
