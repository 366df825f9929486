package com.android.vending.billing;

import android.os.Bundle;

/**
 * Stand-in for the app store's in-app billing service interface (version 3; the store app on a
 * device is not rebuilt). InAppBillingStore answers it.
 */
public interface IInAppBillingService {
    /**
     * The methods declare no RemoteException, unlike the store's AIDL methods.
     */
    int isBillingSupported(int apiVersion, String packageName, String type);

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);
}
