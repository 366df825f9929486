/*
 * Checks that owning SKU_PREMIUM removes the purchase button on acti_rmv_ads, and that
 * MainActivity then shows no interstitial or native ad. The owned-items query runs on a worker
 * thread, so open() must poll the main looper until the loading view hides. paid() reads the
 * "key_ip" preference that the screen writes. A test that marks the item owned must call
 * setOwnedForTest before open(). MainActivity is started twice where ads matter, because the
 * settings stored during the first start only take effect on the second.
 */
package com.music.player.mp3player.white.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.Manifest;

import com.music.player.mp3player.white.MyApplication;
import com.music.player.mp3player.white.TestMedia;

@RunWith(RobolectricTestRunner.class)
public class RemoveAdsTest {

    /** Opens the screen and lets the owned-items query (a worker thread) report back. */
    private static acti_rmv_ads open() throws InterruptedException {
        acti_rmv_ads activity = Robolectric.buildActivity(acti_rmv_ads.class).setup().get();
        // Waits at most 200 rounds of 10 ms, about two seconds, and then returns even if the view
        // is still loading. The sleep gives the worker thread time to post its answer, and idle()
        // runs whatever it posted.
        for (int i = 0; i < 200 && activity.loadingView.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private static boolean paid() {
        // Reads the application's default preferences, where a key that was never written reads as
        // false.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("key_ip", false);
    }

    @Test
    public void unpaidKeepsTheButtonAndThePurchaseDoesNotComplete() throws Exception {
        acti_rmv_ads activity = open();
        assertEquals(View.GONE, activity.loadingView.getVisibility());
        assertFalse(activity.setIsPaid);
        assertEquals(View.VISIBLE, activity.rmvAdButton.getVisibility());

        // The click hands an IntentSender to the activity. While the billing helper waits for the
        // matching onActivityResult, asyncInProgress stays true.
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
        // The ownership must be in the store before open(), because the query runs during setup.
        InAppBillingStore.connect(RuntimeEnvironment.getApplication()).setOwnedForTest(acti_rmv_ads.SKU_PREMIUM);
        acti_rmv_ads activity = open();
        assertTrue(activity.setIsPaid);
        assertTrue(paid());
        assertEquals(View.GONE, activity.rmvAdButton.getVisibility());
        // Besides hiding the button, ownership shows a dialog whose message is the R.string.thank
        // text.
        assertEquals(activity.getString(R.string.thank), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private static ActivityController<MainActivity> startMain() {
        // The storage and audio permissions are granted before setup, so MainActivity starts with
        // that access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        TestMedia.startProviders();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ExtrasTest.idle(600);
        return controller;
    }

    @Test
    public void remoteConfigTurnsOnTheInterstitialWhichShowsOnceAfterItsDelay() {
        // On the first start interstitialAd is still null, yet the preferences already hold
        // show_interstitial true and a 60 s delay. So values stored during one start are read only
        // by the next.
        MainActivity first = startMain().get();
        assertNull("off until remote config says otherwise", first.interstitialAd);
        assertEquals("the placeholder native ad", 1, ((android.view.ViewGroup) first.findViewById(R.id.native_ad_container)).getChildCount());
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(first);
        assertTrue(prefs.getBoolean("show_interstitial", false));
        assertEquals(60, prefs.getLong("inter_delay_sec", 0));

        ActivityController<MainActivity> second = startMain();
        assertTrue(second.get().interstitialAd.isAdLoaded());
        // Dialogs shown earlier in the run are counted as a baseline, so that only new ones count.
        int dialogs = ShadowDialog.getShownDialogs().size();
        second.pause().resume();
        assertEquals("not before the delay", dialogs, ShadowDialog.getShownDialogs().size());

        // 61 s since the start.
        MyApplication.instance.lastUpdateTime -= 61000;
        // Moving lastUpdateTime back 61000 ms puts it 61 s in the past, beyond the 60 s
        // inter_delay_sec, so this resume shows exactly one dialog.
        second.pause().resume();
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        // The initialized flag is set after the show, and the next resume adds no dialog.
        assertTrue(MyApplication.instance.initialized);
        second.pause().resume();
        assertEquals("only once", dialogs + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void paidUserGetsNoInterstitialNorNativeAd() throws Exception {
        InAppBillingStore.connect(RuntimeEnvironment.getApplication()).setOwnedForTest(acti_rmv_ads.SKU_PREMIUM);
        // open() writes the ownership into "key_ip". Of the two MainActivity starts, only the
        // second one is checked.
        open();
        startMain();
        MainActivity activity = startMain().get();
        assertNull(activity.interstitialAd);
        android.view.ViewGroup nativeAd = activity.findViewById(R.id.native_ad_container);
        assertEquals(View.GONE, nativeAd.getVisibility());
        assertEquals(0, nativeAd.getChildCount());
    }
}
