/*
 * Stands in for the game SDK's payload storage: what a launch saved for a product (user, product
 * and promo code), kept in memory until the purchase's validation reads it back.
 */
package games.my.mrgs.billing.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PayloadStorage {
    /** id -> {userId, productId, promoCode} */
    private final Map<String, String[]> payloads = new ConcurrentHashMap<>();

    public void save(String id, String userId, String productId, String promoCode) {
        payloads.put(id, new String[] {userId, productId, promoCode});
    }

    /** The user saved for id, or currentUserId when none was. */
    public String getUserId(String id, String currentUserId) {
        String[] payload = payloads.get(id);
        return payload != null && payload[0] != null && !payload[0].isEmpty() ? payload[0] : currentUserId;
    }

    public String getPromoCode(String id) {
        String[] payload = payloads.get(id);
        return payload != null ? payload[2] : null;
    }
}
