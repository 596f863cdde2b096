/*
 * Stand-in for the Google Play Billing library's purchase (no registry here serves the library);
 * see BillingClient. Only tests create one.
 */
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
