package com.squareup.picasso;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Cache whose entries can also be dropped one key at a time from outside the normal eviction path.
 */
public class CustomLruCache extends LruCache {

    public CustomLruCache(Context context) {
        super(context);
    }

    public CustomLruCache(int maxSize) {
        super(maxSize);
    }

    @Override
    public Bitmap get(String key) {
        return super.get(key);
    }

    public synchronized void remove(String key) {
        try {
            // Removing straight from the map skips LruCache's own bookkeeping, so its private
            // counters are corrected by hand below, under the lock that LruCache's methods take.
            final Bitmap oldValue = map.remove(key);
            // Keep the private size and eviction counters of LruCache in sync
            Field size = LruCache.class.getDeclaredField("size");
            size.setAccessible(true);
            Integer sizeValue = (Integer) size.get(this);
            sizeValue -= Utils.getBitmapBytes(oldValue);
            size.set(this, sizeValue);

            Field evictionCount = LruCache.class.getDeclaredField("evictionCount");
            evictionCount.setAccessible(true);
            Integer evictionCountValue = (Integer) evictionCount.get(this);
            // A manual removal is counted as an eviction.
            evictionCountValue++;
            evictionCount.set(this, evictionCountValue);
        } catch (Exception e) {
            // Any reflection failure is only logged; the caller is not told.
            Log.e("ismplayer", e.toString());
        }
    }
}
