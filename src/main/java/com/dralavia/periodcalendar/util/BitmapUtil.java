package com.dralavia.periodcalendar.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap helpers for downloaded images.
 */
public class BitmapUtil {
    /** Longest side, in pixels, a compressed bitmap is sampled down to (at least). */
    private static final int MAX_SIDE = 200;

    /**
     * A smaller copy of the bitmap (sampled down to about MAX_SIDE, stored as JPEG quality 80),
     * independent of the source, which the caller may recycle.
     */
    public static Bitmap compressBitmap(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        byte[] data = out.toByteArray();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, Math.max(bitmap.getWidth(), bitmap.getHeight()) / MAX_SIDE);
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
