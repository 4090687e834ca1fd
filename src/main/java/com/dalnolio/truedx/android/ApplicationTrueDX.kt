/*
 * Application subclass whose onCreate sets up the BLE manager, the Volley HTTP client and the
 * channel helper with the application context before any activity starts.
 */
package com.dalnolio.truedx.android

import android.app.Application
import com.dalnolio.truedx.android.ble.BLEManager
import com.dalnolio.truedx.android.utils.ChannelHelper
import com.dalnolio.truedx.android.utils.httpclient.VolleyRemoteHttpClient

class ApplicationTrueDX : Application() {
    override fun onCreate() {
        super.onCreate()

        BLEManager.initInstance(this)
        VolleyRemoteHttpClient.createInstance(this)
        ChannelHelper.getInstance().initChannel(this)

    }
}
