/*
 * Converts the activity's screen size from pixels to dp: each getter reads fresh pixel metrics
 * from the window's default display and divides them by the resources' display density, caching
 * nothing between calls.
 */
package com.dalnolio.truedx.android.utils.ScreenInterface

import android.app.Activity
import android.util.DisplayMetrics
import android.view.WindowManager

class Screen (private val activity: Activity) : ScreenInterface {
    private fun getScreenDimension(activity: Activity): DisplayMetrics {
        val displayMetrics: DisplayMetrics = DisplayMetrics()
        val windowManger: WindowManager = activity.windowManager
        windowManger.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics
    }

    private fun getScreenDensity(activity: Activity): Float {
        val displayMetrics: DisplayMetrics = activity.resources.getDisplayMetrics()
        return displayMetrics.density
    }

    override fun getWidth(): Float {
        // Example: 1080 px wide at density 2.625 gives about 411.4 dp.
        return getScreenDimension(activity).widthPixels / getScreenDensity(activity)
    }

    override fun getHeight(): Float {
        return getScreenDimension(activity).heightPixels / getScreenDensity(activity)
    }
}
