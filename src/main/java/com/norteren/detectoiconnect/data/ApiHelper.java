package com.norteren.detectoiconnect.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

import b.a.a.m;
import b.a.a.n;
import b.a.a.v.k;

public class ApiHelper {
    private static ApiHelper instance;
    private n requestQueue;
    private static Context appContext;

    private ApiHelper(Context context) {
        appContext = context;
        requestQueue = getRequestQueue();
        k imageLoader = new k(requestQueue,new k.a_2() {
            private final LruCache<String, Bitmap> cache = new LruCache<>(20);
        });
    }

    public static synchronized ApiHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ApiHelper(context);
        }
        return instance;
    }

    public n getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = b.a.a.v.n.a(appContext.getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(m<T> req) {

        Log.e("ApiHelper", "request:" + req.s().toString());

        getRequestQueue().a(req);
    }

}
