/*
 * Runs the receiver as a sticky foreground service. It accepts TCP connections on port 5051 on its
 * own thread, advertises itself through NsdPublisher, and allows one Session at a time. onCreate
 * shows the notification, then starts the acceptor and the publisher. Each accepted socket goes to
 * handleClient, which either rejects it as busy or starts a Session whose callbacks update
 * ReceiverState and the notification. onDestroy clears running and closes the server socket to end
 * the accept loop.
 */
package com.vallaria.beamright.receiver

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import java.io.DataOutputStream
import java.net.ServerSocket
import java.net.Socket

/**
 * The receiver as a foreground service: passive acceptor on port 5051,
 * LAN discovery, and the single-session lifecycle.
 */
class ReceiverService : Service() {

    companion object {
        private const val TAG = "BRReceiver"
        private const val CHANNEL = "beamright_receiver"
        private const val NOTIF_ID = 1
    }

    /**
     * Read by the acceptor loop and written by onDestroy on the main thread.
     */
    @Volatile private var running = false
    /**
     * Set on the acceptor thread and cleared by the onClosed callback; null means a new sender can
     * be accepted.
     */
    @Volatile private var session: Session? = null
    @Volatile private var serverSocket: ServerSocket? = null
    private var acceptor: Thread? = null
    private var nsd: NsdPublisher? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createChannel()
        // Foreground status is requested before any socket or discovery work starts.
        startForegroundCompat(notif(getString(R.string.notif_ready)))
        startAcceptor()
        nsd = NsdPublisher(this).also { it.start() }
        AAudioProbe.runOnce()
    }

    /**
     * All setup happens in onCreate, so repeated start commands do nothing extra; START_STICKY
     * asks the system to recreate the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    private fun startAcceptor() {
        if (running) return
        running = true
        acceptor = Thread {
            try {
                // A bind failure, such as the port already being in use, falls to the outer catch,
                // which sets the ERROR status with the exception message.
                val ss = ServerSocket(5051)
                serverSocket = ss
                Log.i(TAG, "listening :5051 (LAN ${Net.lanIPv4()})")
                ReceiverState.set(ReceiverState.Status.IDLE)
                while (running && !Thread.interrupted()) {
                    // Closing the socket in onDestroy makes accept throw; since running is already
                    // false by then, the loop exits without logging a warning.
                    val sock = try { ss.accept() } catch (e: Exception) {
                        if (running) Log.w(TAG, "accept ended: $e")
                        break
                    }
                    handleClient(sock)
                }
            } catch (e: Exception) {
                Log.e(TAG, "acceptor failed: $e")
                ReceiverState.set(ReceiverState.Status.ERROR, e.message ?: "bind failed")
            }
        }.apply { name = "br-acceptor"; start() }
    }

    private fun handleClient(sock: Socket) {
        val peer = sock.inetAddress?.hostAddress ?: "?"
        // Checked only on the acceptor thread; the onClosed callback resets session to null when
        // the session ends.
        if (session != null) {
            // Only one session at a time; further senders are rejected as busy.
            Log.i(TAG, "busy — rejecting second sender $peer")
            // Uses a separate daemon thread because rejectBusy sleeps 200 ms, and this keeps the
            // accept loop free.
            Thread { rejectBusy(sock) }.apply { isDaemon = true; start() }
            return
        }
        Log.i(TAG, "client connected from $peer — starting BRP1 session")
        // Runs on the single acceptor thread, so Session.start() must not block it.
        val s = Session(
            ctx = this,
            sock = sock,
            onConnected = { name ->
                ReceiverState.set(ReceiverState.Status.CONNECTED, name)
                updateNotif(getString(R.string.notif_receiving, name))
            },
            onClosed = {
                session = null
                ReceiverState.set(ReceiverState.Status.IDLE)
                updateNotif(getString(R.string.notif_ready))
            },
        )
        // Assigned before start so a connection accepted immediately afterwards already sees the
        // receiver as busy.
        session = s
        s.start()
    }

    private fun rejectBusy(sock: Socket) {
        try {
            val out = DataOutputStream(sock.getOutputStream())
            val body = """{"v":1,"accept":false,"reason":"busy"}""".toByteArray(Charsets.UTF_8)
            // Frame header: type 17, body length, zero timestamp.
            out.writeByte(Brp1.WELCOME)
            // The header is 1 + 4 + 8 = 13 bytes, written big-endian by DataOutputStream. This
            // 38-byte body gives a 51-byte frame.
            out.writeInt(body.size)
            out.writeLong(0L)
            out.write(body); out.flush()
            Thread.sleep(200)   // let the reply flush before close
        } catch (_: Exception) {
        } finally { try { sock.close() } catch (_: Exception) {} }
    }

    override fun onDestroy() {
        // Cleared first so the exception from the closed socket is treated as a normal shutdown.
        running = false
        // The active sender is told the reason before its session is closed.
        session?.apply { sendBye("sleep"); close() }
        try { nsd?.stop() } catch (_: Exception) {}
        // Closing the server socket is what unblocks accept; the interrupt that follows does not
        // wake a thread blocked in accept.
        try { serverSocket?.close() } catch (_: Exception) {}
        acceptor?.interrupt()
        super.onDestroy()
        Log.i(TAG, "service destroyed")
    }

    // ---------- notification ----------

    private fun createChannel() {
        // Low importance shows the notification without sound.
        val ch = NotificationChannel(CHANNEL, "BeamRight Receiver", NotificationManager.IMPORTANCE_LOW)
        ch.description = "Shows when BeamRight is ready or receiving."
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(ch)
    }

    private fun notif(text: String): Notification =
        Notification.Builder(this, CHANNEL)
            .setContentTitle("BeamRight")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_stat_beamright)
            .setOngoing(true)
            .build()

    /**
     * Reusing NOTIF_ID replaces the foreground notification instead of adding a second one.
     */
    private fun updateNotif(text: String) {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIF_ID, notif(text))
    }

    private fun startForegroundCompat(n: Notification) {
        // From API 29, the typed overload declares media playback as the foreground service type.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIF_ID, n)
        }
    }
}
