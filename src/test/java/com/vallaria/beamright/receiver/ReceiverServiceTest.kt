package com.vallaria.beamright.receiver

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class ReceiverServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private var service: ServiceController<ReceiverService>? = null

    @Before fun start() {
        ReceiverState.set(ReceiverState.Status.ERROR, "before start")
        PairingStore.save(app, "sid-known", "tok-known", "Known Mac")
        service = Robolectric.buildService(ReceiverService::class.java).create()
    }

    @After fun stop() { service?.destroy() }

    private fun known() = Sender().apply {
        hello("""{"v":1,"min":1,"name":"Known Mac","sid":"sid-known","token":"tok-known"}""")
    }

    private fun advertised(): NsdServiceInfo {
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        val key = NsdServiceInfo().apply { serviceName = "BeamRight (${Build.MODEL})"; serviceType = "_beamright._tcp" }
        return nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(key))!!
    }

    @Test fun startListensGoesIdleAndAdvertisesAStableFp() {
        Sender().close()
        assertTrue(waitFor { ReceiverState.status == ReceiverState.Status.IDLE })
        val info = advertised()
        assertEquals(5051, info.port)
        assertEquals("1", String(info.attributes["v"]!!))
        assertEquals(Build.MODEL, String(info.attributes["name"]!!))
        val fp = String(info.attributes["fp"]!!)
        service!!.destroy()
        service = Robolectric.buildService(ReceiverService::class.java).create()
        assertEquals(fp, String(advertised().attributes["fp"]!!))
    }

    @Test fun handshakeWelcomesRejectsAnOldVersionAndClosesOnANonHello() {
        known().apply {
            val w = read()!!
            assertEquals(Brp1.WELCOME, w.type)
            assertTrue(w.json.getBoolean("accept"))
            assertEquals(1, w.json.getInt("v"))
            assertTrue(w.json.getJSONObject("caps").has("maxW"))
            send(Brp1.BYE, ByteArray(0)); drain()
        }
        Sender().apply {
            hello("""{"v":2,"min":2,"name":"New Mac"}""")
            val w = read()!!.json
            assertFalse(w.getBoolean("accept"))
            assertEquals("version", w.getString("reason"))
            drain()
        }
        Sender().apply {
            send(Brp1.PING, ByteArray(8))
            assertNull(read())
        }
    }

    @Test fun secondSenderIsBusy() {
        val first = known()
        assertTrue(first.next(Brp1.WELCOME).json.getBoolean("accept"))
        val w = Sender().next(Brp1.WELCOME).json
        assertFalse(w.getBoolean("accept"))
        assertEquals("busy", w.getString("reason"))
    }

    @Test fun heartbeatAnswersPingsEndsOnByeAndDropsASilentSender() {
        known().apply {
            next(Brp1.WELCOME)
            send(Brp1.PING, byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8))
            val pong = next(Brp1.PONG).payload
            assertEquals(20, pong.size)
            assertEquals(listOf<Byte>(1, 2, 3, 4, 5, 6, 7, 8), pong.take(8))
            next(Brp1.PING)  // the receiver's own, every 2 s
            send(Brp1.BYE, """{"reason":"done"}""".toByteArray())
            drain()
        }
        assertEquals(ReceiverState.Status.IDLE, ReceiverState.status)
        known().apply {
            next(Brp1.WELCOME)
            val t0 = System.currentTimeMillis()
            while (read() != null) {}
            val silentMs = System.currentTimeMillis() - t0
            assertTrue("dropped after $silentMs ms", silentMs in 5000..9000)
        }
    }

    @Test fun stoppingSaysByeWithSleep() {
        known().apply {
            next(Brp1.WELCOME)
            service!!.destroy(); service = null
            assertEquals("sleep", next(Brp1.BYE).json.getString("reason"))
        }
    }
}
