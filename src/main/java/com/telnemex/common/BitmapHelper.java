package com.telnemex.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Decodes image files to a bounded size and compresses bitmaps for upload.
 */
public class BitmapHelper {

    /**
     * Decodes the file so that the result is at most maxWidth wide and maxHeight high, keeping
     * its aspect ratio; -1 means no bound on that side. The file is first decoded with a power of
     * two sample size that keeps it at least as large as the bounds, then scaled down to fit.
     * Returns null when the file can't be decoded.
     */
    public static Bitmap decodeFile(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int width = options.outWidth;
        int height = options.outHeight;
        if (width <= 0 || height <= 0) {
            return null;
        }
        float scale = 1;
        if (maxWidth > 0 && width > maxWidth) {
            scale = Math.min(scale, (float) maxWidth / width);
        }
        if (maxHeight > 0 && height > maxHeight) {
            scale = Math.min(scale, (float) maxHeight / height);
        }
        int sampleSize = 1;
        while (sampleSize * 2 * scale <= 1) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null || scale == 1) {
            return bitmap;
        }
        int targetWidth = Math.max(1, Math.round(width * scale));
        int targetHeight = Math.max(1, Math.round(height * scale));
        if (bitmap.getWidth() <= targetWidth && bitmap.getHeight() <= targetHeight) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * JPEG bytes of the bitmap, at the highest quality (100, 90, ... 10) whose size is at most
     * maxBytes; if even quality 10 is larger, those bytes are returned.
     */
    public static byte[] compress2ByteArray(Bitmap bitmap, int maxBytes) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
        while (output.size() > maxBytes && quality > 10) {
            quality -= 10;
            output.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
        }
        return output.toByteArray();
    }
}
