package com.velvarex.bakuchomeasure.util;

/**
 * Three no-argument callbacks an implementer receives, for touch down, touch up and drag.
 */
public interface ViewDraglListener {
    void onTouchDown();
    void onTouchUp();
    void onDrag();
}
