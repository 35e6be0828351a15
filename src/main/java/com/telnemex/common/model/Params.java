/*
 * A string-to-string map whose set methods skip null values, store other values through toString,
 * and return the map for chaining.
 */
package com.telnemex.common.model;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Params extends HashMap<String, String> {

    public Params() {
    }

    public Params(Map<String, String> params) {
        if (params != null) {
            putAll(params);
        }
    }

    public Params set(String key, Object value) {
        if (value != null) {
            super.put(key, value.toString());
        }
        return this;
    }

    public Params set(String key, JSONObject object, String key2) {
        // A missing key2 is ignored, leaving the map unchanged.
        try {
            set(key, object.getString(key2));
        } catch (JSONException e) {
        }
        return this;
    }

}
