/*
 * Holds one error message string, set at construction and exposed read-only through
 * getErrorMessage.
 */
package com.elnonex.view.events;

public class SignUpErrorEvent {
    private final String errorMessage;

    public SignUpErrorEvent(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
