/*
 * Wraps the process-wide default EventBus behind IAppEventDispatcher, handed out as one lazily
 * created instance from getInstance. Every call forwards to EventBus.getDefault(), so subscribers
 * registered here also receive events posted straight to that default bus anywhere else.
 */
package com.dalnolio.truedx.android.event

import org.greenrobot.eventbus.EventBus

class AppEventDispatcher private constructor() : IAppEventDispatcher {

    override fun dispatchEvent(event: Any) {
        EventBus.getDefault().post(event)
    }

    override fun register(subscriber: Any) {
        EventBus.getDefault().register(subscriber)
    }

    override fun unregister(subscriber: Any) {
        EventBus.getDefault().unregister(subscriber)
    }

    companion object {
        private var mInstance: AppEventDispatcher? = null
        fun getInstance(): AppEventDispatcher {
                if (mInstance == null) {
                    mInstance = AppEventDispatcher()
                }
                return mInstance!!
            }
    }
}
