/*
 * Loads images from files, shrinks them to fit a bounding box and writes bitmaps out as PNG.
 * getImageSize reads only the header, calcSampleSize picks a power-of-two decode factor from that
 * size, and resizeImage decodes with it and then scales the result exactly to fit. The
 * path-to-path resizeImage chains decoding with saveBitmap.
 */
package utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {
    /**
     * Returns null when the file cannot be read as an image.
     */
    public static Point getImageSize(String imgPath) {
        final BitmapFactory.Options options = new BitmapFactory.Options( );
        // Only the bounds are decoded, so no pixel memory is allocated for this probe.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgPath, options);
        // A failed decode leaves the out sizes not positive, which is mapped to null.
        return options.outWidth > 0 && options.outHeight > 0 ? new Point(options.outWidth, options.outHeight) : null;
    }

    /**
     * Returns null if the file is not an image or the decode fails; the result keeps the aspect
     * ratio and never exceeds maxWidth by maxHeight.
     */
    public static Bitmap resizeImage(String imgPath, int maxWidth, int maxHeight) {
        final Point imgSize = getImageSize(imgPath);

        if (imgSize == null) {
            return null;
        } else  {
            BitmapFactory.Options options = new BitmapFactory.Options( );
            // Power-of-two sampling leaves the result at or above the requested size on one side,
            // so the decoded image is then scaled down to fit.
            options.inSampleSize = calcSampleSize(imgSize.x, imgSize.y, maxWidth, maxHeight);
            final Bitmap image = BitmapFactory.decodeFile(imgPath, options);
            // Images that already fit are returned as decoded, never enlarged.
            if (image == null || (image.getWidth() <= maxWidth && image.getHeight() <= maxHeight)) {
                return image;
            }
            // The tighter of the two ratios wins, so both sides fit: a 2000x1500 decode into
            // 1000x1000 gives min(0.5, 0.667) = 0.5, so the result is 1000x750.
            final float scale = Math.min((float) maxWidth / image.getWidth(), (float) maxHeight / image.getHeight());
            // The floor of 1 keeps very thin images from rounding to a zero side, which
            // createScaledBitmap rejects.
            return Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * scale)),
                    Math.max(1, Math.round(image.getHeight() * scale)), true);
        }
    }

    public static boolean resizeImage(String srcPath, String destPath, int maxWidth, int maxHeight) {
        final Bitmap image = resizeImage(srcPath, maxWidth, maxHeight);
        // Nothing is written when decoding fails.
        return image != null && saveBitmap(image, destPath);
    }

    public static boolean saveBitmap(Bitmap bitmap, String destPath) {
        try {
            final FileOutputStream fos = new FileOutputStream(destPath);
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            final boolean result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            return result;
        } catch (IOException ex) {
            return false;
        }
    }

    // Largest power of two that keeps both dimensions above the requested size
    public static int calcSampleSize(int w, int h, int maxW, int maxH) {
        int sampleSize = 1;
        // Example: 4000x3000 into 1000x1000 doubles to 2 because 2000 and 1500 both exceed 1000,
        // then stops because 4000/4 = 1000 is not above 1000, giving 2.
        while (w / (sampleSize * 2) > maxW && h / (sampleSize * 2) > maxH) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
