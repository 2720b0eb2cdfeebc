package com.facebook;

import org.json.JSONObject;

/**
 * Stands in for the Facebook SDK's GraphResponse: the JSON answer of a GraphRequest, or its error.
 */
public class GraphResponse {
    private final JSONObject jsonObject;
    private final FacebookRequestError error;

    GraphResponse(JSONObject jsonObject, FacebookRequestError error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    /**
     * Null when the request was answered.
     */
    public final FacebookRequestError getError() {
        return error;
    }

    /**
     * Null when the request failed.
     */
    public final JSONObject getJSONObject() {
        return jsonObject;
    }
}
