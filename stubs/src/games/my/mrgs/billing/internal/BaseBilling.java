/*
 * Stands in for the game SDK's shared purchase flow, the base of each store's billing. It keeps the
 * products a store loaded for findProduct, validates a store purchase with the payments server
 * (completePurchase POSTs the store's buildRequest and reads the answer), and hands every result to
 * the app's listener on the UI thread.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.BillingListener;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.optional.Consumer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseBilling<P extends BillingProduct, T extends Transaction> implements MRGSBilling {
    protected final PayloadStorage payloadStorage = new PayloadStorage();
    private final String name;
    private final Map<String, P> products = new ConcurrentHashMap<>();
    private volatile BillingListener listener;

    protected BaseBilling(String name) {
        this.name = name;
    }

    /** The store's validation request for a purchase of product. */
    public abstract HttpRequest buildRequest(P product, T transaction) throws JSONException;

    /** Called once the payments server found the purchase valid. */
    public abstract void handleValidatedPurchase(P product, T transaction, ValidationResultV2 validation);

    @Override
    public void setListener(BillingListener listener) {
        this.listener = listener;
    }

    /** A product of the last loads, or null when none had its id. */
    public P findProduct(String productId) {
        return products.get(productId);
    }

    public void onProductsLoaded(List<P> loaded, List<String> unavailableIds) {
        for (P product : loaded) {
            products.put(product.getSku(), product);
        }
        notify(l -> l.onProductsLoaded(loaded, unavailableIds));
    }

    public void onError(MRGSError error) {
        notify(l -> l.onError(error));
    }

    public void onPurchasesQueried(List<T> transactions) {
        notify(l -> l.onPurchasesQueried(transactions));
    }

    /** Validates the purchase, blocking until the payments server answers. */
    public void completePurchase(P product, T transaction) {
        ValidationResultV2 validation;
        try {
            validation = new ValidationResultV2(new JSONObject(buildRequest(product, transaction).execute()));
        } catch (Exception e) {
            MRGSLog.error(name + " validation request failed", e);
            MRGSError error = MRGSBillingError.MRGSBillingError(MRGSBillingError.VALIDATION_FAILED,
                "Validation request failed: " + e.getMessage());
            dispatchError(error, product, transaction, null);
            return;
        }
        MRGSLog.d(name + " validation of " + transaction.orderId() + ": " + validation);
        if (validation.valid) {
            handleValidatedPurchase(product, transaction, validation);
        } else {
            MRGSError error = MRGSBillingError.MRGSBillingError(MRGSBillingError.VALIDATION_FAILED,
                "Purchase is not valid: " + validation.message);
            dispatchError(error, product, transaction, validation);
        }
    }

    public void finishPurchase(P product, T transaction, ValidationResultV2 validation) {
        notify(l -> l.onPurchaseCompleted(product, transaction, validation));
    }

    public void dispatchError(MRGSError error, BillingProduct product, T transaction, ValidationResultV2 validation) {
        MRGSLog.d(name + " purchase of " + product.getSku() + " failed: " + error);
        notify(l -> l.onPurchaseFailed(error, product, transaction, validation));
    }

    public void onPurchaseCanceled(BillingProduct product, T transaction) {
        notify(l -> l.onPurchaseCanceled(product, transaction));
    }

    private void notify(Consumer<BillingListener> event) {
        BillingListener current = listener;
        if (current != null) {
            ThreadUtils.runOnUiThread(() -> event.accept(current));
        }
    }
}
