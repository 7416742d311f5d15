package com.ixtenix.talkingfriends.billing;

import org.json.JSONObject;

/**
 * The receipt server's answer: HTTP code (-1 when there was none) and JSON body (may be null).
 */
public class Response {

    private final JSONObject body;
    private final int code;

    public Response(JSONObject body, int code) {
        this.body = body;
        this.code = code;
    }

    /**
     * An answer with the given code and an empty body.
     */
    public static Response empty(int code) {
        return new Response(new JSONObject(), code);
    }

    public int getCode() {
        return code;
    }

    public JSONObject getBody() {
        return body;
    }

    /**
     * Worth another try: no answer at all, or a server error.
     */
    public boolean shouldRetry() {
        return code == -1 || code >= 500;
    }
}
