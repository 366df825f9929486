/*
 * Wraps the store's in-app billing service. startSetup connects and checks that version 3
 * purchases are supported, and every later operation first checks that setup succeeded and that
 * dispose has not been called. flagStartAsync and flagEndAsync guard the asynchronous work, so a
 * second operation throws until the first one ends. queryInventoryAsync passes the query to
 * InventoryRefresher on a new thread, and queryInventory reads the owned items and turns each one
 * into a Purchase inside an Inventory. The purchase flow has two halves: launchPurchaseFlow starts
 * the store activity and stores the request code and listener, and handleActivityResult later
 * matches the result and reports it once.
 */
package app.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingStore;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing (store API version 3): set-up, the owned-items query and the purchase flow. One
 * asynchronous operation at a time.
 */
public class BillingHelper {
    /**
     * The helper's own error codes are negative, which keeps them apart from 0, the store's
     * success code.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Only the application context is kept, so the helper does not hold on to the calling
     * Activity.
     */
    public final Context context;
    public IInAppBillingService service;
    public boolean setupDone;
    /**
     * Once this is set, checkNotDisposed makes every further call throw.
     */
    public boolean disposed;
    /**
     * Together with asyncOperation, this names the running operation in the error thrown by
     * flagStartAsync.
     */
    public boolean asyncInProgress;
    public String asyncOperation = "";
    /**
     * Request code of the purchase flow in progress. handleActivityResult ignores results that
     * carry any other code.
     */
    public int requestCode;
    public PurchaseFinishedListener purchaseListener;

    public interface SetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    /**
     * Receiver of an inventory query; InventoryRefresher hands the result to it on the caller's
     * thread.
     */
    public interface InventoryListener {
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(IabResult result);
    }

    public BillingHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public void startSetup(SetupFinishedListener listener) {
        checkNotDisposed();
        service = InAppBillingStore.connect(context);
        // The call is made directly on the calling thread. 3 is the billing API version, which
        // every later service call also passes.
        int response = service.isBillingSupported(3, context.getPackageName(), ITEM_TYPE_INAPP);
        setupDone = response == BILLING_RESPONSE_RESULT_OK;
        // The listener is always called, with either success or the store's response code.
        listener.onSetupFinished(new IabResult(response, setupDone ? "Setup successful." : "Error checking for billing v3 support."));
    }

    public void dispose() {
        // Clearing setupDone is enough to block operations, and disposed also blocks startSetup.
        setupDone = false;
        disposed = true;
        service = null;
        purchaseListener = null;
    }

    public void flagStartAsync(String operation) {
        if (asyncInProgress) {
            // Each operation must be ended with flagEndAsync before another one can start.
            throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
    }

    public void flagEndAsync() {
        asyncOperation = "";
        asyncInProgress = false;
    }

    /** Queries the owned items on a worker thread; the result comes back on this thread. */
    public void queryInventoryAsync(InventoryListener listener) {
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread.
        new Thread(new InventoryRefresher(this, false, null, null, listener, new Handler())).start();
    }

    public static Inventory queryInventory(BillingHelper helper, boolean querySkuDetails, List moreItemSkus, List moreSubsSkus) throws IabException {
        helper.checkSetupDone("queryInventory");
        try {
            Bundle owned = helper.service.getPurchases(3, helper.context.getPackageName(), ITEM_TYPE_INAPP, null);
            int response = owned.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            Inventory inventory = new Inventory();
            // The data and signature lists are parallel, so entry i of each describes the same
            // purchase.
            for (int i = 0; i < data.size(); i++) {
                inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
            }
            return inventory;
        } catch (JSONException e) {
            // Purchase JSON that the Purchase constructor cannot parse ends up here.
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        } catch (RuntimeException e) {
            // Any runtime failure, including a missing list that reads as null, is reported as a
            // remote exception.
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        }
    }

    /** Opens the store's purchase page; its answer arrives through handleActivityResult. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseFinishedListener listener) {
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        // The empty string is the developer payload.
        Bundle buyIntentBundle = service.getBuyIntent(3, context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
        int response = buyIntentBundle.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK) {
            // The async flag is released on every early exit so that a later operation can start.
            flagEndAsync();
            listener.onPurchaseFinished(new IabResult(response, "Unable to buy item"));
            return;
        }
        // These are stored before the activity is launched so that handleActivityResult can match
        // the result.
        this.requestCode = requestCode;
        this.purchaseListener = listener;
        try {
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            flagEndAsync();
            listener.onPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."));
        }
    }

    /** Returns false when the result isn't the purchase flow's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // With no stored listener, no flow is waiting. A repeated call after the result has
        // already been handled is one example.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        flagEndAsync();
        IabResult result;
        // A RESULT_OK result counts as success only when its RESPONSE_CODE is 0. An OK result with
        // any other code falls through to the unknown case.
        if (resultCode == Activity.RESULT_OK && data != null && data.getIntExtra("RESPONSE_CODE", 0) == BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        }
        // The listener is cleared before it is called, so the same result cannot be reported
        // twice.
        PurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        listener.onPurchaseFinished(result);
        return true;
    }

    public void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("BillingHelper was disposed of, so it cannot be used.");
        }
    }

    public void checkSetupDone(String operation) {
        checkNotDisposed();
        // A failed setup and a setup that never ran both leave setupDone false.
        if (!setupDone) {
            throw new IllegalStateException("Billing helper is not set up. Can't perform operation: " + operation);
        }
    }
}
