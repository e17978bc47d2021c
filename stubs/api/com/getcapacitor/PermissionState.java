// Stand-in for Capacitor's enum of the same name (the Capacitor host can't be built here).
package com.getcapacitor;

/** State of a permission alias; PROMPT until every permission behind it is granted. */
public enum PermissionState {
    GRANTED,
    DENIED,
    PROMPT
}
