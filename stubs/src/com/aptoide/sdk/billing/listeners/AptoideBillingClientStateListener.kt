/*
 * Stands in for the store billing client's connection listener (the store's library is not
 * served): told when setup finished, with its result, and when the connection dropped.
 */
package com.aptoide.sdk.billing.listeners

import com.aptoide.sdk.billing.BillingResult

interface AptoideBillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)

    fun onBillingServiceDisconnected()
}
