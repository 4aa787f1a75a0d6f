/*
 * Keeps one process-wide Volley request queue that the rest of the app reaches through getInstance
 * and addToRequestQueue. The first getInstance call stores the given context and builds the queue
 * from its application context. Later calls return that same instance and ignore their argument.
 * The constructor also builds an image loader backed by a 20-entry in-memory bitmap cache keyed by
 * URL.
 */
package com.norteren.detectoiconnect.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class ApiHelper {
    private static ApiHelper instance;
    private RequestQueue requestQueue;
    /**
     * Static and assigned only by the constructor; getRequestQueue reads it when it builds the
     * queue.
     */
    private static Context appContext;

    private ApiHelper(Context context) {
        appContext = context;
        // appContext must be assigned before this call, because getRequestQueue builds the queue
        // from it.
        requestQueue = getRequestQueue();
        ImageLoader imageLoader = new ImageLoader(requestQueue,new ImageLoader.ImageCache() {
            // With the default sizeOf, LruCache counts entries, so at most 20 bitmaps are held and
            // the least recently used one is evicted first.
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

    /**
     * The web portal's address, from the system property "portal.address".
     */
    public static String portalAddress() {
        // When the property is unset, the built-in default is returned. Callers append paths such
        // as /webportal/api/weight/read directly to this value.
        return System.getProperty("portal.address", "https://203.0.113.10");
    }

    /**
     * Synchronized so that two threads making the first call at once cannot each construct an
     * instance.
     */
    public static synchronized ApiHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ApiHelper(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built from the application context, so the queue is bound to the application rather
            // than to whichever component's context was passed in.
            requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {

        Log.e("ApiHelper", "request:" + req.getUrl());

        getRequestQueue().add(req);
    }

}
