package com.dalnolio.truedx.android.ui.updatefirmware

enum class UpdateFirmwareMode {
    CHECKING,
    NEW_VERSION,
    UPDATING
}
