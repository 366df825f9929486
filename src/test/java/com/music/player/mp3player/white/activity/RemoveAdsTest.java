package com.music.player.mp3player.white.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.android.vending.billing.InAppBillingStore;
import com.music.player.mp3player.white.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RemoveAdsTest {

    /** Opens the screen and lets the owned-items query (a worker thread) report back. */
    private static acti_rmv_ads open() throws InterruptedException {
        acti_rmv_ads activity = Robolectric.buildActivity(acti_rmv_ads.class).setup().get();
        for (int i = 0; i < 200 && activity.loadingView.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private static boolean paid() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("key_ip", false);
    }

    @Test
    public void unpaidKeepsTheButtonAndThePurchaseDoesNotComplete() throws Exception {
        acti_rmv_ads activity = open();
        assertEquals(View.GONE, activity.loadingView.getVisibility());
        assertFalse(activity.setIsPaid);
        assertEquals(View.VISIBLE, activity.rmvAdButton.getVisibility());

        activity.rmvAdButton.performClick();
        assertNotNull("the store's purchase page is started", shadowOf(activity).getLastIntentSenderRequest());
        assertTrue(activity.billingHelper.asyncInProgress);

        // Leaving the store's page without buying.
        activity.onActivityResult(acti_rmv_ads.RC_REQUEST, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(paid());
        assertEquals(View.VISIBLE, activity.rmvAdButton.getVisibility());
        assertTrue(activity.rmvAdButton.isEnabled());
    }

    @Test
    public void ownedItemIsRecordedAndThanked() throws Exception {
        InAppBillingStore.connect(RuntimeEnvironment.getApplication()).setOwnedForTest(acti_rmv_ads.SKU_PREMIUM);
        acti_rmv_ads activity = open();
        assertTrue(activity.setIsPaid);
        assertTrue(paid());
        assertEquals(View.GONE, activity.rmvAdButton.getVisibility());
        assertEquals(activity.getString(R.string.thank), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
