/*
 * Names the two modes a board can be in: application or bootloader.
 */
package com.dalnolio.truedx.android.ble

enum class BoardMode {
    APPLICATION_MODE,
    BOOTLOADER_MODE
}
