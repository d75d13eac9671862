/*
 * Stands in for the game SDK's billing listener: what the app implements to get billing results.
 * Every call comes on the UI thread.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;
import games.my.mrgs.billing.internal.BillingProduct;
import games.my.mrgs.billing.internal.Transaction;
import games.my.mrgs.billing.internal.ValidationResultV2;
import java.util.List;

public interface BillingListener {
    void onProductsLoaded(List<? extends BillingProduct> products, List<String> unavailableIds);

    /** A product load failed. */
    void onError(MRGSError error);

    void onPurchasesQueried(List<? extends Transaction> transactions);

    void onPurchaseCompleted(BillingProduct product, Transaction transaction, ValidationResultV2 validation);

    /** transaction and validation are null where the purchase failed before them. */
    void onPurchaseFailed(MRGSError error, BillingProduct product, Transaction transaction, ValidationResultV2 validation);

    void onPurchaseCanceled(BillingProduct product, Transaction transaction);
}
