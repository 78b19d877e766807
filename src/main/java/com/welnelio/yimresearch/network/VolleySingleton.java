package com.welnelio.yimresearch.network;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.welnelio.yimresearch.MyApplication;

/**
 * The app's one Volley queue and the ImageLoader on top of it.
 *
 * When the JVM system property yimresearch.server names a server (e.g. http://127.0.0.1:8123),
 * every request goes there instead: scheme, host and port are replaced, path and query kept. The
 * property is read on each request; unset, URLs are used as given.
 */
public class VolleySingleton {
    public static final String SERVER_PROPERTY = "yimresearch.server";

    private static VolleySingleton sInstance;
    private final RequestQueue mRequestQueue;
    private final ImageLoader mImageLoader;

    private VolleySingleton() {
        mRequestQueue = Volley.newRequestQueue(MyApplication.getAppContext(), new HurlStack(VolleySingleton::toServer));
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            private final LruCache<String, Bitmap> cache = new LruCache<>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    public static synchronized VolleySingleton getInstance() {
        if (sInstance == null) {
            sInstance = new VolleySingleton();
        }
        return sInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    /**
     * "https://survey-portal.example/public/api/point?page=1" with the property set to
     * "http://127.0.0.1:8123" becomes "http://127.0.0.1:8123/public/api/point?page=1".
     */
    static String toServer(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        int scheme = url.indexOf("://");
        if (server == null || server.isEmpty() || scheme < 0) {
            return url;
        }
        int rest = scheme + 3;
        while (rest < url.length() && "/?#".indexOf(url.charAt(rest)) < 0) {
            rest++;
        }
        return server.replaceAll("/+$", "") + url.substring(rest);
    }
}
