// Stand-in for Capacitor's annotation of the same name (the Capacitor host can't be built here).
package com.getcapacitor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Older way to mark a plugin class: hasRequiredPermissions checks permissions, and the bridge hands
 * the answers to permission requests made with one of requestCodes to handleRequestPermissionsResult.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NativePlugin {
    String[] permissions() default {};

    int[] requestCodes() default {};
}
