/*
 * Volley request that sends an optional JSON body and parses the reply as a JSONObject. Both
 * constructors pass every argument straight to JsonObjectRequest. The shorter one leaves the HTTP
 * method to Volley, which uses GET when jsonRequest is null and POST otherwise.
 */
package com.velvarex.bakuchomeasure.util;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;

import org.json.JSONObject;

public class JsonObjectRequestBasicAuth extends JsonObjectRequest {

    public JsonObjectRequestBasicAuth(int method, String url
            , JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    public JsonObjectRequestBasicAuth(String url, JSONObject jsonRequest
            , Response.Listener<JSONObject> listener
            , Response.ErrorListener errorListener) {
        super(url, jsonRequest, listener, errorListener);
    }

    /**
     * Returns the parent request's headers unchanged, so a request built here carries the same
     * headers as a plain JsonObjectRequest.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return super.getHeaders();
    }



}
