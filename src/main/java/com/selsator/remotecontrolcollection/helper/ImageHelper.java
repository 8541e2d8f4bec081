/*
 * Bitmap utilities that read a source bitmap and never write to it. blurBitmap copies the pixels
 * into an int array. It runs blurPass along the rows into a scratch array, then along the columns
 * back into the first array, and builds a new bitmap from the result. scaleBitmap derives the
 * height from the target width, and the fade helpers show a bitmap at zero alpha and animate it to
 * full opacity.
 */
package com.selsator.remotecontrolcollection.helper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Bitmap helpers: blur, scale, and fading a new bitmap into an image view.
 */
public class ImageHelper {

    /**
     * Box blur with the given radius in px, run horizontally and then vertically.
     */
    public static Bitmap blurBitmap(Bitmap bitmap, int radius) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] horizontal = new int[pixels.length];
        // The first pass runs along each row, with neighbours 1 apart and rows width apart. The
        // second runs along each column, with neighbours width apart and columns 1 apart, and
        // writes back into pixels, so only one extra array is needed.
        blurPass(pixels, horizontal, width, height, 1, width, radius);
        blurPass(horizontal, pixels, height, width, width, 1, radius);
        // The result is always a new ARGB_8888 bitmap, whatever config the source has.
        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    /**
     * Averages each pixel with its neighbours along one direction: step is the distance between
     * neighbours, lineStep the distance between lines.
     */
    private static void blurPass(int[] in, int[] out, int length, int lines, int step, int lineStep, int radius) {
        // The window spans at most 2*radius+1 pixels and is clipped at the ends of the line. With
        // radius 1, i=0 averages pixels 0 and 1 (count 2), and a middle pixel averages three. Each
        // channel is averaged on its own with integer division, so red values 10, 20 and 31 give
        // 61/3 = 20. Radius 0 copies every pixel unchanged.
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int pixel = in[start + k * step];
                    // The unsigned shift keeps alpha from 0 to 255; a signed shift would make an
                    // alpha of 0xFF negative.
                    a += pixel >>> 24;
                    r += (pixel >> 16) & 0xFF;
                    g += (pixel >> 8) & 0xFF;
                    b += pixel & 0xFF;
                    count++;
                }
                out[start + i * step] = ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
            }
        }
    }

    /**
     * Scales the bitmap to the given width, keeping its aspect ratio.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width) {
        // Multiplying in float before dividing avoids int overflow and truncation. For example, a
        // 1920x1080 bitmap scaled to width 300 gives 1080*300/1920 = 168.75, which rounds to 169.
        // Math.max keeps the height at 1 or more for very wide images.
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * The two public overloads differ only in the fade duration they pass on.
     */
    public static void animateImageViewIn(Activity activity, ImageView imageView, Bitmap bitmap) {
        animateImageViewIn(imageView, bitmap, UiHelper.ANIMATION_DURATION_SLOW);
    }

    public static void animateImageViewInSlow(Activity activity, ImageView imageView, Bitmap bitmap) {
        animateImageViewIn(imageView, bitmap, UiHelper.ANIMATION_DURATION_VERY_SLOW);
    }

    /**
     * Alpha is set to 0 before the new bitmap goes in, so the bitmap never appears at full opacity
     * before the fade. The animator then starts by itself and raises alpha to 1 over duration ms.
     */
    private static void animateImageViewIn(ImageView imageView, Bitmap bitmap, int duration) {
        imageView.setAlpha(0f);
        imageView.setImageBitmap(bitmap);
        imageView.animate().alpha(1f).setDuration(duration);
    }
}
