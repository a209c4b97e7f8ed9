/*
 * Holds the receiver's current status, a detail string and video diagnostics text as process-wide
 * state, and calls every registered listener after any change. Listeners run on whichever thread
 * made the change, outside the lock, over a snapshot of the list.
 */
package com.vallaria.beamright.receiver

/** In-process receiver state with change listeners. */
object ReceiverState {
    enum class Status { IDLE, CONFIRM, CONNECTED, LIVE, ERROR }

    @Volatile var status: Status = Status.IDLE
        private set
    @Volatile var detail: String = ""
        private set

    /** Video diagnostics text; setting it notifies the listeners. */
    @Volatile var videoDiag: String = ""
        set(v) { field = v; notifyListeners() }

    private val listeners = ArrayList<() -> Unit>()

    /**
     * d defaults to empty, so set(IDLE) also clears the previous detail.
     */
    fun set(s: Status, d: String = "") {
        status = s; detail = d
        notifyListeners()
    }

    private fun notifyListeners() {
        // The list is copied under the lock, so a listener may call observe or unobserve during
        // notification without disturbing the iteration.
        synchronized(this) { listeners.toList() }.forEach { it() }
    }

    /**
     * The listener is called once immediately, so a new observer sees the current state without
     * waiting for a change.
     */
    fun observe(l: () -> Unit) { synchronized(this) { listeners.add(l) }; l() }
    @Synchronized fun unobserve(l: () -> Unit) { listeners.remove(l) }
}
