/*
 * Sets an ImageView's layout height from an image's ratio and the screen width, taking the ratio
 * from the bitmap if one is given and otherwise from a drawable resource.
 */
package se.garvera.play.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

public class ImageSizer {

    public static void resizeImageView(Context context, Bitmap bmp, ImageView imageView, int resId, boolean half) {

        float ratio = 0;
        if (bmp == null) {
            ratio = AppUtils.getImageRatio(context.getResources(), resId);
        } else {
            ratio = AppUtils.getBitmapRatio(bmp);
        }

        // Landscape images on a tablet with half set use half the screen width; for example, a
        // width of 1080 and a ratio of 1.5 give a height of 720.
        if (ratio > 1.0) {
            // landscape
            int width;

            if(AppUtils.isTablet(context) && half)
                width = AppUtils.getSystemScreenWidth() / 2;
            else
                width = AppUtils.getSystemScreenWidth();

            int height = (int) ((float) width / ratio);
            imageView.getLayoutParams().height = height;
        } else if (ratio != 0) {
            // portrait or square
            int width = AppUtils.getSystemScreenWidth();
            // Portrait images always use the full width; for example, 1080 / 0.75 gives 1440.
            int height = (int) ((float) width / ratio);
            imageView.getLayoutParams().height = height;
        }

    }

    /**
     * Defaults half to true.
     */
    public static void resizeImageView(Context context, Bitmap bmp, ImageView imageView, int resId) {
        resizeImageView(context, bmp, imageView, resId, true);
    }

}
