/*
 * Parent of six exception subtypes, so one catch clause covers them all.
 */
package com.example.twentyface_sdk_library.exceptions;

public class QualityException extends TwentyFaceException {
    public QualityException(String errorMessage) {
        super(errorMessage);
    }
}
