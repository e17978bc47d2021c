// Stand-in for Google Play services vision's Face (the real one needs the device's Play
// services): only the members MotionDetector calls.
package com.google.android.gms.vision.face;

import android.graphics.PointF;

/** A face found in a frame: its box's top-left corner and size, in the upright frame. */
public class Face {
    private final PointF position;
    private final float width;
    private final float height;

    Face(PointF position, float width, float height) {
        this.position = position;
        this.width = width;
        this.height = height;
    }

    public PointF getPosition() {
        return position;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
