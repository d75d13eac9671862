/*
 * Stands in for the game SDK's billing wrapper: the one MRGSBilling the app sees, passing each
 * call to the base that a billing module set during the SDK's start-up.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;
import games.my.mrgs.billing.internal.BaseBilling;
import games.my.mrgs.billing.internal.PurchaseRequest;
import games.my.mrgs.utils.MRGSPair;
import java.util.Set;

public final class BillingWrapper implements MRGSBilling {
    static final BillingWrapper INSTANCE = new BillingWrapper();

    private volatile BaseBilling<?, ?> base;

    private BillingWrapper() {
    }

    public void setBase(BaseBilling<?, ?> base) { this.base = base; }

    public BaseBilling<?, ?> getBase() { return base; }

    @Override
    public void setListener(BillingListener listener) { base.setListener(listener); }

    @Override
    public boolean isBillingAvailable(Context context) { return base.isBillingAvailable(context); }

    @Override
    public void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback) {
        base.isBillingAvailable(context, callback);
    }

    @Override
    public void queryProductDetails(Set<MRGSPair<String, String>> products) { base.queryProductDetails(products); }

    @Override
    public void queryPurchasesAsync() { base.queryPurchasesAsync(); }

    @Override
    public void launchPurchase(Activity activity, PurchaseRequest request) { base.launchPurchase(activity, request); }
}
