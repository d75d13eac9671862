/*
 * Stands in for the game SDK's transaction: one store purchase, as the shared purchase flow and
 * the app read it.
 */
package games.my.mrgs.billing.internal;

public abstract class Transaction {
    public enum TransactionStatus { PURCHASED, FAILED }

    public abstract String developerPayload();

    public abstract int purchaseState();

    public abstract String productId();

    public abstract long purchaseTime();

    public abstract String originalJson();

    public abstract String signature();

    public abstract TransactionStatus status();

    public abstract String orderId();
}
