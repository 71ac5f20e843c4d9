/*
 * Sends a Volley request and turns its JSON reply into an object of the given class with Gson,
 * handing that object to the listener. The POST constructor carries a UTF-8 JSON body and the GET
 * constructor carries none. Decoding or mapping failures are reported as a ParseError to the error
 * listener.
 */
package com.ralvilia.ipuke.network;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

/**
 * A request whose reply is JSON, parsed with Gson into the given class. With a body it is a POST
 * of that JSON; without one it is a GET.
 */
public class IPukeGsonRequest<T> extends Request<T> {

    private static final String CONTENT_TYPE = "application/json; charset=utf-8";

    /**
     * Each request has its own Gson instance.
     */
    private final Gson mGson = new Gson();
    private final Class<T> mClazz;
    /**
     * Null for a GET, which makes getBody return no body.
     */
    private final String mJsonBody;
    private final Response.Listener<T> mListener;

    /**
     * POSTs jsonBody to url.
     */
    public IPukeGsonRequest(Context context, String url, String jsonBody, Class<T> clazz,
                            Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        mClazz = clazz;
        mJsonBody = jsonBody;
        mListener = listener;
    }

    /**
     * GETs url.
     */
    public IPukeGsonRequest(Context context, String url, Class<T> clazz,
                            Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        mClazz = clazz;
        mJsonBody = null;
        mListener = listener;
    }

    @Override
    public String getBodyContentType() {
        return CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() {
        try {
            // The UTF-8 charset is always present in Java, so the catch below is not expected to
            // run.
            return mJsonBody == null ? null : mJsonBody.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // JSON is UTF-8 unless the reply names another charset.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            // The server's cache headers are kept with the result, so Volley's disk cache follows
            // them. JSON that does not fit mClazz throws JsonSyntaxException and becomes a
            // ParseError.
            return Response.success(mGson.fromJson(json, mClazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // Volley's default delivery runs this on the main thread, after parseNetworkResponse has
        // succeeded on a worker.
        mListener.onResponse(response);
    }
}
