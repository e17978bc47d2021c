/*
 * Maps each way a scan can end to the string returned as finishReason.
 */
package eu.dradelia.plugins.mlkitscanner;

public enum FinishReason {
    SUCCESS("success"),
    CANCELLED("cancelled"),
    TIMEOUT("timeout"),
    UNKNOWN("UNKNOWN");

    public final String reason;

    FinishReason(String reason) {
        this.reason = reason;
    }
}
