package eu.dradelia.dradelia.inklokken;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.Camera;

import org.robolectric.shadows.ShadowCamera;

/** Plays the phone's cameras under Robolectric: which cameras there are, and what they see. */
public final class Device {
    private Device() {
    }

    /** A back camera (id 0) and a front camera (id 1), both mounted at orientation degrees. */
    public static void addCameras(int orientation) {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = orientation;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = orientation;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
    }

    /** Shows picture to camera as one preview frame, scaled to the preview size. */
    public static void show(Camera camera, Bitmap picture) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(nv21(Bitmap.createScaledBitmap(picture, size.width, size.height, true)));
    }

    /** The picture as an NV21 frame: the Y plane, then V and U for each 2x2 block. */
    public static byte[] nv21(Bitmap picture) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] argb = new int[width * height];
        picture.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = argb[y * width + x];
                int r = (color >> 16) & 0xff, g = (color >> 8) & 0xff, b = color & 0xff;
                frame[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (y % 2 == 0 && x % 2 == 0) {
                    int uv = width * height + (y / 2) * width + x;
                    frame[uv] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    frame[uv + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return frame;
    }
}
