// Stand-in for Capacitor's Plugin base class (the Capacitor host can't be built here).
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/** Base of every plugin; the bridge creates it and sets bridge before any method is called. */
public class Plugin {
    protected Bridge bridge;
    private PluginCall savedLastCall;

    public Bridge getBridge() {
        return bridge;
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    public Context getContext() {
        return bridge.getContext();
    }

    /** Keeps call for a later getSavedCall, e.g. across a permission request. */
    public void saveCall(PluginCall call) {
        savedLastCall = call;
    }

    public PluginCall getSavedCall() {
        return savedLastCall;
    }

    /** True when every permission that @NativePlugin lists is granted. */
    public boolean hasRequiredPermissions() {
        NativePlugin annotation = getClass().getAnnotation(NativePlugin.class);
        if (annotation != null) {
            for (String permission : annotation.permissions()) {
                if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Asks the user; the answer comes back to handleRequestPermissionsResult with requestCode. */
    public void pluginRequestPermissions(String[] permissions, int requestCode) {
        getActivity().requestPermissions(permissions, requestCode);
    }

    protected void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /** GRANTED when every permission behind the @CapacitorPlugin alias is granted, else PROMPT. */
    public PermissionState getPermissionState(String alias) {
        for (String permission : permissionsOf(alias)) {
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return PermissionState.PROMPT;
            }
        }
        return PermissionState.GRANTED;
    }

    /** Asks the user; the answer calls the @PermissionCallback method callbackName with call. */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        bridge.requestPermissions(this, permissionsOf(alias), call, callbackName);
    }

    private String[] permissionsOf(String alias) {
        CapacitorPlugin annotation = getClass().getAnnotation(CapacitorPlugin.class);
        if (annotation != null) {
            for (Permission permission : annotation.permissions()) {
                if (permission.alias().equals(alias)) {
                    return permission.strings();
                }
            }
        }
        return new String[0];
    }

    /** Starts intent; its result calls the @ActivityCallback method callbackName with call. */
    public void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        bridge.startActivityForResult(this, call, intent, callbackName);
    }

    /** Sends an event to the page's listeners of this plugin. */
    protected void notifyListeners(String eventName, JSObject data) {
        bridge.sendEvent(bridge.getPluginName(this), eventName, data);
    }

    protected void handleOnResume() {
    }
}
