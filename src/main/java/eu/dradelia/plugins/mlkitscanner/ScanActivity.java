/*
 * Runs a full-screen barcode scanner: onCreate sets texts, colour and an optional timeout from the
 * intent extras, onResume opens the chosen camera and feeds each preview frame to a ZXing reader,
 * and onPause frees the camera. The first frame that decodes, a tap on cancel or the timeout calls
 * finishWith, which sets the result and finishes the activity. The static fa lets code outside
 * reach the running scanner.
 */
package eu.dradelia.plugins.mlkitscanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * Shows the camera preview under the scanner's viewport and reads barcodes from its frames. It
 * finishes with RESULT_OK and the extras "code" and "finishReason": the code read (success), or ""
 * when the user cancels or cancelTimeout runs out; back finishes it with RESULT_CANCELED.
 */
public class ScanActivity extends Activity {
    private static final String TAG = "ScanActivity";

    /** The running scanner, so the plugin's stop can finish it. */
    public static ScanActivity fa;

    /**
     * Reused for each frame and reset after every attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * Main-thread handler that owns the timeout, so onDestroy can cancel it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            finishWith("", FinishReason.TIMEOUT);
        }
    };
    private SurfaceView preview;
    private Camera camera;
    private int frameWidth;
    private int frameHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set on every create, so it names the latest scanner created.
        fa = this;
        setContentView(R.layout.activity_scan);
        Intent intent = getIntent();
        String instructionText = intent.getStringExtra("instructionText");
        String cancelText = intent.getStringExtra("cancelText");
        String backgroundColor = intent.getStringExtra("backgroundColor");
        // cancelTimeout is in milliseconds; 0, the default when absent, or less means no timeout.
        int cancelTimeout = intent.getIntExtra("cancelTimeout", 0);

        preview = findViewById(R.id.scan_preview);
        ((TextView) findViewById(R.id.scan_instruction)).setText(instructionText);
        Button cancel = findViewById(R.id.scan_cancel);
        // Without a cancelText extra the button shows the string resource scan_cancel.
        cancel.setText(cancelText != null ? cancelText : getString(R.string.scan_cancel));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith("", FinishReason.CANCELLED);
            }
        });
        if (backgroundColor != null) {
            // Color.parseColor takes forms such as "#RRGGBB" and throws IllegalArgumentException
            // for text it cannot read.
            findViewById(R.id.scan_viewport).setBackgroundColor(Color.parseColor(backgroundColor));
        }
        if (cancelTimeout > 0) {
            handler.postDelayed(timeout, cancelTimeout);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only "back" selects the back camera; a missing or other value selects the front one. If
        // no camera faces that way, camera 0 is used.
        int facing = "back".equals(getIntent().getStringExtra("cameraPosition")) ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        int cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                cameraId = id;
                break;
            }
        }
        camera = Camera.open(cameraId);
        Camera.Size size = camera.getParameters().getPreviewSize();
        frameWidth = size.width;
        frameHeight = size.height;
        try {
            // The surface may not exist yet at resume, so the display is set here and again in
            // surfaceCreated once it does.
            camera.setPreviewDisplay(preview.getHolder());
        } catch (IOException e) {
            Log.e(TAG, "cannot show the preview", e);
        }
        preview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    if (camera != null) {
                        camera.setPreviewDisplay(holder);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "cannot show the preview", e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera c) {
                readBarcode(data);
            }
        });
        camera.startPreview();
    }

    @Override
    protected void onPause() {
        // The callback is cleared before release so no frame arrives for a freed camera.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removes a pending timeout, so it cannot finish an activity that is already gone.
        handler.removeCallbacks(timeout);
        super.onDestroy();
    }

    /** The open camera, or null while the scanner is not in front. */
    public Camera getCamera() {
        return camera;
    }

    private void readBarcode(byte[] data) {
        // Frames can still arrive after finishWith until onPause; this keeps a second result from
        // being set.
        if (isFinishing()) {
            return;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, frameWidth, frameHeight, 0, 0, frameWidth, frameHeight, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            finishWith(result.getText(), FinishReason.SUCCESS);
        } catch (ReaderException e) {
            // no code in this frame
        } finally {
            reader.reset();
        }
    }

    /**
     * Every finish through here is RESULT_OK; the reason, not the result code, tells success,
     * cancel and timeout apart, with code "" for the latter two.
     */
    private void finishWith(String code, FinishReason reason) {
        Intent data = new Intent();
        data.putExtra("code", code);
        data.putExtra("finishReason", reason.reason);
        setResult(RESULT_OK, data);
        finish();
    }
}
