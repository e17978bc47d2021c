/*
 * Draws the test bitmaps. Every picture starts from blank, an ARGB_8888 bitmap filled with the
 * light grey. square and face paint the dark shade and lighter rectangles on it with a Canvas, and
 * qr copies a ZXing QR matrix in pixel by pixel. base64 turns any of them into PNG text.
 */
package eu.dradelia.dradelia.inklokken;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;

/** Pictures for the tests, drawn on a light background. */
public final class Pictures {
    private static final int LIGHT = Color.rgb(220, 220, 220);
    private static final int DARK = Color.rgb(50, 45, 40);

    private Pictures() {
    }

    public static Bitmap blank(int width, int height) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(LIGHT);
        return picture;
    }

    /** A plain dark square. */
    public static Bitmap square(int width, int height, int left, int top, int size) {
        Bitmap picture = blank(width, height);
        new Canvas(picture).drawRect(left, top, left + size, top + size, paint(DARK));
        return picture;
    }

    /** A dark face of size x size at left, top; person 0 and 1 have different features. */
    public static Bitmap face(int person, int width, int height, int left, int top, int size) {
        Bitmap picture = square(width, height, left, top, size);
        Canvas canvas = new Canvas(picture);
        Paint light = paint(Color.rgb(190, 180, 170));
        // Each row is one rectangle as fractions of size: left, top, right, bottom. Person 0 gets
        // three small bars and any other number two crossing bars. With left 100 and size 90, the
        // first bar of person 0 spans x 115.3 to 133.3.
        float[][] features = person == 0
                ? new float[][] {{0.17f, 0.21f, 0.37f, 0.33f}, {0.62f, 0.21f, 0.82f, 0.33f}, {0.3f, 0.7f, 0.7f, 0.8f}}
                : new float[][] {{0.1f, 0.46f, 0.9f, 0.54f}, {0.42f, 0.08f, 0.57f, 0.92f}};
        for (float[] f : features) {
            canvas.drawRect(left + f[0] * size, top + f[1] * size, left + f[2] * size, top + f[3] * size, light);
        }
        return picture;
    }

    public static Bitmap qr(String text, int width, int height) throws WriterException {
        // Asks for a square two thirds of the height, by integer division, so 480 gives 320. The
        // matrix that comes back must still fit the picture, or setPixel below throws.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height * 2 / 3, height * 2 / 3);
        Bitmap picture = blank(width, height);
        // Centres the matrix: a 320-pixel matrix in a 640 x 480 picture starts at 160, 80.
        int left = (width - matrix.getWidth()) / 2, top = (height - matrix.getHeight()) / 2;
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                picture.setPixel(left + x, top + y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return picture;
    }

    public static String base64(Bitmap picture) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality 100. NO_WRAP keeps the text on one line.
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    private static Paint paint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        return paint;
    }
}
