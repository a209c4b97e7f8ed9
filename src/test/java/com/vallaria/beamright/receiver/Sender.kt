package com.vallaria.beamright.receiver

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.net.Socket
import org.json.JSONObject

/** A sender for the tests: a BRP1 client on 127.0.0.1:5051. */
class Sender {
    class Frame(val type: Int, val pts: Long, val payload: ByteArray) {
        val json get() = JSONObject(String(payload, Charsets.UTF_8))
    }

    val sock: Socket = connect().apply { soTimeout = 10000 }
    private val inp = DataInputStream(sock.getInputStream())
    private val out = DataOutputStream(sock.getOutputStream())

    fun send(type: Int, payload: ByteArray, pts: Long = 0L) = synchronized(out) {
        out.writeByte(type); out.writeInt(payload.size); out.writeLong(pts); out.write(payload); out.flush()
    }

    fun hello(json: String) = send(Brp1.HELLO, json.toByteArray(Charsets.UTF_8))

    /** The next frame, or null when the receiver closed the socket. */
    fun read(): Frame? {
        val type = try { inp.readUnsignedByte() } catch (_: EOFException) { return null }
        val len = inp.readInt()
        val pts = inp.readLong()
        return Frame(type, pts, ByteArray(len).also { inp.readFully(it) })
    }

    /** Reads past other frames to the next one of [type]. */
    fun next(type: Int): Frame {
        while (true) {
            val f = read() ?: throw EOFException("closed while waiting for type $type")
            if (f.type == type) return f
        }
    }

    /** Reads to the receiver's close, then leaves it a moment to clear its session. */
    fun drain() {
        while (read() != null) {}
        Thread.sleep(200)
    }

    fun close() = sock.close()

    // The acceptor binds on its own thread, so the first connects may be refused.
    private fun connect(): Socket {
        repeat(100) { try { return Socket("127.0.0.1", 5051) } catch (_: IOException) { Thread.sleep(50) } }
        return Socket("127.0.0.1", 5051)
    }
}

/** Waits up to [ms] for [cond]. */
fun waitFor(ms: Long = 5000, cond: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + ms
    while (!cond()) {
        if (System.currentTimeMillis() > end) return false
        Thread.sleep(20)
    }
    return true
}
