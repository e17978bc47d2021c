package eu.dradelia.capacitor.camera20face;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

/** Decodes the base64 images that the web page sends, with or without a data URL prefix. */
public class Base64Image {
    /** The decoded image, or null when the text is not base64 of an image. */
    public static Bitmap getBitmap(String base64) {
        if (base64 == null) {
            return null;
        }
        if (base64.startsWith("data:") && base64.contains(",")) {
            base64 = base64.substring(base64.indexOf(',') + 1);
        }
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
