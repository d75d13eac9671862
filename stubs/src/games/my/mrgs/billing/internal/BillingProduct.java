/*
 * Stands in for the game SDK's product: what a store says of a product it sells. A store's
 * product overrides the getters it can answer; the others have nothing to say.
 */
package games.my.mrgs.billing.internal;

public abstract class BillingProduct {
    public abstract String getSku();

    public String getType() { return null; }

    public String getTitle() { return null; }

    public String getDescription() { return null; }

    public String getPrice() { return null; }

    public String getOriginalPrice() { return null; }

    public String getPriceMicros() { return null; }

    public String getCurrency() { return null; }
}
