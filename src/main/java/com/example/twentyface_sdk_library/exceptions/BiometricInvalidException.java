/*
 * Checked TwentyFaceException subtype whose constructor only passes its message up.
 */
package com.example.twentyface_sdk_library.exceptions;

public class BiometricInvalidException extends TwentyFaceException {
    public BiometricInvalidException(String errorMessage) {
        super(errorMessage);
    }
}
