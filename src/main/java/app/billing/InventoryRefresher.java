/*
 * Queries the billing inventory when run and hands the outcome, through the given Handler, to a
 * listener that is cast to acti_rmv_ads.InventoryQueryListener. The query result or its failure is
 * held in two locals and copied into final variables for a posted Runnable. That Runnable updates
 * the activity's setIsPaid flag, saved preferences, remove-ads button, loading state and a
 * thank-you dialog. flagEndAsync is called on the helper after every query, before anything is
 * delivered.
 */
package app.billing;

import android.app.AlertDialog;
import android.os.Handler;
import android.view.View;

import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.activity.acti_rmv_ads;

import java.util.List;

public class InventoryRefresher implements Runnable {
    public final BillingHelper billingHelper;
    public final boolean querySkuDetails;
    public final List moreItemSkus;
    public final List moreSubsSkus;
    public final BillingHelper.InventoryListener listener;
    public final Handler handler;

    public InventoryRefresher(BillingHelper billingHelper, boolean querySkuDetails, List moreItemSkus, List moreSubsSkus, BillingHelper.InventoryListener listener, Handler handler) {
        super();
        this.billingHelper = billingHelper;
        this.querySkuDetails = querySkuDetails;
        this.moreItemSkus = moreItemSkus;
        this.moreSubsSkus = moreSubsSkus;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void run() {
        // Starts as a success result with response 0. On an IabException it is replaced by the
        // exception's result and inventory is set to null, so later code sees exactly one of the
        // two outcomes.
        IabResult result = new IabResult(0, "Inventory refresh successful.");
        Inventory inventory;
        try {
            inventory = BillingHelper.queryInventory(this.billingHelper, this.querySkuDetails, this.moreItemSkus, this.moreSubsSkus);
        } catch (IabException ex) {
            result = ex.result;
            inventory = null;
        }
        // This runs on both the success and the failure path, and before the disposed and listener
        // checks, so the helper is flagged even when no result is delivered.
        this.billingHelper.flagEndAsync();
        // If the helper has been disposed or no listener was given, the query outcome is
        // discarded.
        if (!(this.billingHelper.disposed) && this.listener != null) {
            // The outcome is copied into final locals so the anonymous Runnable can capture them.
            final IabResult resultcpy = result;
            final Inventory inventorycpy = inventory;
            // deliver the result on the handler's thread
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    BillingHelper.InventoryListener localInventoryListener = InventoryRefresher.this.listener;
                    IabResult localIabResult = resultcpy;
                    Inventory localInventory = inventorycpy;
                    // The listener must be an acti_rmv_ads.InventoryQueryListener, or this cast
                    // throws ClassCastException. Once the activity's billingHelper has been
                    // cleared, the delivery does nothing.
                    if (((acti_rmv_ads.InventoryQueryListener) localInventoryListener).activity.billingHelper == null)
                        return;
                    // Any nonzero response is shown through showError with the result appended to
                    // the text. localInventory is only read after this point, where the query
                    // returned normally.
                    if (localIabResult.response != 0) {
                        acti_rmv_ads.showError(((acti_rmv_ads.InventoryQueryListener) localInventoryListener).activity, new StringBuilder("Failed to query inventory: ").append(localIabResult).toString());
                        return;
                    }
                    Purchase localPurchase = localInventory.purchaseMap.get("premiumuser");
                    acti_rmv_ads rmvAds = ((acti_rmv_ads.InventoryQueryListener) localInventoryListener).activity;
                    // The flag is true only when the inventory holds a purchase under
                    // "premiumuser", and a missing purchase resets any earlier true to false.
                    rmvAds.setIsPaid = localPurchase != null;
                    // Only a true flag is stored under "key_ip". A false result writes nothing, so
                    // an earlier stored true stays in the preferences.
                    if (((acti_rmv_ads.InventoryQueryListener) localInventoryListener).activity.setIsPaid) {
                        android.content.SharedPreferences.Editor localEditor = ((acti_rmv_ads.InventoryQueryListener) localInventoryListener).activity.prefs.edit();
                        String str = "key_ip";
                        boolean bool1 = ((acti_rmv_ads.InventoryQueryListener) localInventoryListener).activity.setIsPaid;
                        localEditor.putBoolean(str, bool1).commit();
                    }
                    boolean bool2 = ((acti_rmv_ads.InventoryQueryListener) localInventoryListener).activity.setIsPaid;
                    // The button is hidden and its click listener removed only when the user is
                    // paid and the button exists.
                    if ((((acti_rmv_ads.InventoryQueryListener) localInventoryListener).activity.rmvAdButton != null) && (bool2)) {
                        ((acti_rmv_ads.InventoryQueryListener) localInventoryListener).activity.rmvAdButton.setOnClickListener(null);
                        ((acti_rmv_ads.InventoryQueryListener) localInventoryListener).activity.rmvAdButton.setVisibility(View.GONE);
                    }
                    // Loading is cleared on both the paid and the unpaid path, but not on the
                    // error or cleared-helper returns above.
                    acti_rmv_ads.setLoading(((acti_rmv_ads.InventoryQueryListener) localInventoryListener).activity, false);
                    if (((acti_rmv_ads.InventoryQueryListener) localInventoryListener).activity.setIsPaid) {
                        // A paid result shows the thank-you message with a single OK button whose
                        // null listener just dismisses the dialog.
                        AlertDialog.Builder localBuilder = new AlertDialog.Builder(((acti_rmv_ads.InventoryQueryListener) localInventoryListener).activity);
                        int i = R.string.thank;
                        localBuilder.setMessage(i);
                        String str1 = ((acti_rmv_ads.InventoryQueryListener) localInventoryListener).activity.getString(android.R.string.ok);
                        localBuilder.setNeutralButton(str1, null);
                        localBuilder.create().show();
                    }
                }
            });
        }
    }
}
