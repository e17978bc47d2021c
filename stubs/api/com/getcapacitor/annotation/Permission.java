// Stand-in for Capacitor's annotation of the same name (the Capacitor host can't be built here).
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** An alias for a group of Android permissions, used by getPermissionState and requestPermissionForAlias. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
    String alias() default "";

    String[] strings() default {};
}
