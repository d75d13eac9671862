/*
 * Stands in for the game SDK's validation result: the payments server's answer to a purchase,
 * {"valid": true|false, "message": "..."}.
 */
package games.my.mrgs.billing.internal;

import org.json.JSONObject;

public final class ValidationResultV2 {
    public final boolean valid;
    public final String message;

    public ValidationResultV2(JSONObject answer) {
        valid = answer.optBoolean("valid");
        message = answer.optString("message");
    }

    @Override
    public String toString() {
        return "ValidationResultV2(valid=" + valid + ", message=" + message + ")";
    }
}
