/*
 * Gson-mapped response envelope with a success flag read from the JSON key "successful", a message
 * and a typed details payload. success starts false, so JSON that lacks that key reads as
 * unsuccessful.
 */
package com.elnonex.view.models;

import com.google.gson.annotations.SerializedName;

public class CallResponse<T> {
    @SerializedName("successful")
    private boolean success = false;

    private String message;
    private T details;

    public CallResponse() {

    }

    public CallResponse(boolean success, String message, T details) {
        this.success = success;
        this.message = message;
        this.details = details;
    }

    public T getDetails() {
        return details;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setDetails(T details) {
        this.details = details;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
