/*
 * Lists the three home panes, each with its header title.
 */
package com.dalnolio.truedx.android.ui.home

enum class ScreenMode(val title: String) {
    SAVED_CHANNELS("SAVED CHANNELS"),
    ALL_CHANNELS("ALL CHANNELS"),
    BOOT_LOGO("BOOT LOGO")
}
