/*
 * Volley image request whose two constructors pass every argument straight to ImageRequest. Its
 * only override returns the parent's headers, so it sends the same request a plain ImageRequest
 * would.
 */
package com.velvarex.bakuchomeasure.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

import java.util.Map;

public class ImageRequestBasicAuth extends ImageRequest {

    public ImageRequestBasicAuth(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight, Bitmap.Config decodeConfig,
            Response.ErrorListener errorListener) {
        super(url, listener, maxWidth, maxHeight, decodeConfig, errorListener);
    }

    public ImageRequestBasicAuth(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight, ImageView.ScaleType scaleType,
            Bitmap.Config decodeConfig, Response.ErrorListener errorListener) {
        super(url, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener);
    }

    /**
     * Returns the base request's headers as they are; any header added here would go with each
     * image fetch.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return super.getHeaders();
    }
}
