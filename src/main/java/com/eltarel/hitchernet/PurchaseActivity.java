/*
 * Activity base that sells one in-app product through a BillingProcessor and reports the outcome
 * to a caller-supplied listener. onCreate builds the processor, whose initialization callback
 * unlocks purchase(); purchase() stores the listener and file list, then starts the purchase flow.
 * The result comes back through onActivityResult into the processor, which then fires
 * onProductPurchased or onBillingError. A restored purchase history that contains the product is
 * reported as already purchased and recorded in Prefs.
 */
package com.eltarel.hitchernet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.anjlab.android.iab.v3.BillingProcessor;

import java.util.List;

public class PurchaseActivity extends Activity {

    private onPurchaseInteractionListener mListener;
    /**
     * Only onBillingInitialized sets this, so purchase() fails with "Not ready yet" until the
     * processor finishes initializing.
     */
    private boolean readyToPurchase = false;
    /**
     * Held from purchase() until onProductPurchased, which hands this same list back through
     * onSuccess.
     */
    private List<String> fileList;

    private static final String LICENSE_KEY = "YOUR_LICENSE_KEY";
    private static final String PRODUCT_ID = "com.eltarel.hitchernet.folder_transfer";
    private static final String LOG_TAG = "iabv3";
    private BillingProcessor bp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bp = new BillingProcessor(this, LICENSE_KEY, new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String productId) {
                if (mListener != null) {
                    mListener.onSuccess(fileList);
                }
            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
                if (mListener != null) {
                    mListener.onFailure("Failed to purchase this time. Error code:" + errorCode);
                }
            }

            @Override
            public void onBillingInitialized() {
                readyToPurchase = true;
            }

            @Override
            public void onPurchaseHistoryRestored() {
                // Each owned SKU equal to PRODUCT_ID triggers alreadyPurchased and sets the
                // folder-transfer flag in Prefs.
                for (String sku : bp.listOwnedProducts())
                    if (sku.equals(PRODUCT_ID)) {
                        if (mListener != null) {
                            mListener.alreadyPurchased();
                        }
                        Prefs.getInstance(PurchaseActivity.this).setFolderTransferPurchased(true);
                    }
            }
        });
    }

    @Override
    public void onDestroy() {
        if (bp != null)
            bp.release();
        // With the listener cleared, any callback that arrives later skips notifying it, because
        // each callback checks for null.
        mListener = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The processor takes the results it recognizes as its own, and any other result goes to
        // the default handling.
        if (!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    protected void purchase(List<String> sdkFileList, onPurchaseInteractionListener listener) {
        // Stored before the readiness check so both failure messages and later callbacks reach
        // this listener.
        mListener = listener;
        fileList = sdkFileList;
        if (readyToPurchase) {
            if (!bp.purchase(PRODUCT_ID)) {
                if (mListener != null) {
                    mListener.onFailure("Failed to purchase this time. Please try again later.");
                }
            }
        } else if (mListener != null) {
            mListener.onFailure("Not ready yet. Please try again after some time.");
        }
    }

    public void consume() {
        // Consuming is attempted only when the processor reports the product as owned.
        if (bp.isPurchased(PRODUCT_ID)) {
            bp.consumePurchase(PRODUCT_ID);
        }
    }

    public interface onPurchaseInteractionListener {
        void onFailure(String error);

        void onSuccess(List<String> fileList);

        void alreadyPurchased();
    }
}
