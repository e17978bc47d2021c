/*
 * Checked TwentyFaceException subtype whose constructor just passes its message up.
 */
package com.example.twentyface_sdk_library.exceptions;

public class NoMatchException extends TwentyFaceException {
    public NoMatchException(String errorMessage) {
        super(errorMessage);
    }
}
