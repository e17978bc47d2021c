package eu.dradelia.dradelia.inklokken;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import eu.dradelia.capacitor.camera20face.CameraActivity;
import eu.dradelia.plugins.mlkitscanner.R;
import eu.dradelia.plugins.mlkitscanner.ScanActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/**
 * Starts MainActivity under Robolectric and plays the web page: each line of the calls file (its
 * path in the system property "calls") is one JSON object, run in order:
 * {"plugin":P,"method":M,"options":{...}} calls a plugin method;
 * {"user":"grant"|"deny"} sets how the user answers later permission prompts (grant at first);
 * {"user":"cancel"|"back"} taps the scanner's cancel button or presses back;
 * {"frame":PATH} shows the picture at PATH to the open camera as one preview frame;
 * {"wait":MS} lets MS milliseconds pass.
 * Every resolve, reject and event is printed as one JSON line. Android's part (permission prompts,
 * starting the scanner and handing its result back) is played in between.
 */
@RunWith(RobolectricTestRunner.class)
public class PageExample {
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String REQUEST_PERMISSIONS_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private ActivityController<MainActivity> main;
    private ActivityController<ScanActivity> scanner;
    private ShadowActivity.IntentForResult scannerStart;
    private boolean grant = true;

    public static void main(String[] args) {
        System.setProperty("calls", args[0]);
        Result result = JUnitCore.runClasses(PageExample.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        Device.addCameras(0);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Bridge bridge = main.get().getBridge();
        bridge.setPage(new Bridge.Page() {
            @Override
            public void onResult(PluginCall call, JSObject result, String error) {
                JSObject line = new JSObject().put("call", call.getPluginId() + "." + call.getMethodName());
                System.out.println(error == null ? line.put("resolve", result == null ? JSObject.NULL : result) : line.put("reject", error));
            }

            @Override
            public void onEvent(String target, String eventName, JSObject data) {
                System.out.println(new JSObject().put("event", eventName).put("from", target).put("data", data));
            }
        });
        for (String text : Files.readAllLines(new File(System.getProperty("calls")).toPath())) {
            if (text.isBlank()) {
                continue;
            }
            JSObject line = new JSObject(text);
            if (line.has("plugin")) {
                bridge.callPluginMethod(line.getString("plugin"), line.getString("method"), line.getJSObject("options"));
            } else if (line.has("frame")) {
                Camera camera = scanner != null ? scanner.get().getCamera() : ((CameraActivity) main.get().getFragmentManager().findFragmentById(20)).getCamera();
                Device.show(camera, BitmapFactory.decodeFile(line.getString("frame")));
            } else if ("cancel".equals(line.optString("user"))) {
                scanner.get().findViewById(R.id.scan_cancel).performClick();
            } else if ("back".equals(line.optString("user"))) {
                scanner.get().onBackPressed();
            } else if (line.has("user")) {
                grant = "grant".equals(line.getString("user"));
            }
            settle(line.optInt("wait", 300));
        }
    }

    /** Lets millis pass for the app's threads and the main looper, playing Android's part. */
    private void settle(long millis) throws InterruptedException {
        for (long waited = 0; waited <= millis; waited += 20) {
            playAndroid();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Answers a permission prompt as the user would, starts the scanner, hands back its result. */
    private void playAndroid() {
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        if (started != null && REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
            String[] permissions = started.intent.getStringArrayExtra(REQUEST_PERMISSIONS_NAMES);
            if (grant) {
                shadowOf(main.get().getApplication()).grantPermissions(permissions);
            } else {
                shadowOf(main.get().getApplication()).denyPermissions(permissions);
            }
            int[] results = new int[permissions.length];
            Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            main.get().onRequestPermissionsResult(started.requestCode, permissions, results);
        } else if (started != null) {
            scannerStart = started;
            scanner = Robolectric.buildActivity(ScanActivity.class, started.intent).setup();
        } else if (scanner != null && scanner.get().isFinishing()) {
            Activity finished = scanner.get();
            scanner.pause().stop().destroy();
            scanner = null;
            shadowOf(main.get()).receiveResult(scannerStart.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        }
    }
}
