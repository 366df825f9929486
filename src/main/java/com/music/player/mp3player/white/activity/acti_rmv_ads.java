package com.music.player.mp3player.white.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.billing.BillingHelper;
import app.billing.IabResult;

import com.music.player.mp3player.white.R;

/**
 * Remove ads: asks the store whether "premiumuser" is owned (InventoryRefresher records it in
 * key_ip) and offers its purchase with the button.
 */
public class acti_rmv_ads extends AppCompatActivity {
    public static final String SKU_PREMIUM = "premiumuser";
    public static final int RC_REQUEST = 10001;

    public BillingHelper billingHelper;
    public boolean setIsPaid;
    public SharedPreferences prefs;
    public View rmvAdButton;
    public View loadingView;

    public static class InventoryQueryListener implements BillingHelper.InventoryListener {
        public final acti_rmv_ads activity;

        public InventoryQueryListener(acti_rmv_ads activity) {
            this.activity = activity;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acti_rmv_ads);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        rmvAdButton = findViewById(R.id.btn_rmv_ads);
        loadingView = findViewById(R.id.progressBar2);
        rmvAdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyPremium();
            }
        });
        setLoading(this, true);
        billingHelper = new BillingHelper(this);
        billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    showError(acti_rmv_ads.this, "Problem setting up in-app billing: " + result);
                    return;
                }
                billingHelper.queryInventoryAsync(new InventoryQueryListener(acti_rmv_ads.this));
            }
        });
    }

    public void buyPremium() {
        if (billingHelper == null || billingHelper.asyncInProgress) {
            return;
        }
        setLoading(this, true);
        billingHelper.launchPurchaseFlow(this, SKU_PREMIUM, RC_REQUEST, new BillingHelper.PurchaseFinishedListener() {
            @Override
            public void onPurchaseFinished(IabResult result) {
                if (billingHelper == null) {
                    return;
                }
                if (!result.isSuccess()) {
                    showError(acti_rmv_ads.this, "Error purchasing: " + result);
                    return;
                }
                // The owned-items query records the purchase.
                billingHelper.queryInventoryAsync(new InventoryQueryListener(acti_rmv_ads.this));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (billingHelper == null || !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void showError(acti_rmv_ads activity, String message) {
        setLoading(activity, false);
        if (!activity.isFinishing()) {
            new AlertDialog.Builder(activity).setMessage(message).setNeutralButton(android.R.string.ok, null).create().show();
        }
    }

    public static void setLoading(acti_rmv_ads activity, boolean loading) {
        activity.loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        activity.rmvAdButton.setEnabled(!loading);
    }

    @Override
    protected void onDestroy() {
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
        super.onDestroy();
    }
}
