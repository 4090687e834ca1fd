package com.dalnolio.truedx.android.event

/**
 * Dispatches events to registered subscribers and manages their registration.
 */
interface IAppEventDispatcher {
    fun dispatchEvent(event: Any)
    /**
     * context is the subscriber object itself, not necessarily an Android Context.
     */
    fun register(context: Any)
    fun unregister(context: Any)
}
