/*
 * Carries a request URL and an optional parameter map, with response hooks whose base versions do
 * nothing: handleResponse returns null, and onSuccess and onFailure are empty.
 */
package com.telnemex.common.model;

import java.util.Map;

import org.json.JSONObject;

public class APIRequest {

    private String url;

    private Map<String, String> params;

    public APIRequest(String url) {
        // Params stays null when only a URL is given.
        this(url, null);
    }

    public APIRequest(String url, Map<String, String> params) {
        this.url = url;
        this.params = params;
    }

    public Object handleResponse(JSONObject serverData) throws Throwable {
        return null;
    }

    public void onSuccess(APISuccessResponse data) {

    }

    public void onFailure(APIFailureResponse error) {

    }

    public Map<String, String> getParams() {
        return params;
    }

    public String getUrl() {
        return url;
    }
}
