/*
 * Holds the current Surface for code in the same process and notifies registered listeners on each
 * change, bumping a generation counter every time.
 */
package com.vallaria.beamright.receiver

import android.view.Surface

/** Same-process surface handoff. */
object SurfaceBus {
    @Volatile var surface: Surface? = null
        private set
    @Volatile var generation: Long = 0L
        private set

    /**
     * Listeners run on the caller's thread from a copied list, outside the lock.
     */
    fun set(s: Surface?) {
        surface = s
        generation++
        synchronized(this) { listeners.toList() }.forEach { it(s) }
    }

    private val listeners = mutableListOf<(Surface?) -> Unit>()
    @Synchronized fun observe(l: (Surface?) -> Unit) { listeners += l }
    @Synchronized fun unobserve(l: (Surface?) -> Unit) { listeners -= l }
}
