package com.pellarel.eco_popper.framework.serverapi.abs;

/**
 * A server answer: success for a 2xx status; the body is the message either way.
 */
public class RemoteResponseString {

    private boolean success;
    private String message;

    public RemoteResponseString(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
