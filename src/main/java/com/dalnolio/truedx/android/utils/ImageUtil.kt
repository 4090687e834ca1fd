package com.dalnolio.truedx.android.utils

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import com.dalnolio.truedx.android.ui.fragment.bootlogo.BootLogoViewModel

object ImageUtil {
    private const val LOGO_WIDTH = 128
    private const val LOGO_HEIGHT = 62

    @JvmStatic
    fun rotate(bitmap: Bitmap, degrees: Int): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degrees.toFloat())
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * The logo is the picture scaled to 128x62, 1 bit a pixel (1 = light, luminance >= 128), rows
     * top to bottom, 8 pixels a byte with the leftmost in the high bit: 992 bytes, 4 messages of 248.
     */
    @JvmStatic
    fun createBootLogoBitmap(bitmap: Bitmap) {
        val pixels = IntArray(LOGO_WIDTH * LOGO_HEIGHT)
        Bitmap.createScaledBitmap(bitmap, LOGO_WIDTH, LOGO_HEIGHT, true)
            .getPixels(pixels, 0, LOGO_WIDTH, 0, 0, LOGO_WIDTH, LOGO_HEIGHT)
        val shorts = ShortArray(pixels.size / 8)
        for (i in pixels.indices) {
            val c = pixels[i]
            val light = Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114 >= 128000
            pixels[i] = if (light) Color.WHITE else Color.BLACK
            if (light) shorts[i / 8] = (shorts[i / 8].toInt() or (0x80 shr (i % 8))).toShort()
        }
        BootLogoViewModel.bootLogo = Bitmap.createBitmap(pixels, LOGO_WIDTH, LOGO_HEIGHT, Bitmap.Config.ARGB_8888)
        BootLogoViewModel.bootLogoShorts = shorts
    }
}
