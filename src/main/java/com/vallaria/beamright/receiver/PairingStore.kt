/*
 * Stores a pairing token and a display name for each sender sid in private SharedPreferences,
 * under the keys "token.<sid>" and "name.<sid>", and generates new tokens. tokenFor returns null
 * for an unknown sid. save overwrites both entries.
 */
package com.vallaria.beamright.receiver

import android.content.Context
import java.security.SecureRandom

/** Per-sender pairing tokens, keyed by the sender's sid. */
object PairingStore {
    private const val PREFS = "beamright_pairing"

    fun tokenFor(ctx: Context, sid: String): String? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token.$sid", null)

    fun save(ctx: Context, sid: String, token: String, name: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("token.$sid", token)
            .putString("name.$sid", name)
            .apply()
    }

    fun newToken(): String {
        val b = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // Each of the 16 random bytes becomes two lowercase hex digits, giving a 32-character
        // token; a byte of -1 formats as "ff".
        return b.joinToString("") { "%02x".format(it) }
    }
}
