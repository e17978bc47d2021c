package eu.dradelia.dradelia.inklokken;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import eu.dradelia.capacitor.camera20face.Camera20Face;
import eu.dradelia.plugins.mlkitscanner.MlKitScannerPlugin;

/** The app's start: the web page with the two native plugins. */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(Camera20Face.class);
        registerPlugin(MlKitScannerPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
