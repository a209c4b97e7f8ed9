package com.vallaria.beamright.receiver

import android.graphics.SurfaceTexture
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class MediaTest {
    private val service = Robolectric.buildService(ReceiverService::class.java)

    @Before fun start() {
        PairingStore.save(RuntimeEnvironment.getApplication(), "sid-known", "tok-known", "Known Mac")
        service.create()
    }

    @After fun stop() {
        service.destroy()
        SurfaceBus.set(null)
    }

    private fun known() = Sender().apply {
        hello("""{"v":1,"name":"Known Mac","sid":"sid-known","token":"tok-known","video":{"codec":"h264-annexb","w":1280,"h":720}}""")
        next(Brp1.WELCOME)
    }

    /** PONG's ints after the 8-byte echo: underruns at 8, audio latency ms at 12, fps×10 at 16. */
    private fun Sender.pong(): ByteBuffer {
        send(Brp1.PING, ByteArray(8))
        return ByteBuffer.wrap(next(Brp1.PONG).payload)
    }

    private val decoded = ByteArrayOutputStream()
    private val surfaces = ArrayList<Surface?>()

    /**
     * Stand-in for the TV's hardware decoder: records its surface and each access unit, and passes
     * it through; an access unit ending in 0xFF fails as a decoder error.
     */
    private fun addDecoder() = ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16,
        object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(i: ByteBuffer, o: ByteBuffer) {
                val b = ByteArray(i.remaining()).also { i.get(it) }
                if (b.last() == (-1).toByte()) throw IllegalStateException("decoder error")
                synchronized(decoded) { decoded.write(b) }
                o.put(b)
            }
            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) { surfaces += surface }
        }))

    @Test fun videoIsDecodedOntoTheSurface() {
        addDecoder()
        val surface = Surface(SurfaceTexture(0))
        SurfaceBus.set(surface)
        known().apply {
            val sent = ByteArrayOutputStream()
            val t0 = System.currentTimeMillis()
            var i = 0
            while (System.currentTimeMillis() - t0 < 1300) {
                val au = byteArrayOf(0, 0, 0, 1, 0x65, (i++).toByte())
                sent.write(au)
                send(Brp1.VIDEO_ANNEXB, au, i * 33_333L)
                Thread.sleep(30)
            }
            next(Brp1.KEYFRAME_REQ)
            assertTrue(pong().getInt(16) > 0)
            assertEquals(ReceiverState.Status.LIVE, ReceiverState.status)
            assertEquals(listOf(surface), surfaces)
            assertArrayEquals(sent.toByteArray(), synchronized(decoded) { decoded.toByteArray() })
        }
    }

    @Test fun framesWaitForASurfaceAndANewSurfaceOrAnErrorRebuildsTheDecoder() {
        addDecoder()
        val first = Surface(SurfaceTexture(0))
        val second = Surface(SurfaceTexture(0))
        known().apply {
            var keyframeRequests = 0
            // One access unit, then a PING whose PONG shows the read thread has handled it.
            fun frame(n: Byte) {
                send(Brp1.VIDEO_ANNEXB, byteArrayOf(0, 0, 0, 1, 0x65, n))
                send(Brp1.PING, ByteArray(8))
                while (true) {
                    val f = read()!!
                    if (f.type == Brp1.PONG) break
                    if (f.type == Brp1.KEYFRAME_REQ) keyframeRequests++
                }
            }
            frame(0)
            SurfaceBus.set(first)
            frame(1)
            SurfaceBus.set(second)
            frame(2)
            frame(-1)
            frame(3)
            assertEquals(listOf(first, second, second), surfaces)
            assertArrayEquals(byteArrayOf(0, 0, 0, 1, 0x65, 1, 0, 0, 0, 1, 0x65, 2, 0, 0, 0, 1, 0x65, 3), decoded.toByteArray())
            // The session's own request, then one for each decoder built.
            assertEquals(4, keyframeRequests)
        }
    }

    @Test fun audioIsPlayedAndItsLatencyReported() {
        val played = ByteArrayOutputStream()
        ShadowAudioTrack.addAudioDataListener { track, data, _ ->
            synchronized(played) { played.write(data) }
            shadowOf(track).setLatency(120)
        }
        known().apply {
            // 10 ms buffers of float32 LE stereo at 48 kHz, kept flowing so the sink never starves.
            val first = ByteBuffer.allocate(960 * 4).order(ByteOrder.LITTLE_ENDIAN)
            for (k in 0 until 960) first.putFloat(k / 960f - 0.5f)
            val t0 = System.currentTimeMillis()
            while (System.currentTimeMillis() - t0 < 3500) {
                send(Brp1.AUDIO_PCM, first.array())
                Thread.sleep(10)
            }
            val ms = next(Brp1.LAT_UPDATE).json.getInt("audioLatencyMs")
            assertTrue(ms >= 120)
            assertEquals(ms, pong().getInt(12))
            assertArrayEquals(first.array(), synchronized(played) { played.toByteArray().copyOf(960 * 4) })
        }
    }
}
