/*
 * Loads an image from a URL into a view through the shared Volley ImageLoader, falling back to a
 * given drawable resource when loading fails. Each overload returns at once on a null or empty
 * URL. The ImageView overload follows 301, 302 and 303 redirects by calling itself again with the
 * Location header. The CircularImageView overload tolerates a null view and catches any
 * RuntimeException raised while starting the request or updating the view.
 */
package com.welnelio.yimresearch.requestors;

import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.pkmmte.view.CircularImageView;
import com.welnelio.yimresearch.network.VolleySingleton;

public class LoadImage {
    /**
     * Taken from VolleySingleton when the class is first used, so both overloads share one loader
     * and its cache.
     */
    public static ImageLoader mImageLoader = VolleySingleton.getInstance().getImageLoader();

    public static void load(String url, final ImageView imageView, final int defaultImage) {
        if (url == null || url.equals("")) return;

        mImageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // The loader can call this first with an immediate response that holds no bitmap
                // yet, so the view keeps its current image until a bitmap arrives.
                if (response.getBitmap() != null) {
                    imageView.setImageBitmap(response.getBitmap());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // A null networkResponse means no HTTP reply came back, for example a timeout or
                // no connection.
                if(error.networkResponse == null){
                    //(default) image image_placeholder when error occurred.
                    imageView.setImageResource(defaultImage);

                }else {
                    int statusCode = error.networkResponse.statusCode;
                    // For example, a 302 reply re-runs load with its Location header; if that
                    // header is missing, the null check ends the chain.
                    if (301 == statusCode || 302 == statusCode || 303 == statusCode) {
                        //follow the redirect to get image again
                        load(error.networkResponse.headers.get("Location"), imageView, defaultImage);
                    } else {
                        imageView.setImageResource(defaultImage);
                    }
                }
            }
        });
    }

    public static void load(String url, final CircularImageView imageView, final int defaultImage) {
        if (url == null || url.equals("")) return;
        try {
            mImageLoader.get(url, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    try {
                        // The view is checked here because the listener may run after the caller
                        // passed in a null view.
                        if (imageView != null && response.getBitmap() != null) {
                            imageView.setImageBitmap(response.getBitmap());
                        }
                    }catch (RuntimeException e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        if (imageView != null) {
                            imageView.setImageResource(defaultImage);
                        }
                    }catch (RuntimeException e){
                        e.printStackTrace();
                    }
                }
            });
        }catch (RuntimeException e){
            e.printStackTrace();
        }
    }
}
