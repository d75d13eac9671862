/*
 * Stands in for the game SDK's billing entry point. getInstance is the app's way in: it returns
 * the BillingWrapper, whose calls go to the base that the platform's billing module set.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;
import games.my.mrgs.billing.internal.PurchaseRequest;
import games.my.mrgs.utils.MRGSPair;
import java.util.Set;

public interface MRGSBilling {
    interface MRGSBillingAvailableCallback {
        void onAvailable(boolean available);
    }

    static MRGSBilling getInstance() {
        return BillingWrapper.INSTANCE;
    }

    /** The listener that gets every billing result; set it after the SDK started. */
    void setListener(BillingListener listener);

    boolean isBillingAvailable(Context context);

    void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback);

    /** Loads the products of (productId, type) pairs. */
    void queryProductDetails(Set<MRGSPair<String, String>> products);

    /** Loads the purchases the user owns. */
    void queryPurchasesAsync();

    void launchPurchase(Activity activity, PurchaseRequest request);
}
