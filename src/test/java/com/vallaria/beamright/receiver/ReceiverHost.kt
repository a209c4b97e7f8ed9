/*
 * The app's start in Robolectric, its host here; not a test, so the normal test run leaves it out.
 * Its pass-through decoder is a stand-in for the TV's hardware decoder: it hands each access unit
 * on unchanged. Run: mvn -q test-compile exec:exec@start -Dseconds=N
 */
package com.vallaria.beamright.receiver

import android.content.DialogInterface
import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class ReceiverHost {
    @Test fun run() {
        ShadowLog.stream = System.out
        val passThrough = ShadowMediaCodec.CodecConfig(4 shl 20, 4 shl 20) { i, o -> o.put(i) }
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, passThrough)
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_HEVC, passThrough)

        val activity = Robolectric.buildActivity(ReceiverActivity::class.java).setup().get()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        val service = Robolectric.buildService(ReceiverService::class.java, started).create()
        // The window's part: the fake holder has no surface, so the callbacks get one.
        val fake = shadowOf(activity.findViewById<SurfaceView>(R.id.video)).fakeSurfaceHolder
        val surface = Surface(SurfaceTexture(0))
        val holder = object : SurfaceHolder by fake { override fun getSurface() = surface }
        fake.callbacks.forEach { it.surfaceCreated(holder) }

        // "allow" or "deny" on standard input presses the pairing dialog's button, as the remote
        // would; a press waits for the dialog to show.
        val lines = LinkedBlockingQueue<String>()
        Thread { System.`in`.bufferedReader().forEachLine { lines.add(it.trim()) } }.apply { isDaemon = true }.start()
        var press: Int? = null
        val end = System.currentTimeMillis() + System.getProperty("seconds", "60").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            when (lines.poll(50, TimeUnit.MILLISECONDS)) {
                "allow" -> press = DialogInterface.BUTTON_POSITIVE
                "deny" -> press = DialogInterface.BUTTON_NEGATIVE
            }
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } ?: continue
            press?.let { dialog.getButton(it).performClick() }
            press = null
        }
        service.destroy()
    }
}
