/*
 * Immutable holder exposing a firmware name, hardware name and ID as read-only properties.
 */
package com.dalnolio.truedx.android.model

class FirmwareModel(private val mFWName: String, private val mHWName: String, private val mID: String) {

    val firmwareVersionName: String
        get() = mFWName

    val hardwareVersionName: String
        get() = mHWName

    val firmwareVersionID: String
        get() = mID

}
