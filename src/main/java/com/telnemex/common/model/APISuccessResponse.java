/*
 * Pairs a raw JSON response with an arbitrary result object; both start null until their setters
 * are called.
 */
package com.telnemex.common.model;

import org.json.JSONObject;

public class APISuccessResponse {

    private Object object;

    private JSONObject response;

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public JSONObject getResponse() {
        return response;
    }

    public void setResponse(JSONObject response) {
        this.response = response;
    }
}
