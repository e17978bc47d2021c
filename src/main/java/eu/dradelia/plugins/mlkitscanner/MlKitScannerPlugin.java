/*
 * Exposes a barcode scan to the JavaScript side as a Capacitor plugin. scanBarcode checks camera
 * permission first. If permission is missing, it requests it, and the named permission callback
 * either starts the scan or rejects. Scanning saves the call and launches ScanActivity with the
 * caller's options. The activity result then resolves the call with the scanned code and a finish
 * reason, or rejects it when the user cancelled or no code came back.
 */
package eu.dradelia.plugins.mlkitscanner;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "MlKitScanner",
    permissions = {
        @Permission(
                alias = MlKitScannerPlugin.CAMERA,
                strings = {Manifest.permission.CAMERA}
        )
    }
)
public class MlKitScannerPlugin extends Plugin {
    private static final String TAG = "MlKitScanner";

    static final String CAMERA = "camera";


    @PluginMethod
    public void scanBarcode(PluginCall call) {
        // The callback name is a string that must match the @PermissionCallback method below. That
        // method resumes the flow once the user answers.
        if (getPermissionState(MlKitScannerPlugin.CAMERA) != PermissionState.GRANTED) {
            requestPermissionForAlias(MlKitScannerPlugin.CAMERA, call, "requestCameraPermissionCallBack");
        } else {
            startScanning(call);
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        ScanActivity.fa.finish();
        call.resolve();
    }

    @ActivityCallback
    private void handleScanResult(PluginCall call, ActivityResult result) {

        if(result.getResultCode() == Activity.RESULT_CANCELED) {
            // User cancelled the intent (pressed the back button for example)
            call.reject("Activity canceled");
            return;
        }

        Intent intent = result.getData();

        Log.i(TAG, "handleOnActivityResult " + intent);

        // Any result code other than RESULT_CANCELED reaches this point. A result without a "code"
        // extra is still rejected.
        if(intent != null && intent.hasExtra("code")) {
            JSObject ret = new JSObject();
            Log.i(TAG, "getStringExtra "+intent.getStringExtra("code"));
            ret.put("code", intent.getStringExtra("code"));


            if(intent.hasExtra("finishReason")) {
                ret.put("finishReason", intent.getStringExtra("finishReason"));
            } else {
                // If the activity does not say why it finished, UNKNOWN's string is returned so
                // the result always has a finishReason.
                ret.put("finishReason", FinishReason.UNKNOWN.reason);
            }

            call.resolve(ret);
        } else {
            call.reject("Code missing");
        }
    }

    @PermissionCallback
    private void requestCameraPermissionCallBack(PluginCall call) {
        if (getPermissionState(MlKitScannerPlugin.CAMERA) == PermissionState.GRANTED) {
            startScanning(call);
        } else {
            call.reject("The scanner needs permission to use the camera");
        }
    }

    private void startScanning(PluginCall call) {
        // The call is kept after this method returns, so it can be resolved or rejected when the
        // activity result arrives.
        bridge.saveCall(call);
        Intent intent = new Intent(getContext(), ScanActivity.class);
        intent.putExtra("instructionText", call.getString("instructionText"));
        intent.putExtra("cancelText", call.getString("cancelText"));
        // Options missing from the call fall back to defaults here: the front camera, a
        // cancelTimeout of 15000 and the given backgroundColor string. instructionText and
        // cancelText have no default and pass through as null.
        intent.putExtra("cameraPosition", call.getString("cameraPosition", "front"));
        intent.putExtra("cancelTimeout", call.getInt("cancelTimeout", 15000));
        intent.putExtra("backgroundColor", call.getString("backgroundColor", "#DD333333"));

        // The string must match the @ActivityCallback method name, or the result never reaches
        // handleScanResult.
        startActivityForResult(call, intent, "handleScanResult");
    }

// This override adds no behaviour and only delegates to the superclass.
@Override
public void notifyListeners(String eventName, JSObject data) { super.notifyListeners(eventName, data); }

}
