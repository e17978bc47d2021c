package eu.dradelia.capacitor.camera20face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;

/**
 * Turns a camera preview frame into an upright Bitmap, scaled down so that its longer side is at
 * most MAX_SIDE: the frame space that Camera20Face.calculateTransformedFaceRectangle maps back onto
 * the container.
 */
public class FrameToPicture {
    static final int MAX_SIDE = 800;

    /**
     * @param data the frame, in format (only NV21 is read; other formats give null)
     * @param degrees the clockwise rotation that makes the frame upright
     * @param isTablet and portrait describe the device and the container; degrees already holds
     *                 what they change about the picture
     */
    public Bitmap getBitmap(Context context, byte[] data, int format, int width, int height, int degrees, boolean isTablet, boolean portrait) {
        if (data == null || format != ImageFormat.NV21 || data.length < width * height * 3 / 2) {
            return null;
        }
        Bitmap frame = Bitmap.createBitmap(nv21ToArgb(data, width, height), width, height, Bitmap.Config.ARGB_8888);
        float scale = Math.min(1f, (float) MAX_SIDE / Math.max(width, height));
        if (degrees % 360 == 0 && scale == 1f) {
            return frame;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        matrix.postScale(scale, scale);
        Bitmap upright = Bitmap.createBitmap(frame, 0, 0, width, height, matrix, true);
        frame.recycle();
        return upright;
    }

    /** NV21: a full-size Y plane, then V and U interleaved at half resolution. */
    private static int[] nv21ToArgb(byte[] data, int width, int height) {
        int[] argb = new int[width * height];
        int frameSize = width * height;
        for (int row = 0; row < height; row++) {
            int uv = frameSize + (row >> 1) * width;
            for (int col = 0; col < width; col++) {
                int y = Math.max(0, (data[row * width + col] & 0xff) - 16);
                int v = (data[uv + (col & ~1)] & 0xff) - 128;
                int u = (data[uv + (col & ~1) + 1] & 0xff) - 128;
                int y1192 = 1192 * y;
                int r = clamp(y1192 + 1634 * v);
                int g = clamp(y1192 - 833 * v - 400 * u);
                int b = clamp(y1192 + 2066 * u);
                argb[row * width + col] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
        return argb;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(value, 262143);
    }
}
