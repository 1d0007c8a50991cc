package com.gallavio.sapisync;

import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;

/**
 * The error envelope of a server API reply:
 * {"error":{"code":"PRO-1122","message":"...","cause":"...","parameters":[...]}}.
 */
public class SapiResultError {

    public String code;
    public String message;
    public String cause;

    /**
     * Whether the reply carries an error; a null reply carries none.
     */
    public static boolean hasError(JSONObject resp) {
        if (resp == null) {
            return false;
        }
        // A reply whose fields cannot be inspected counts as carrying no error.
        try {
            return resp.has("error");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Whether the raw reply is a JSON object carrying an error.
     */
    public static boolean hasError(byte[] resp) {
        try {
            return hasError(parse(resp));
        } catch (Exception e) {
            // Null bytes or text that is not a JSON object read as no error here, not as a
            // failure.
            return false;
        }
    }

    /**
     * Reads the error of the reply; missing fields stay null.
     */
    public static SapiResultError extractFromSapiResponse(JSONObject resp) {
        SapiResultError result = new SapiResultError();
        JSONObject error = resp != null ? resp.optJSONObject("error") : null;
        if (error != null) {
            // A null default keeps an absent field null instead of an empty string.
            result.code = error.optString("code", null);
            result.message = error.optString("message", null);
            result.cause = error.optString("cause", null);
        }
        return result;
    }

    /**
     * Unlike hasError, a null or unparsable reply throws JSONException here.
     */
    public static SapiResultError extractFromSapiResponse(byte[] resp) throws JSONException {
        return extractFromSapiResponse(parse(resp));
    }

    public SapiException toSapiException() {
        return new SapiException(code, message, cause);
    }

    private static JSONObject parse(byte[] resp) throws JSONException {
        if (resp == null) {
            throw new JSONException("Empty reply");
        }
        try {
            // UTF-8 is always supported by Java, so the catch below only converts the checked
            // exception.
            return new JSONObject(new String(resp, "UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new JSONException(e.toString());
        }
    }
}
