/*
 * Checked TwentyFaceException subtype; its constructor simply forwards the message.
 */
package com.example.twentyface_sdk_library.exceptions;

public class LoadModelsException extends TwentyFaceException {
    public LoadModelsException(String errorMessage) {
        super(errorMessage);
    }
}
