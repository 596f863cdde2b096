/*
 * Stand-in for the Google Play Billing library's connection listener (no registry here serves
 * the library); see BillingClient.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
