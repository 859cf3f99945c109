package com.norsalor.mykapos.Helper;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;

/**
 * The grey (disabled) and normal looks of the image buttons.
 */
public class HelperImageButton {
    public static void convertDrawableToGrayScale(Drawable drawable) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        drawable.mutate().setColorFilter(new ColorMatrixColorFilter(matrix));
        drawable.setAlpha(128);
    }

    public static void setImageButtonEnabled(Drawable drawable) {
        drawable.mutate().clearColorFilter();
        drawable.setAlpha(255);
    }
}
