/*
 * Stand-in for the in-app billing library's BillingProcessor (not served as a jar). There is no
 * store here: nothing is ever bought through it. It reports itself initialized and its restored
 * history once its constructor has returned, owns nothing, and purchase() answers unpaid. Only a
 * test's own call to ownForTest makes a product owned.
 */
package com.anjlab.android.iab.v3;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingProcessor {
    private static final Set<String> ownedProducts = new HashSet<String>();
    private final IBillingHandler handler;

    public interface IBillingHandler {
        void onProductPurchased(String productId);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        this.handler = handler;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                BillingProcessor.this.handler.onBillingInitialized();
                BillingProcessor.this.handler.onPurchaseHistoryRestored();
            }
        });
    }

    /**
     * For tests only: the product counts as owned until it is consumed.
     */
    public static void ownForTest(String productId) {
        ownedProducts.add(productId);
    }

    public List<String> listOwnedProducts() {
        return new ArrayList<String>(ownedProducts);
    }

    public boolean isPurchased(String productId) {
        return ownedProducts.contains(productId);
    }

    /**
     * Unpaid: false, and nothing is bought. A product that a test owns is reported purchased.
     */
    public boolean purchase(String productId) {
        if (!ownedProducts.contains(productId))
            return false;
        handler.onProductPurchased(productId);
        return true;
    }

    public boolean consumePurchase(String productId) {
        return ownedProducts.remove(productId);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void release() {
    }
}
