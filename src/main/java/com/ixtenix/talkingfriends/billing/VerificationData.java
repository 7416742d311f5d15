package com.ixtenix.talkingfriends.billing;

import org.json.JSONObject;

/**
 * What the receipt server said about one purchase.
 */
public class VerificationData {

    public final String purchaseId;
    public final String productId;
    public final boolean verified;

    public VerificationData(String purchaseId, String productId, boolean verified) {
        this.purchaseId = purchaseId;
        this.productId = productId;
        this.verified = verified;
    }

    /**
     * Null when there is no body or it names no purchase.
     */
    public static VerificationData parseVerificationResponse(JSONObject body) {
        if (body == null || !body.has("id")) {
            return null;
        }
        return new VerificationData(body.optString("id"), body.optString("productId", null), body.optBoolean("verified", false));
    }
}
