/*
 * Volley request that returns the response body as a String. Both constructors pass all arguments
 * to StringRequest, and the shorter one makes a GET request.
 */
package com.velvarex.bakuchomeasure.util;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

public class StringRequestBasicAuth extends StringRequest {


    public StringRequestBasicAuth(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    public StringRequestBasicAuth(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    /**
     * Returns the parent request's headers unchanged.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return super.getHeaders();
    }



}
