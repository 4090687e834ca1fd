package com.dalnolio.truedx.android.event

/**
 * Dispatches events to registered subscribers and manages their registration.
 */
interface IAppEventDispatcher {
    fun dispatchEvent(event: Any)
    fun register(subscriber: Any)
    fun unregister(subscriber: Any)
}
