/*
 * Stands in for the game SDK's billing errors: a store's error keeps the store's code; the SDK's
 * own errors have the codes below.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;

public final class MRGSBillingError {
    public static final int UNKNOWN_PRODUCT = 1;
    public static final int VALIDATION_FAILED = 2;

    private MRGSBillingError() {
    }

    public static MRGSError CatappultError(int code, String message) {
        return new MRGSError("CatappultBilling", code, message);
    }

    public static MRGSError MRGSBillingError(int code, String message) {
        return new MRGSError("MRGSBilling", code, message);
    }

    public static MRGSError unknownProduct(String productId) {
        return MRGSBillingError(UNKNOWN_PRODUCT, "Unknown product: " + productId);
    }
}
