/*
 * Tests the MlKitScanner plugin's scanBarcode through the hosted app. scan calls the method on the
 * bridge and lets the host run until the scanner activity is up. Frames are then shown to the
 * host's camera, or the buttons are pressed. result lets more time pass and reads what the page
 * got for the call: an object holding a resolve object or a reject string, or null while nothing
 * has come. Permission answers follow host.grant, which one test sets to false before scanning.
 */
package eu.dradelia.plugins.mlkitscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.getcapacitor.JSObject;

import eu.dradelia.dradelia.inklokken.Device;
import eu.dradelia.dradelia.inklokken.HostedTest;
import eu.dradelia.dradelia.inklokken.Pictures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest extends HostedTest {

    /** Starts scanBarcode; the host answers the permission prompt and starts the scanner. */
    private void scan(JSObject options) throws InterruptedException {
        host.main.get().getBridge().callPluginMethod("MlKitScanner", "scanBarcode", options);
        host.settle(100);
    }

    private JSObject result() throws InterruptedException {
        host.settle(100);
        return host.result("MlKitScanner.scanBarcode");
    }

    @Test
    public void readsACodeWithTheGivenOptions() throws Exception {
        scan(new JSObject().put("instructionText", "Scan your badge"));
        // With only instructionText given, the other extras carry the plugin's defaults: no cancel
        // text, the front camera, a 15000 ms timeout and a translucent dark background. The button
        // then falls back to the label Cancel.
        Intent intent = host.scanner.get().getIntent();
        assertEquals("Scan your badge", intent.getStringExtra("instructionText"));
        assertNull(intent.getStringExtra("cancelText"));
        assertEquals("front", intent.getStringExtra("cameraPosition"));
        assertEquals(15000, intent.getIntExtra("cancelTimeout", 0));
        assertEquals("#DD333333", intent.getStringExtra("backgroundColor"));
        assertEquals("Scan your badge", ((TextView) host.scanner.get().findViewById(R.id.scan_instruction)).getText().toString());
        assertEquals("Cancel", ((TextView) host.scanner.get().findViewById(R.id.scan_cancel)).getText().toString());

        // A blank frame holds no code, so no result has been sent yet.
        Device.show(host.camera(), Pictures.blank(640, 480));
        assertNull(result());
        Device.show(host.camera(), Pictures.qr("HELLO-42", 640, 480));
        assertEquals("{\"code\":\"HELLO-42\",\"finishReason\":\"success\"}", result().getJSObject("resolve").toString());
    }

    @Test
    public void cancelTimeoutAndBack() throws Exception {
        scan(new JSObject().put("cancelText", "Stop"));
        TextView cancel = host.scanner.get().findViewById(R.id.scan_cancel);
        assertEquals("Stop", cancel.getText().toString());
        cancel.performClick();
        assertEquals("{\"code\":\"\",\"finishReason\":\"cancelled\"}", result().getJSObject("resolve").toString());

        // With a 1000 ms timeout the scanner is still there after 100 + 500 ms. It has finished
        // with timeout by 100 + 500 + 700 + 100 ms.
        scan(new JSObject().put("cancelTimeout", 1000));
        host.settle(500);
        assertTrue(host.scanner != null);
        host.settle(700);
        assertEquals("{\"code\":\"\",\"finishReason\":\"timeout\"}", result().getJSObject("resolve").toString());

        scan(new JSObject());
        // Back sends no finishReason: the call is rejected with the activity's cancel message.
        host.scanner.get().onBackPressed();
        assertEquals("Activity canceled", result().getString("reject"));
    }

    @Test
    public void rejectsWithoutCameraPermission() throws Exception {
        host.grant = false;
        scan(new JSObject());
        // A denied prompt never starts the scanner activity.
        assertNull(host.scanner);
        assertEquals("The scanner needs permission to use the camera", result().getString("reject"));
    }

    @Test
    public void stopFinishesTheScanner() throws Exception {
        scan(new JSObject());
        // stop resolves its own call, and the pending scanBarcode is rejected as if the activity
        // was cancelled.
        assertTrue(host.call("MlKitScanner", "stop", new JSObject()).has("resolve"));
        assertEquals("Activity canceled", result().getString("reject"));
    }
}
