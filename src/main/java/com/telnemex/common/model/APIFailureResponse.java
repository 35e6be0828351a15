package com.telnemex.common.model;

import org.json.JSONObject;

/**
 * A failed API call: the server's error (code and message) or the exception that broke the call,
 * with the server's JSON reply when there was one.
 */
public class APIFailureResponse extends Throwable {

    private String code;

    private JSONObject response;

    public APIFailureResponse(String message) {
        super(message);
    }

    /**
     * The message is the cause's own message, or its class name when it has none.
     */
    public APIFailureResponse(Throwable cause) {
        super(cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName(), cause);
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setResponse(JSONObject response) {
        this.response = response;
    }
}
