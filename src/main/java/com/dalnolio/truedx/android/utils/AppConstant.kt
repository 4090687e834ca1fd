package com.dalnolio.truedx.android.utils

object AppConstant {
    val ZERO_INT = 0
    val ZERO_LEN = 0
    val ZERO_INDEX = 0
    val ONE_INDEX = 1
    val MIN_LEN = 1
    val EMPTY_STRING = ""

    // Frame: 0xFD, payload length, 9 more header bytes, the payload, 2 checksum bytes.
    val MAV_LINK_DATA_LEN_INDEX = 1
    val MAV_LINK_OTHER_BYTES_LEN = 13
    val REQUIRE_FIRST_DATA_LEN = 2

    val REQUEST_ENABLE_BT = 1
    val REQUEST_PERMISSIONS_LOCATION = 2

    val KEY_DEFAULT_DECRYPT = ByteArray(16) { it.toByte() }

    val EMAIL_TECH = "tech@vendor.example"
    val WEBSITE = "https://vendor.example"
    val PRIMARY_POLICY = "https://vendor.example/privacy-policy"

    val MESSAGE_OK = 1
    val JPEG_QUALITY = 90
}
