/*
 * Checked TwentyFaceException subtype; the constructor passes its message straight up.
 */
package com.example.twentyface_sdk_library.exceptions;

public class InvalidConfigurationException extends TwentyFaceException {
    public InvalidConfigurationException(String errorMessage) {
        super(errorMessage);
    }
}
