/*
 * Stands in for the game SDK's purchase request: the product the app buys, the user it buys for,
 * and its params (a promo code, or null).
 */
package games.my.mrgs.billing.internal;

public final class PurchaseRequest {
    public static final class Params {
        public final String promoCode;

        public Params(String promoCode) {
            this.promoCode = promoCode;
        }
    }

    private final BillingProduct product;
    private final String userId;
    private final Params params;

    public PurchaseRequest(BillingProduct product, String userId, Params params) {
        this.product = product;
        this.userId = userId;
        this.params = params;
    }

    public BillingProduct getProduct() { return product; }

    public String productId() { return product.getSku(); }

    public String userId() { return userId; }

    public Params params() { return params; }
}
