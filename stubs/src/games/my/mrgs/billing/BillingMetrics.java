/*
 * Stands in for the game SDK's billing metrics. No metrics server is here, so each event goes to
 * the log.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSLog;

public final class BillingMetrics {
    private BillingMetrics() {
    }

    public static void logPurchasedEvent() { MRGSLog.d("BillingMetrics purchased"); }

    public static void logCanceledEvent() { MRGSLog.d("BillingMetrics canceled"); }

    public static void logFailedEvent() { MRGSLog.d("BillingMetrics failed"); }

    public static void logConsumingFailedEvent() { MRGSLog.d("BillingMetrics consuming failed"); }
}
