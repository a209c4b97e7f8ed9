package com.vallaria.beamright.receiver

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ReceiverActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(ReceiverActivity::class.java)
    // Robolectric records the activity's start of the service; the test creates it.
    private lateinit var service: ServiceController<ReceiverService>

    @Before fun launch() {
        activity.setup()
        val started = shadowOf(app).nextStartedService
        assertEquals(ReceiverService::class.java.name, started.component!!.className)
        service = Robolectric.buildService(ReceiverService::class.java, started).create()
    }

    @After fun close() {
        activity.pause().stop().destroy()
        service.destroy()
        SurfaceBus.set(null)
    }

    /** Idles the main looper until the pairing dialog shows, then checks [name] and presses [button]. */
    private fun press(name: String, button: Int) {
        var d: AlertDialog? = null
        assertTrue(waitFor {
            shadowOf(Looper.getMainLooper()).idle()
            d = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
            d != null
        })
        assertTrue(shadowOf(d).message.contains(name))
        d!!.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun launchStartsTheServiceAndHandsTheSurface() {
        val surface = Surface(SurfaceTexture(0))
        val fake = shadowOf(activity.get().findViewById<SurfaceView>(R.id.video)).fakeSurfaceHolder
        val holder = object : SurfaceHolder by fake { override fun getSurface() = surface }
        fake.callbacks.forEach { it.surfaceCreated(holder) }
        assertSame(surface, SurfaceBus.surface)
        fake.callbacks.forEach { it.surfaceDestroyed(holder) }
        assertEquals(null, SurfaceBus.surface)
    }

    @Test fun pairingDialogAllowsStoresTheTokenAndDeniesAWrongToken() {
        val token = Sender().run {
            hello("""{"v":1,"name":"Kitchen Mac","sid":"sid-1"}""")
            assertEquals(Brp1.CONFIRM_WAIT, read()!!.type)
            press("Kitchen Mac", DialogInterface.BUTTON_POSITIVE)
            val w = next(Brp1.WELCOME).json
            assertTrue(w.getBoolean("accept"))
            assertTrue(w.getString("token").matches(Regex("[0-9a-f]{32}")))
            send(Brp1.BYE, ByteArray(0)); drain()
            w.getString("token")
        }
        assertEquals(token, PairingStore.tokenFor(app, "sid-1"))
        Sender().apply {
            hello("""{"v":1,"name":"Kitchen Mac","sid":"sid-1","token":"$token"}""")
            val w = read()!!
            assertEquals(Brp1.WELCOME, w.type)
            assertTrue(w.json.getBoolean("accept"))
            send(Brp1.BYE, ByteArray(0)); drain()
        }
        Sender().apply {
            hello("""{"v":1,"name":"Garage Mac","sid":"sid-1","token":"not-$token"}""")
            assertEquals(Brp1.CONFIRM_WAIT, read()!!.type)
            press("Garage Mac", DialogInterface.BUTTON_NEGATIVE)
            val w = next(Brp1.WELCOME).json
            assertFalse(w.getBoolean("accept"))
            assertEquals("denied", w.getString("reason"))
            assertEquals(ReceiverState.Status.IDLE, ReceiverState.status)
        }
    }
}
