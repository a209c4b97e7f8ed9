/*
 * Publishes this receiver as a DNS-SD service on the local network and keeps it published as
 * networks change. start takes a multicast lock, registers the service, then listens for networks
 * with internet capability; each time one becomes available, the callback unregisters and
 * registers again. The registered flag and the current listener are shared by register, unregister
 * and the NsdManager callbacks. stop undoes start in reverse order.
 */
package com.vallaria.beamright.receiver

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import java.util.UUID

/**
 * Advertises this receiver on the LAN through NsdManager.
 *
 * Service type _beamright._tcp on port 5051, named "BeamRight (<model>)",
 * with TXT attributes { v=1, name, fp } where fp is a per-install id.
 *
 * The registration is redone whenever a network with internet capability
 * becomes available, so the advertisement follows network changes.
 */
class NsdPublisher(private val ctx: Context) {

    private val nsd = ctx.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * The lock is not reference counted, so one release undoes any number of acquires; stop only
     * releases it when isHeld is true.
     */
    private val multicastLock: WifiManager.MulticastLock =
        (ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
            .createMulticastLock("beamright-nsd").apply { setReferenceCounted(false) }

    /**
     * Read once at construction. On the first run of an install, a random UUID is generated and
     * saved asynchronously with apply, so later instances reuse the same value under KEY_FP.
     */
    private val fp: String = run {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        sp.getString(KEY_FP, null) ?: UUID.randomUUID().toString().also {
            sp.edit().putString(KEY_FP, it).apply()
        }
    }

    private var listener: NsdManager.RegistrationListener? = null
    /**
     * Written by the NsdManager callbacks on another thread as well as by unregister, hence
     * volatile.
     */
    @Volatile private var registered = false

    private val netCallback = object : ConnectivityManager.NetworkCallback() {
        // Called for every network that matches the request, so several networks can each trigger
        // a full unregister and register cycle.
        override fun onAvailable(network: Network) {
            // Network (re)appeared — mDNS state may be stale; re-register.
            Log.i(TAG, "network available — re-advertising NSD")
            reregister()
        }
    }

    /**
     * The lock is taken before registering so mDNS traffic over Wi-Fi is not filtered. Each step
     * has its own try, so a failure in one step does not prevent the rest.
     */
    fun start() {
        try { multicastLock.acquire() } catch (e: Exception) { Log.w(TAG, "multicastLock: $e") }
        register()
        try {
            cm.registerNetworkCallback(
                NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                netCallback,
            )
        } catch (e: Exception) { Log.w(TAG, "netCallback register: $e") }
    }

    /**
     * The callback is removed first so a late onAvailable cannot register the service again after
     * unregister has run.
     */
    fun stop() {
        try { cm.unregisterNetworkCallback(netCallback) } catch (_: Exception) {}
        unregister()
        try { if (multicastLock.isHeld) multicastLock.release() } catch (_: Exception) {}
    }

    private fun register() {
        // Returns early only once onServiceRegistered has set the flag.
        if (registered) return
        // For a model string "X1", the advertised name is "BeamRight (X1)". The TXT attributes
        // carry the protocol version, the model and the install id.
        val info = NsdServiceInfo().apply {
            serviceName = "BeamRight (${Build.MODEL})"
            serviceType = SERVICE_TYPE
            port = 5051
            setAttribute("v", "1")
            setAttribute("name", Build.MODEL ?: "Google TV")
            setAttribute("fp", fp)
        }
        val l = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(s: NsdServiceInfo) {
                registered = true
                Log.i(TAG, "NSD registered: ${s.serviceName} $SERVICE_TYPE:5051")
            }
            override fun onRegistrationFailed(s: NsdServiceInfo, errorCode: Int) {
                registered = false
                Log.w(TAG, "NSD registration failed: $errorCode")
            }
            override fun onServiceUnregistered(s: NsdServiceInfo) { registered = false; Log.i(TAG, "NSD unregistered") }
            override fun onUnregistrationFailed(s: NsdServiceInfo, errorCode: Int) { Log.w(TAG, "NSD unregistration failed: $errorCode") }
        }
        // Kept so unregister can pass the same listener back to NsdManager, which identifies a
        // registration by its listener.
        listener = l
        try { nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, l) }
        catch (e: Exception) { Log.w(TAG, "registerService: $e") }
    }

    private fun unregister() {
        listener?.let { try { nsd.unregisterService(it) } catch (_: Exception) {} }
        listener = null
        // Cleared here rather than waiting for onServiceUnregistered, so the register call that
        // follows in reregister is not skipped by the guard.
        registered = false
    }

    /**
     * Runs on the connectivity callback thread, including the 300 ms sleep.
     */
    private fun reregister() {
        unregister()
        // Brief gap so the daemon drops the stale record before re-announcing.
        try { Thread.sleep(300) } catch (_: Exception) {}
        register()
    }

    companion object {
        private const val TAG = "BRReceiver"
        const val SERVICE_TYPE = "_beamright._tcp"
        private const val PREFS = "beamright_receiver"
        private const val KEY_FP = "install_fp"
    }
}
