package com.vallaria.beamright.receiver

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.TextView

/**
 * The launcher screen: starts the receiver, hands the video surface to [SurfaceBus], shows
 * [ReceiverState] and asks the user to allow a new sender.
 */
class ReceiverActivity : Activity() {

    private lateinit var status: TextView
    private lateinit var diag: TextView
    private var confirm: AlertDialog? = null

    // ReceiverState listeners run on other threads, so rendering moves to the UI thread.
    private val stateListener: () -> Unit = { runOnUiThread { render() } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receiver)
        status = findViewById<TextView>(R.id.status)!!
        diag = findViewById<TextView>(R.id.diag)!!
        startForegroundService(Intent(this, ReceiverService::class.java))
        findViewById<SurfaceView>(R.id.video)!!.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) = SurfaceBus.set(holder.surface)
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
            override fun surfaceDestroyed(holder: SurfaceHolder) = SurfaceBus.set(null)
        })
    }

    override fun onStart() {
        super.onStart()
        ReceiverState.observe(stateListener)
    }

    override fun onStop() {
        ReceiverState.unobserve(stateListener)
        super.onStop()
    }

    private fun render() {
        val d = ReceiverState.detail
        val s = ReceiverState.status
        status.text = when (s) {
            ReceiverState.Status.IDLE -> getString(R.string.status_idle)
            ReceiverState.Status.CONFIRM -> getString(R.string.status_confirm, d)
            ReceiverState.Status.CONNECTED -> getString(R.string.status_connected, d)
            ReceiverState.Status.LIVE -> ""
            ReceiverState.Status.ERROR -> getString(R.string.status_error, d)
        }
        status.visibility = if (s == ReceiverState.Status.LIVE) View.GONE else View.VISIBLE
        diag.text = "${ReceiverState.videoDiag}  aaudio: ${AAudioProbe.result}"
        if (s == ReceiverState.Status.CONFIRM && confirm?.isShowing != true) {
            confirm = AlertDialog.Builder(this)
                .setTitle(R.string.confirm_title)
                .setMessage(getString(R.string.confirm_message, d))
                .setPositiveButton(R.string.allow) { _, _ -> PairingGate.resolve(true) }
                .setNegativeButton(R.string.deny) { _, _ -> PairingGate.resolve(false) }
                .setCancelable(false)
                .show()
        } else if (s != ReceiverState.Status.CONFIRM) {
            confirm?.dismiss()
            confirm = null
        }
    }
}
