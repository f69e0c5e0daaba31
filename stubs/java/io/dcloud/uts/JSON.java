/*
 * Stand-in for the uni-app runtime's JSON object: parseObject parses a JSON object's text and
 * gives null when the text does not parse.
 */
package io.dcloud.uts;

import org.json.JSONException;
import org.json.JSONObject;

public final class JSON {
    private JSON() {}

    public static JSONObject parseObject(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }
}
