/*
 * Checked TwentyFaceException subtype holding only the message given at construction.
 */
package com.example.twentyface_sdk_library.exceptions;

public class LicenseException extends TwentyFaceException {
    public LicenseException(String errorMessage) {
        super(errorMessage);
    }
}
