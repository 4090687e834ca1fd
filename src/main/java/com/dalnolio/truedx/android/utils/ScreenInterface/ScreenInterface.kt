package com.dalnolio.truedx.android.utils.ScreenInterface

/**
Interface for getting the width and height of the current screen.
 */
interface ScreenInterface {

    /**
     * Get the width of the current display in DP units.
     *
     * @return The width of the screen in DP
     */
    fun getWidth(): Float

    /**
     * Get the height of the current display in DP units.
     *
     * @return The height of the screen in DP
     */
    fun getHeight(): Float
}
