package com.ralvilia.ipuke.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * Holds the app's one Volley request queue, made and started on the first getInstance call from
 * the application context.
 */
public class VolleyHelper {

    private static final String DECKS_API = "https://decks-api.example";

    /**
     * Java system property that, when set, replaces the decks API address, e.g.
     * "http://127.0.0.1:40123".
     */
    private static final String DECKS_API_PROPERTY = "decks.api";

    private static VolleyHelper sInstance;

    private RequestQueue mRequestQueue;

    private VolleyHelper(Context context) {
        HurlStack stack = new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                return VolleyHelper.rewriteUrl(originalUrl);
            }
        });
        File cacheDir = new File(context.getApplicationContext().getCacheDir(), "volley");
        mRequestQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(stack));
        mRequestQueue.start();
    }

    /**
     * The address a request goes to: the decks API setting, read for every request so it may
     * change after the queue is made, or the URL as given.
     */
    public static String rewriteUrl(String originalUrl) {
        String decksApi = System.getProperty(DECKS_API_PROPERTY);
        if (decksApi != null && originalUrl.startsWith(DECKS_API)) {
            return decksApi + originalUrl.substring(DECKS_API.length());
        }
        return originalUrl;
    }

    public static synchronized VolleyHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VolleyHelper(context);
        }
        return sInstance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }
}
