package com.vallaria.beamright.receiver

import java.net.Inet4Address
import java.net.NetworkInterface

/** This machine's LAN address, for the log line when the acceptor starts listening. */
object Net {
    /** First IPv4 address on an interface that is up and not loopback; "?" when there is none. */
    fun lanIPv4(): String = try {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address }?.hostAddress ?: "?"
    } catch (_: Exception) { "?" }
}
