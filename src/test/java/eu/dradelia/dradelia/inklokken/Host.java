package eu.dradelia.dradelia.inklokken;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import eu.dradelia.capacitor.camera20face.CameraActivity;
import eu.dradelia.plugins.mlkitscanner.ScanActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs MainActivity under Robolectric as the web page sees it: calls plugin methods through the
 * bridge and keeps every result and event as a JSON line ({"call","resolve"|"reject"} or
 * {"event","from","data"}). In between it plays Android's part: the user at a permission prompt,
 * starting the scanner for a result and handing the result back.
 */
public class Host implements Bridge.Page {
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String REQUEST_PERMISSIONS_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String REQUEST_PERMISSIONS_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    public final ActivityController<MainActivity> main;
    public final List<JSObject> lines = new ArrayList<>();
    /** How the user answers the next permission prompts. */
    public boolean grant = true;
    public ActivityController<ScanActivity> scanner;
    private ShadowActivity.IntentForResult scannerStart;
    private final boolean print;

    public Host(boolean print) {
        this.print = print;
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().getBridge().setPage(this);
    }

    @Override
    public void onResult(PluginCall call, JSObject result, String error) {
        JSObject line = new JSObject().put("call", call.getPluginId() + "." + call.getMethodName());
        add(error == null ? line.put("resolve", result == null ? JSObject.NULL : result) : line.put("reject", error));
    }

    @Override
    public void onEvent(String target, String eventName, JSObject data) {
        add(new JSObject().put("event", eventName).put("from", target).put("data", data));
    }

    private synchronized void add(JSObject line) {
        lines.add(line);
        if (print) {
            System.out.println(line);
        }
    }

    /** Calls method of plugin and returns its result line, waiting up to 2 s for it. */
    public JSObject call(String plugin, String method, JSObject options) throws InterruptedException {
        int from = lines.size();
        main.get().getBridge().callPluginMethod(plugin, method, options);
        for (int waited = 0; waited < 2000; waited += 20) {
            settle(0);
            JSObject line = result(plugin + "." + method);
            if (line != null && lines.indexOf(line) >= from) {
                return line;
            }
        }
        return null;
    }

    /** The latest result line of a call to name ("Plugin.method"), or null. */
    public synchronized JSObject result(String name) {
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (name.equals(lines.get(i).optString("call"))) {
                return lines.get(i);
            }
        }
        return null;
    }

    /** The events named eventName so far. */
    public synchronized List<JSObject> events(String eventName) {
        List<JSObject> events = new ArrayList<>();
        for (JSObject line : lines) {
            if (eventName.equals(line.optString("event"))) {
                events.add(line.getJSObject("data"));
            }
        }
        return events;
    }

    /** The open camera: the scanner's while it runs, else Camera20Face's. */
    public Camera camera() {
        if (scanner != null) {
            return scanner.get().getCamera();
        }
        CameraActivity fragment = (CameraActivity) main.get().getFragmentManager().findFragmentById(20);
        return fragment == null ? null : fragment.getCamera();
    }

    /** Lets millis pass for the app's threads and the main looper, playing Android's part. */
    public void settle(long millis) throws InterruptedException {
        for (long waited = 0; waited <= millis; waited += 20) {
            playAndroid();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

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
            // As Android does: through the request's result, which also ends the request.
            Intent answer = new Intent().putExtra(REQUEST_PERMISSIONS_NAMES, permissions).putExtra(REQUEST_PERMISSIONS_RESULTS, results);
            shadowOf(main.get()).receiveResult(started.intent, Activity.RESULT_OK, answer);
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

    /** Closes the app, which releases the cameras and pauses recognition. */
    public void close() {
        if (scanner != null) {
            scanner.pause().stop().destroy();
        }
        main.pause().stop().destroy();
    }
}
