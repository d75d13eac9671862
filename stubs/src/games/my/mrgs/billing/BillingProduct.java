/*
 * Stands in for the game SDK's bare product: only an id, for a purchase whose product no store
 * load returned.
 */
package games.my.mrgs.billing;

public class BillingProduct extends games.my.mrgs.billing.internal.BillingProduct {
    private final String productId;

    public BillingProduct(String productId) {
        this.productId = productId;
    }

    @Override
    public String getSku() { return productId; }
}
