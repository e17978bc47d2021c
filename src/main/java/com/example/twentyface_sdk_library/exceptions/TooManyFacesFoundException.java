/*
 * Checked TwentyFaceException subtype holding nothing except its message.
 */
package com.example.twentyface_sdk_library.exceptions;

public class TooManyFacesFoundException extends TwentyFaceException {

    public TooManyFacesFoundException(String errorMessage) {
        super(errorMessage);
    }
}
