package eu.dradelia.dradelia.inklokken;

import android.graphics.BitmapFactory;

import com.getcapacitor.JSObject;

import eu.dradelia.plugins.mlkitscanner.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * Starts MainActivity under Robolectric and plays the web page: each line of the calls file (its
 * path is the first argument) is one JSON object, run in order:
 * {"plugin":P,"method":M,"options":{...}} calls a plugin method;
 * {"user":"grant"|"deny"} sets how the user answers later permission prompts (grant at first);
 * {"user":"cancel"|"back"} taps the scanner's cancel button or presses back;
 * {"frame":PATH} shows the picture at PATH to the open camera as one preview frame;
 * {"wait":MS}, alone or on any line, lets MS milliseconds pass after it (300 otherwise).
 * Every resolve, reject and event is printed as one JSON line.
 */
@RunWith(RobolectricTestRunner.class)
public class PageExample {
    public static void main(String[] args) {
        System.setProperty("calls", args[0]);
        Result result = JUnitCore.runClasses(PageExample.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        Device.addCameras(0);
        Host host = new Host(true);
        for (String text : Files.readAllLines(new File(System.getProperty("calls")).toPath())) {
            if (text.isBlank()) {
                continue;
            }
            JSObject line = new JSObject(text);
            if (line.has("plugin")) {
                host.main.get().getBridge().callPluginMethod(line.getString("plugin"), line.getString("method"), line.getJSObject("options"));
            } else if (line.has("frame")) {
                Device.show(host.camera(), BitmapFactory.decodeFile(line.getString("frame")));
            } else if ("cancel".equals(line.optString("user"))) {
                host.scanner.get().findViewById(R.id.scan_cancel).performClick();
            } else if ("back".equals(line.optString("user"))) {
                host.scanner.get().onBackPressed();
            } else if (line.has("user")) {
                host.grant = "grant".equals(line.getString("user"));
            }
            host.settle(line.optInt("wait", 300));
        }
        host.close();
    }
}
