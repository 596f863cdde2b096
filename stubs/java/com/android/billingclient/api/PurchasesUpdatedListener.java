/*
 * Stand-in for the Google Play Billing library's purchase listener (no registry here serves the
 * library); see BillingClient.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
