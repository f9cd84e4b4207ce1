/*
 * Caches decoded drawable resources in a static map keyed by resource id, so each resId is decoded
 * once per process. It is decoded again only when the cached bitmap is missing or has been
 * recycled.
 */
package com.dralavia.periodcalendar.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;

/**
 * Bitmap缓存工具类
 */
public class BitmapCache {
    private static HashMap<Integer, Bitmap> bitmapCache = new HashMap<Integer, Bitmap>();

    public static Bitmap loadBitmap(Context context, int resId) {
        Bitmap bitmap = bitmapCache.get(resId);
        if (bitmap == null || bitmap.isRecycled()) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
             // When the first decode gives null, a second decode is tried. A null result is still
             // put in the map, so the next call decodes again.
             if (bitmap == null) {
                 bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
             }
            bitmapCache.put(resId, bitmap);
        }

        return bitmap;
    }

}
