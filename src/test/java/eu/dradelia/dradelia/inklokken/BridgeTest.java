/*
 * Checks that MainActivity's bridge carries results and rejections back to the page as Host
 * records them, covering plugin rejections, exceptions thrown inside a plugin method, unknown
 * methods and unknown plugins.
 */
package eu.dradelia.dradelia.inklokken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest extends HostedTest {

    @Test
    public void echoResolvesThroughMainActivity() throws Exception {
        JSObject line = host.call("Camera20Face", "echo", new JSObject().put("value", "hi"));
        // echo resolves with its options unchanged.
        assertEquals("{\"value\":\"hi\"}", line.getJSObject("resolve").toString());
    }

    @Test
    public void rejectionsReachThePage() throws Exception {
        // A plugin's own reject message reaches the page as it is.
        assertEquals("No biometric nobody", host.call("Camera20Face", "removeFace", new JSObject().put("uuid", "nobody")).getString("reject"));
        // removeFaces without "vectors" throws inside the plugin method
        assertTrue(host.call("Camera20Face", "removeFaces", new JSObject()).getString("reject").contains("\"vectors\" is null"));
        // An unknown method and an unknown plugin get different messages, naming the method or the
        // plugin.
        assertEquals("\"Camera20Face.fly()\" is not implemented on android", host.call("Camera20Face", "fly", new JSObject()).getString("reject"));
        assertEquals("\"Nope\" plugin is not implemented on android", host.call("Nope", "echo", new JSObject()).getString("reject"));
    }
}
