package com.dalnolio.truedx.android.ui.fragment.bootlogo;

import android.graphics.Bitmap;

/**
 * The boot logo ImageUtil.createBootLogoBitmap made last: the picture shown and the bytes sent.
 */
public class BootLogoViewModel {
    public static Bitmap bootLogo;
    public static short[] bootLogoShorts;
}
