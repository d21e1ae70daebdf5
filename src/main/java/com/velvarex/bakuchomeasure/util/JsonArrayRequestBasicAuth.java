/*
 * Volley JSON array request whose constructors hand all arguments to JsonArrayRequest. It differs
 * only by overriding getHeaders, which returns the parent's headers.
 */
package com.velvarex.bakuchomeasure.util;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.Map;

import org.json.JSONArray;

public class JsonArrayRequestBasicAuth extends JsonArrayRequest {

    public JsonArrayRequestBasicAuth(String url,
            Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    public JsonArrayRequestBasicAuth(int method, String url, JSONArray jsonRequest,
            Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    /**
     * Passes the base headers through as they are; extra headers placed here would go with each
     * request.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return super.getHeaders();
    }
}
