/*
 * Volley string request whose body is its params map written as one UTF-8 JSON object, with a
 * matching content type. The reply still reaches the listener as a string.
 */
package com.norteren.detectoiconnect.data;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A string request that posts its params as one JSON object body.
 */
public class JsonPostRequest extends StringRequest {
    private final Map<String, String> params;

    public JsonPostRequest(int method, String url, Map<String, String> params,
                           Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.params = params;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        // Every value goes in as a JSON string, since the map holds only strings.
        return new JSONObject(params).toString().getBytes(StandardCharsets.UTF_8);
    }
}
