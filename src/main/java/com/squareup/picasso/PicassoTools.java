package com.squareup.picasso;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;

/**
 * One Picasso for the app, whose memory cache can drop the images of a single uri.
 */
public class PicassoTools {

    private static Picasso picasso;
    private static CustomLruCache cache;

    public static synchronized Picasso getPicasso(Context context) {
        if (picasso == null) {
            cache = new CustomLruCache(context.getApplicationContext());
            picasso = new Picasso.Builder(context.getApplicationContext()).memoryCache(cache).build();
        }
        return picasso;
    }

    /**
     * Drops every cached image made from the uri (keys are the uri, a line break, then options).
     */
    public static synchronized void clear(Uri uri) {
        if (cache == null) {
            return;
        }
        String prefix = uri.toString() + '\n';
        synchronized (cache) {
            for (String key : new ArrayList<String>(cache.map.keySet())) {
                if (key.startsWith(prefix)) {
                    cache.remove(key);
                }
            }
        }
    }
}
