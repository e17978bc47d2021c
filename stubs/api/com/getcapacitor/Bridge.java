// Stand-in for Capacitor's Bridge (the Capacitor host can't be built here): registers plugins,
// calls their @PluginMethod methods by plugin name, routes permission answers and activity results
// to them, and hands results and events to the page.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Bridge {
    private static final String TAG = "Bridge";
    private static final int FIRST_REQUEST_CODE = 10000;

    /** The web page's side: what it receives from the plugins. */
    public interface Page {
        /** error is null for a resolve, else the rejection's message. */
        void onResult(PluginCall call, JSObject result, String error);

        /** A plugin's event (target is the plugin's name) or a window event (data null). */
        void onEvent(String target, String eventName, JSObject data);
    }

    /** A permission request or activity start waiting for its answer. */
    private static class Pending {
        final Plugin plugin;
        final String callbackId;
        final String callbackName;

        Pending(Plugin plugin, String callbackId, String callbackName) {
            this.plugin = plugin;
            this.callbackId = callbackId;
            this.callbackName = callbackName;
        }
    }

    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCall> savedCalls = new HashMap<>();
    private final Map<Integer, Pending> pending = new HashMap<>();
    private int nextRequestCode = FIRST_REQUEST_CODE;
    private int nextCallbackId = 1;
    private Page page;

    public Bridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        try {
            Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
            plugin.bridge = this;
            plugins.put(nameOf(pluginClass), plugin);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("Cannot create plugin " + pluginClass.getName(), ex);
        }
    }

    private static String nameOf(Class<?> pluginClass) {
        CapacitorPlugin annotation = pluginClass.getAnnotation(CapacitorPlugin.class);
        return annotation != null && !annotation.name().isEmpty() ? annotation.name() : pluginClass.getSimpleName();
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    String getPluginName(Plugin plugin) {
        return nameOf(plugin.getClass());
    }

    /** Calls the page's method call: a rejection when the plugin, the method or its run fails. */
    public PluginCall callPluginMethod(String pluginName, String methodName, JSObject options) {
        // The method runs at once on the caller's thread, unlike Capacitor, which posts it to its
        // own plugin thread.
        PluginCall call = new PluginCall(this, pluginName, String.valueOf(nextCallbackId++), methodName, options);
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject("\"" + pluginName + "\" plugin is not implemented on android");
            return call;
        }
        Method method;
        try {
            method = plugin.getClass().getMethod(methodName, PluginCall.class);
        } catch (NoSuchMethodException ex) {
            method = null;
        }
        if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
            call.reject("\"" + pluginName + "." + methodName + "()\" is not implemented on android");
            return call;
        }
        invoke(plugin, method, call);
        return call;
    }

    private void invoke(Plugin plugin, Method method, PluginCall call, Object... more) {
        Object[] args = new Object[more.length + 1];
        args[0] = call;
        System.arraycopy(more, 0, args, 1, more.length);
        try {
            method.setAccessible(true);
            method.invoke(plugin, args);
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            Log.e(TAG, "plugin method failed", cause);
            call.reject(cause.getMessage() != null ? cause.getMessage() : cause.getClass().getName());
        } catch (IllegalAccessException ex) {
            call.reject(ex.getMessage());
        }
    }

    void sendResult(PluginCall call, JSObject result, String error) {
        // With no page set, results are only logged, where Capacitor sends them to the web view.
        if (page != null) {
            page.onResult(call, result, error);
        } else {
            Log.d(TAG, call.getPluginId() + "." + call.getMethodName() + (error == null ? " resolved" : " rejected: " + error));
        }
    }

    void sendEvent(String target, String eventName, JSObject data) {
        if (page != null) {
            page.onEvent(target, eventName, data);
        }
    }

    /** Fires eventName on the page's target, e.g. "window". */
    public void triggerJSEvent(String eventName, String target) {
        sendEvent(target, eventName, null);
    }

    /** Keeps call until getSavedCall(its callback id) asks for it. */
    public void saveCall(PluginCall call) {
        savedCalls.put(call.getCallbackId(), call);
    }

    public PluginCall getSavedCall(String callbackId) {
        return savedCalls.get(callbackId);
    }

    void requestPermissions(Plugin plugin, String[] permissions, PluginCall call, String callbackName) {
        activity.requestPermissions(permissions, await(plugin, call, callbackName));
    }

    void startActivityForResult(Plugin plugin, PluginCall call, Intent intent, String callbackName) {
        activity.startActivityForResult(intent, await(plugin, call, callbackName));
    }

    /** Keeps call for the answer to come with the returned request code. */
    private int await(Plugin plugin, PluginCall call, String callbackName) {
        saveCall(call);
        int requestCode = nextRequestCode++;
        pending.put(requestCode, new Pending(plugin, call.getCallbackId(), callbackName));
        return requestCode;
    }

    /** The user's answer: to the @PermissionCallback that asked for it, else to the plugin whose @NativePlugin lists requestCode. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Pending request = pending.remove(requestCode);
        if (request != null) {
            runCallback(request, PermissionCallback.class, new Class<?>[] {PluginCall.class});
            return;
        }
        for (Plugin plugin : plugins.values()) {
            NativePlugin annotation = plugin.getClass().getAnnotation(NativePlugin.class);
            if (annotation != null) {
                for (int code : annotation.requestCodes()) {
                    if (code == requestCode) {
                        plugin.handleRequestPermissionsResult(requestCode, permissions, grantResults);
                        return;
                    }
                }
            }
        }
    }

    /** An activity's result, to the @ActivityCallback named when it was started. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Pending request = pending.remove(requestCode);
        if (request != null) {
            runCallback(request, ActivityCallback.class, new Class<?>[] {PluginCall.class, ActivityResult.class}, new ActivityResult(resultCode, data));
        }
    }

    private void runCallback(Pending request, Class<? extends Annotation> marker, Class<?>[] parameters, Object... more) {
        PluginCall call = savedCalls.remove(request.callbackId);
        if (call == null) {
            return;
        }
        try {
            Method method = request.plugin.getClass().getDeclaredMethod(request.callbackName, parameters);
            if (method.isAnnotationPresent(marker)) {
                invoke(request.plugin, method, call, more);
                return;
            }
        } catch (NoSuchMethodException ex) {
            // rejected below
        }
        call.reject("No callback named " + request.callbackName);
    }

    public void onResume() {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnResume();
        }
    }
}
