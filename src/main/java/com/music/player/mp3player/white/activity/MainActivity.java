/*
 * Hosts the music player's main screen: a toolbar, a navigation drawer and one content container
 * whose section is tracked in currentSection. Startup in onCreate configures the drawer, status
 * bar tint, rating prompt, cast helper, interstitial ad and remote config, then asks for storage
 * and recording permissions. Once they are granted, initPlayback binds the playback service and
 * shows the first section. Drawer clicks go through onItemClicked to showSection, which either
 * swaps fragments through replaceFragment or opens another screen. The back key reads
 * currentSection to decide between closing the drawer, returning to the library, or the
 * double-press exit in showExitPrompt.
 */
package com.music.player.mp3player.white.activity;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.common.util.AppUtils;
import app.music.player.core.base.home.DrawerSyncRunnable;
import app.music.player.core.base.home.DrawerToggle;
import app.music.player.core.base.home.LibraryFragment;
import app.music.player.core.base.listener.ColorPickerListener;
import app.music.player.core.base.listener.EqualizerRetryRunnable;
import app.music.player.core.base.listener.RemoteConfigListener;
import app.album.ui.DuplicatesFragment;
import app.album.ui.DetailsFragment;
import app.album.ui.PlaylistFragment;
import app.album.ui.SongFragment;
import app.music.player.core.base.service.billing.CastHelper;
import app.media.StatusBarHelper;
import app.util.MediaStoreUtils;
import app.util.MediaUtils;
import app.dialog.VideoPlayerDialog;

import com.android.colorpicker.ColorPickerDialog;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.NativeAdLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.RemoteConfigComponent;
import com.music.player.mp3player.white.MyApplication;
import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.audio.activ.Activity_queue;
import com.music.player.mp3player.white.audio.activ.EqualizerActivity;
import com.music.player.mp3player.white.sakalam.FragmentDrawer;


import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import media.playback.IMediaPlaybackService;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.AfterPermissionGranted;

/**
 * Receives drawer item clicks and, through the ServiceConnection callbacks, the bound playback
 * service.
 */
public class MainActivity extends PermissionActivityWithEventBus implements FragmentDrawer.OnItemClickListener, ServiceConnection {
    public SharedPreferences preferences;
    /**
     * Static, so it is shared by every instance; it is set in onServiceConnected, cleared in
     * onServiceDisconnected, and read by the cast listener and the system equalizer launch.
     */
    public static IMediaPlaybackService playbackService;
    public MediaStoreUtils.ServiceHandle serviceToken;
    /**
     * Section codes used in this class: 0 library, 3 settings, 4 playlists, 5 songs, 6 duplicates,
     * 7 details opened from the library or a restored state, 8 details opened elsewhere; -1 means
     * nothing is shown yet, so showSection(0) always builds the library the first time.
     */
    public int currentSection = -1;
    /**
     * Set only in initPlayback from the fragment tagged "myfragmenttag", and removed in onPause
     * when the activity finishes.
     */
    public Fragment currentFragment;
    public FragmentDrawer navigationDrawer;

    /**
     * True once initPlayback has run; while false, onKeyDown leaves the back key to the default
     * handling.
     */
    public boolean mainReady;
    public StatusBarHelper tintManager;
    public String title;
    public InterstitialAd interstitialAd;

    /**
     * Returns true, so in the settings listener only currentSection decides whether the settings
     * screen is built.
     */
    public static boolean isFeatureEnabled() {
        return true;
    }

    /**
     * Lets a grant reported through the base class take the same path as the already-granted
     * branch of SDandRecPermissionReq.
     */
    @Override
    public void onPermissionsGranted() {
        initPlayback();
    }

    public final View.OnClickListener settingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The platform fragment manager replaces the container only when settings aren't
            // already shown. The drawer always closes and drawerOpen resets, so the drawer
            // branch of onKeyDown doesn't take the next back press.
            if (isFeatureEnabled() && currentSection != 3) {
                getFragmentManager().beginTransaction()
                        .replace(R.id.container_body, new PreferencesScreen.PreferencesFragment()).commit();
                // The section shown so far sits in the same container through the support manager.
                Fragment shown = getSupportFragmentManager().findFragmentById(R.id.container_body);
                if (shown != null) getSupportFragmentManager().beginTransaction().remove(shown).commit();
                getSupportActionBar().setTitle(getResources().getString(R.string.settings));
                // Code 3 is not matched by any special case in onKeyDown, so a back press from
                // settings goes to the branch that puts the library back.
                currentSection = 3;
            }
            FragmentDrawer drawer = navigationDrawer;
            if (drawer.drawerLayout != null) {
                drawer.drawerLayout.closeDrawer(drawer.drawerContainer);
            }
            drawer.drawerOpen = false;
        }
    };

    /**
     * Two back presses within 2000 ms close the activity: the first press only arms exitPending
     * and the posted runnable disarms it, and a second press inside that window calls finish.
     */
    public void showExitPrompt() {
        if (exitPending) {
            finish();
            return;
        }

        System.out.println();
        // Online as soon as one network is connected; a failed check also counts as online.
        boolean online = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService("connectivity");
            Network[] networks = connectivityManager.getAllNetworks();
            for (Network network : networks) {
                if (connectivityManager.getNetworkInfo(network).getState().equals(NetworkInfo.State.CONNECTED)) {
                    online = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            online = true;
        }
        // The rating check runs at most once per activity instance, because rateDialogShown is set
        // even when the library declines to show the dialog.
        if (online && !rateDialogShown) {
            AppRate instance = AppRate.with(this);
            if (instance.isDebug() || instance.shouldShowRateDialog()) {
                if (!isFinishing()) {
                    // The library's dialog: rate_dialog_message, the l_rating_head view set in
                    // onCreate, and its own OK (to the store) and cancel (never again) buttons.
                    instance.showRateDialog(this);
                }
            }
            rateDialogShown = true;
        }
        exitPending = true;
        // The handler is created on the calling thread, which is the UI thread for key events, so
        // the reset runs there after 2000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                exitPending = false;
            }
        }, 2000);
    }

    public boolean exitPending = false;

    /**
     * Startup order matters: the drawer is wired before any section can be shown, the status bar
     * tint is created before applyThemeColor colours it, and permissions are requested last,
     * because only their grant starts playback and the first fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The shortcut is created once, 500 ms after the first launch, and the flag is cleared
        // only inside the runnable, so a launch that is already finishing tries again next time.
        if (preferences.getBoolean("firsttime", true)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!MainActivity.this.isFinishing()) {
                        createShortcut(MainActivity.this);
                        preferences.edit().putBoolean("firsttime", false).apply();
                    }
                }
            }, 500);

        }


        title = getResources().getString(R.string.app_name);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The drawer fragment is taken from the layout, and its layout, container view, toggle and
        // click listener are assigned here directly rather than set up by the fragment itself.
        navigationDrawer = ((FragmentDrawer) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer));
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        navigationDrawer.drawerContainer = navigationDrawer.getActivity().findViewById(R.id.fragment_navigation_drawer);
        navigationDrawer.drawerLayout = drawerLayout;
        DrawerToggle drawerToggle = new DrawerToggle(navigationDrawer, navigationDrawer.getActivity(), drawerLayout,
                toolbar, R.string.drawer_open, R.string.drawer_close);
        navigationDrawer.drawerToggle = drawerToggle;
        navigationDrawer.drawerLayout.addDrawerListener(drawerToggle);
        // Posting the sync runnable defers it until the drawer layout has been laid out.
        navigationDrawer.drawerLayout.post(new DrawerSyncRunnable(navigationDrawer));
        navigationDrawer.itemClickListener = this;
        if (!MediaStoreUtils.isOriginalPackage(this)) {

            finish();

        }


        try {
            // If any tint step throws, tintManager may stay null, and applyThemeColor checks for
            // that before tinting.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            tintManager = new StatusBarHelper(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setNavigationBarTintEnabled(true);
            StatusBarHelper.SystemBarConfig config = tintManager.config;
            // The content view is padded by the system bar insets so the translucent status bar
            // does not cover the toolbar.
            findViewById(android.R.id.content).setPadding(0, config.getPixelInsetTop(false), config.getPixelInsetRight(), config.getPixelInsetBottom());
        } catch (Exception e) {
            e.printStackTrace();
        }

        applyThemeColor();
        // A non-null bundle means the activity is being recreated; initPlayback later uses the
        // flag to set section code 7.
        if (savedInstanceState != null) {
            restoredFromState = true;
        }

        // With install days and launch times both 0, only the remind interval of 2 and the
        // library's own records decide whether showExitPrompt gets to show the dialog.
        AppRate appRate = AppRate.with(this);
        appRate.setInstallDays(0);
        appRate.setLaunchTimes(0);
        appRate.setRemindInterval(2);
        appRate.setShowLaterButton(false);
        appRate.setDebug(false);
        appRate.setView(getLayoutInflater().inflate(R.layout.l_rating_head, null));
        appRate.setOnClickButtonListener(new OnClickButtonListener() { public void onClickButton(int which) {} });
        // Record the install date once and count this launch for the rating prompt.
        if (getSharedPreferences("android_rate_pref_file", MODE_PRIVATE).getLong("android_rate_install_date", 0L) == 0L) {
            SharedPreferences.Editor installEditor = getSharedPreferences("android_rate_pref_file", MODE_PRIVATE).edit();
            installEditor.putLong("android_rate_install_date", new Date().getTime());
            installEditor.apply();
        }
        // The launch count goes up by one on each onCreate, for example a stored 3 becomes 4; an
        // absent key counts as 0, so the first launch stores 1.
        int launchTimes = getSharedPreferences("android_rate_pref_file", MODE_PRIVATE).getInt("android_rate_launch_times", 0) + 1;
        SharedPreferences.Editor launchEditor = getSharedPreferences("android_rate_pref_file", MODE_PRIVATE).edit();
        launchEditor.putInt("android_rate_launch_times", launchTimes);
        launchEditor.apply();

        // The cast helper is set up only when the Play services check passes. adsEnabled then gates the
        // cast button hook in onCreateOptionsMenu.
        if (MediaUtils.checkPlayServices(this, false)) {
            try {
                // adsEnabled is set before getInstance runs, so if getInstance throws, castHelper
                // stays null; onCreateOptionsMenu checks both.
                adsEnabled = true;
                castHelper = CastHelper.getInstance(this);
                // When a cast session connects, the local playback service is released; when it
                // disconnects, the application's onTerminate is called.
                castHelper.setListener(new CastHelper.CastListener() {
                    @Override
                    public void onDisconnected() {
                        MyApplication.instance.onTerminate();
                    }

                    @Override
                    public void onConnected() {
                        if (playbackService != null) {
                            try {
                                playbackService.release();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        SDandRecPermissionReq();

        // The interstitial is created and loaded only when the stored show flag is on and "key_ip"
        // is off; onResume shows it later.
        if (preferences.getBoolean(MediaUtils.showInterstitialKey, false) && !preferences.getBoolean("key_ip", false)) {
            interstitialAd = new InterstitialAd(this, "YOUR_PLACEMENT_ID");
            interstitialAd.loadAd();
        }
        // Marks the start of the interval that onResume compares against the stored interstitial
        // delay.
        MyApplication.instance.lastUpdateTime = System.currentTimeMillis();
        try {
            FirebaseApp firebaseApp = FirebaseApp.getInstance();
            FirebaseRemoteConfig remoteConfig = firebaseApp.get(RemoteConfigComponent.class).get("firebase");
            FirebaseRemoteConfigSettings.Builder settingsBuilder = new FirebaseRemoteConfigSettings.Builder();
            FirebaseRemoteConfigSettings settings = settingsBuilder.build();
            remoteConfig.setConfigSettingsAsync(settings);
            remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
            // fetchAndActivate runs after the default settings and the XML defaults are set, and
            // passing the activity to addOnCompleteListener ties the listener to this activity's
            // lifecycle.
            remoteConfig.fetchAndActivate().addOnCompleteListener(this, new RemoteConfigListener(this, remoteConfig));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * When request 123 is granted, the permission library calls this method again, and the storage
     * check then passes and starts playback.
     */
    @AfterPermissionGranted(123)
    private void SDandRecPermissionReq() {
        if (hasStoragePermissions()) {
            initPlayback();
        } else {
            String rationale = getString(R.string.read_per_expl);
            // The rationale joins the storage and recording explanations, separated by two line
            // separators.
            rationale += System.getProperty("line.separator") + System.getProperty("line.separator") + getString(R.string.record_per_exp);
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(R.string.permission_needed);
            builder.setMessage(rationale);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppUtils.requestPermissions(MainActivity.this, getString(R.string.sd_permi), 123, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO"});
                    // Back presses fall back to the default handling until the grant leads to
                    // initPlayback setting mainReady again.
                    mainReady = false;
                }
            });
            builder.create().show();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Binds the playback service and rebuilds currentSection from whatever fragment is already in
     * place. Any exception is caught, so a failed bind or ad load leaves the screen without a
     * section rather than crashing.
     */
    public final void initPlayback() {
        try {
            mainReady = true;
            serviceToken = MediaStoreUtils.bindMusicService(this, MainActivity.this);
            // "myfragmenttag" is the tag replaceFragment uses, so after recreation this finds the
            // section that was showing; an unknown fragment type is replaced by the library.
            currentFragment = getSupportFragmentManager().findFragmentByTag("myfragmenttag");
            if (currentFragment == null) {
                showSection(0);
            } else if (currentFragment instanceof LibraryFragment) {
                currentSection = 0;
            } else if (currentFragment instanceof PlaylistFragment) {
                currentSection = 4;
            } else if (currentFragment instanceof SongFragment) {
                currentSection = 5;
            } else {
                showSection(0);
            }
            // A restored state overrides the mapping above with code 7, so the first back press
            // takes onKeyDown's section-7 path.
            if (restoredFromState) {
                currentSection = 7;

            }
            NativeAdLayout nativeAdLayout = findViewById(R.id.native_ad_container);
            AppUtils.loadNativeAd(this, nativeAdLayout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The stored delay is in seconds and is turned into milliseconds, for example 60 becomes
        // 60000. The default Long.MAX_VALUE / 1000 keeps the product inside the long range, and no
        // elapsed time exceeds it, so without a stored value the ad never shows.
        long interstialDelay = preferences.getLong(MediaUtils.interDelaySecKey, Long.MAX_VALUE / 1000) * 1000;
        // All of these must hold: the delay since onCreate has passed, nothing is playing, the ad
        // was created and has loaded, and the application-wide flag is still false.
        if (System.currentTimeMillis() - MyApplication.instance.lastUpdateTime > interstialDelay && !MediaStoreUtils.isServicePlaying() && interstitialAd != null && !MyApplication.instance.initialized && interstitialAd.isAdLoaded()) {
            interstitialAd.show();
            // Setting the flag on the application object stops further interstitials for the rest
            // of the process, not just for this activity.
            MyApplication.instance.initialized = true;
        }
    }

    /**
     * Reads the stored primary colour, with the theme colour as default, and applies it to the
     * action bar and, darkened by 0.2, to the status bar tint. It runs at startup and again on the
     * "thmclr" event.
     */
    public void applyThemeColor() {
        int primaryColor = preferences.getInt(getString(R.string.key_primarycolor), getResources().getColor(R.color.colortheme));
        int secondaryColor = preferences.getInt(getString(R.string.key_secondarycolor), getResources().getColor(R.color.colortheme));
        MyApplication.primaryColor = primaryColor;
        MyApplication.secondaryColor = -1;
        ColorDrawable colorDrawable = new ColorDrawable(primaryColor);
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        getSupportActionBar().setElevation(0);
        if (tintManager != null) {
            tintManager.setTintColor(AppUtils.darkenColor(primaryColor, 0.2d));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 234 comes from the system audio-effects panel opened in showSection case 1;
        // request 112 is ignored.
        switch (requestCode) {
            case 112:
                return;
            case 234:
                // Only a cancelled result is handled; any other result code means the panel
                // worked.
                if (resultCode != RESULT_CANCELED) {
                    return;
                }
                // On the first cancel, the panel is retried after 1200 ms. On a second cancel, an
                // error is shown and the system-equalizer preference is turned off, so later opens
                // use EqualizerActivity.
                if (equalizerRetried) {
                    Toast.makeText(this, R.string.eq_error, Toast.LENGTH_LONG).show();
                    if (preferences != null) {
                        preferences.edit().putBoolean("key_systemeq", false).apply();
                        return;
                    }
                    return;
                }
                equalizerRetried = true;
                new Handler().postDelayed(new EqualizerRetryRunnable(this), 1200);
                return;
            default:
        }
    }

    public boolean rateDialogShown = false;
    /**
     * Never reset in this class, so a single retry is allowed per activity instance.
     */
    public boolean equalizerRetried = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ac_main, menu);
        // The cast button is attached only after the cast helper was set up in onCreate.
        if (adsEnabled)
            try {
                if (castHelper != null)
                    castHelper.attachToMenu(menu);
            } catch (Exception e) {
                e.printStackTrace();
            }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * When the activity is finishing, the tracked fragment is removed before the base pause runs.
     */
    @Override
    public void onPause() {
        if (isFinishing() && currentFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(currentFragment).commit();
        }
        super.onPause();
    }

    /**
     * Unbinds only when initPlayback or a "reconnect_ser" event produced a token.
     */
    @Override
    public void onDestroy() {
        if (serviceToken != null) {
            MediaStoreUtils.unbindMusicService(serviceToken);
        }

        super.onDestroy();
    }

    public CastHelper castHelper;
    /**
     * Set in onCreate when the Play services check passes; it only gates attaching the cast button
     * to the menu.
     */
    public boolean adsEnabled = false;
    public boolean restoredFromState = false;

    /**
     * Without storage permissions, every menu item just triggers a permission request and is
     * passed on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!hasStoragePermissions()) {
            requestStoragePermissions();
            return super.onOptionsItemSelected(item);
        }
        switch (item.getItemId()) {
            case R.id.action_sendapp:
                try {
                    Intent emailIntent = new Intent("android.intent.action.SEND");

                    emailIntent.setType("text/plain");
                    emailIntent.putExtra("android.intent.extra.SUBJECT", getString(R.string.app_name));
                    emailIntent.putExtra("android.intent.extra.TEXT", "https://play.google.com/store/apps/details?id=" + getPackageName());
                    startActivity(Intent.createChooser(emailIntent, getString(R.string.shareapp)));
                    return true;
                } catch (Exception e) {
                    return true;
                }
            case R.id.action_shuffle:
                // The shuffle query is posted to the handler, so it runs after this menu callback
                // has returned.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity activity = MainActivity.this;
                        int minDuration = MediaStoreUtils.getExcludedDuration(activity);
                        StringBuilder selection = new StringBuilder();
                        // A positive excluded duration adds a length filter, for example 30000
                        // gives "is_music=1 AND duration > 30000"; zero or less keeps only the
                        // is_music filter.
                        if (minDuration > 0) {
                            selection.append("is_music=1 AND duration > " + minDuration);
                        } else {
                            selection.append("is_music=1");
                        }
                        // Further exclusion rules are appended to the same selection before the
                        // query runs.
                        MediaStoreUtils.appendExcludeFilter(activity, selection);
                        Cursor cursor = MediaStoreUtils.safeQuery(activity, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                new String[]{"_id"}, selection.toString(), null, null);
                        long[] ids = null;
                        if (cursor != null) {
                            try {
                                // An empty or null cursor leaves ids null, and then nothing is
                                // played.
                                if (cursor.getCount() != 0) {
                                    int count = cursor.getCount();
                                    ids = new long[count];
                                    for (int i = 0; i < count; i++) {
                                        cursor.moveToNext();
                                        ids[i] = cursor.getLong(0);
                                    }
                                }
                            } finally {
                                cursor.close();
                            }
                        }
                        if (ids != null) {
                            try {
                                // Plays every matching track, starting at a random index in the id
                                // array.
                                MediaStoreUtils.playTracks(MainActivity.this, ids, MediaUtils.randomInt(ids.length), false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                return true;
            case R.id.action_search:
                Intent intent = new Intent(this, Activity_search.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Back handling runs in this order: close an open drawer, then leave a details view, exit from
     * the library, or return to the library from any other section. Exceptions fall back to the
     * default back behaviour.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mainReady) {
            try {

                // The drawer's own drawerOpen flag is trusted here, and it is cleared together
                // with the close.
                if (navigationDrawer != null && navigationDrawer.drawerOpen) {
                    if (navigationDrawer.drawerLayout != null) {
                        navigationDrawer.drawerLayout.closeDrawer(navigationDrawer.drawerContainer);
                    }
                    navigationDrawer.drawerOpen = false;
                    return true;
                }
                // Codes 7 and 8 come from showBucketDetail, which adds a back-stack entry. The
                // default back handling pops that entry, and the code is reset to the section
                // underneath: the library for 7, the playlists for 8.
                if (currentSection == 7) {
                    currentSection = 0;
                    return super.onKeyDown(keyCode, event);
                } else if (currentSection == 8) {
                    currentSection = 4;
                    return super.onKeyDown(keyCode, event);
                } else if (currentSection == 0) {
                    showExitPrompt();
                    return true;
                } else {
                    // Any other section, including settings (3), songs (5) and duplicates (6),
                    // goes back to a fresh library.
                    title = getString(R.string.library);
                    replaceFragment(new LibraryFragment());
                    currentSection = 0;
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Posts the "updatenowplaying" string on the event bus once the service interface is
        // available.
        playbackService = IMediaPlaybackService.MediaPlaybackStub.asInterface(service);
        EventBus.getDefault().post("updatenowplaying");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Losing the service also closes this screen.
        playbackService = null;
        finish();
    }

    /**
     * Broadcasts the launcher's install-shortcut intent for this activity, with the app name and
     * launcher icon. The "duplicate" extra is set to false, and any failure is only logged.
     */
    public static void createShortcut(MainActivity mainActivity) {
        try {
            Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            shortcutIntent.putExtra("android.intent.extra.shortcut.NAME", mainActivity.getString(R.string.app_name));
            shortcutIntent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", Intent.ShortcutIconResource.fromContext(mainActivity.getApplicationContext(), R.drawable.ic_launcher));
            shortcutIntent.putExtra("android.intent.extra.shortcut.INTENT", new Intent(mainActivity.getApplicationContext(), MainActivity.class));
            shortcutIntent.putExtra("duplicate", false);
            mainActivity.sendBroadcast(shortcutIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delivered on the main thread. "thmclr" re-applies the theme colour; "reconnect_ser" rebinds
     * the service only when storage permissions are held, replacing serviceToken.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String message) {
        if (message != null) {
            if (message.equals("thmclr")) {
                applyThemeColor();
            } else if (message.equals("reconnect_ser")) {
                if (hasStoragePermissions()) {
                    serviceToken = MediaStoreUtils.bindMusicService(this, this);
                    return;
                }
                return;
            }
        }
    }

    /**
     * The section change waits 300 ms, and the permission check happens when the runnable runs,
     * not at click time.
     */
    @Override
    public void onItemClicked(View view, final int position) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!hasStoragePermissions()) {
                    requestStoragePermissions();
                } else {
                    showSection(position);
                }
            }
        }, 300);
    }

    /**
     * Shows the details for one bucket; a null bucketName does nothing. fromLibrary picks code 7
     * or 8, which onKeyDown uses to return to the library or the playlists.
     */
    public void showBucketDetail(String bucketName, int preferredaudioType, boolean fromLibrary) {
        if (bucketName != null) {
            try {
                FragmentManager fragmentManager = getSupportFragmentManager();
                Fragment fragment = fragmentManager.findFragmentById(R.id.container_body);
                // When a DetailsFragment is already in the container, it reloads in place, so
                // repeated opens add no extra back-stack entries.
                if (fragment == null || !(fragment instanceof DetailsFragment)) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    Bundle args = new Bundle();
                    args.putString("bucketname", bucketName);
                    args.putInt("type", preferredaudioType);
                    Fragment f = new DetailsFragment();
                    f.setArguments(args);
                    // The details fragment is tagged "frMn", not "myfragmenttag", so initPlayback
                    // does not map it to a section after recreation.
                    transaction.replace(R.id.container_body, f, "frMn");
                    transaction.addToBackStack("detailfrag");
                    transaction.commit();
                } else {
                    ((DetailsFragment) fragment).loadCursor(bucketName, preferredaudioType);
                }
                if (fromLibrary) {
                    currentSection = 7;
                } else {
                    currentSection = 8;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * Maps a drawer position to an action; positions and section codes differ, for example
     * position 3 gives code 4. Only positions 0, 3, 5 and 6 leave a fragment for replaceFragment;
     * the rest open screens or dialogs and leave it null, which replaceFragment ignores.
     */
    public final void showSection(int pos) {
        Fragment fragment = null;
        switch (pos) {
            // Selecting the section already shown leaves the fragment null, so nothing is rebuilt;
            // positions 3 and 6 work the same way.
            case 0:
                if (currentSection != 0) {
                    fragment = new LibraryFragment();
                    title = getString(R.string.library);
                    currentSection = 0;
                    break;
                }
                break;
            case 1:
                // When the system-equalizer preference is on and a panel resolves, it opens for
                // result 234 with this package and the service's audio session. Without a
                // resolving panel, or on any exception such as a null playbackService,
                // EqualizerActivity opens instead.
                if (preferences.getBoolean(getString(R.string.key_systemeq), false)) {
                    try {

                        Intent effects = new Intent("android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL");
                        if (getPackageManager().resolveActivity(effects, 0) != null) {
                            effects.putExtra("android.media.extra.PACKAGE_NAME", getPackageName());
                            effects.putExtra("android.media.extra.AUDIO_SESSION", playbackService.getAudioSessionId());
                            startActivityForResult(effects, 234);
                        } else {
                            startActivity(new Intent(this, EqualizerActivity.class));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        startActivity(new Intent(this, EqualizerActivity.class));
                    }
                    break;
                }
                startActivity(new Intent(this, EqualizerActivity.class));
                return;
            case 2:
                startActivity(new Intent(this, Activity_queue.class));
                return;
            case 3:
                if (currentSection != 4) {
                    fragment = new PlaylistFragment();
                    title = getString(R.string.playlist);
                    currentSection = 4;
                    break;
                }
                break;
            case 4:
                // The colour picker shows the colorsarray palette in 5 columns at size 2,
                // pre-selects the stored primary colour and reports the pick to
                // ColorPickerListener; nothing opens when the activity is finishing.
                if (!isFinishing()) {
                    try {
                        final String keyTheme = getString(R.string.key_primarycolor);
                        int color = preferences.getInt(keyTheme, getResources().getColor(R.color.colortheme));

                        ColorPickerDialog dialog = new ColorPickerDialog();
                        Bundle args = new Bundle();
                        args.putInt("title_id", R.string.color_scheme);
                        args.putInt("columns", 5);
                        args.putInt("size", 2);
                        dialog.setArguments(args);
                        dialog.setColors(getResources().getIntArray(R.array.colorsarray), color);
                        dialog.mListener = new ColorPickerListener(this);
                        dialog.show(getSupportFragmentManager(), "some_tag");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                return;
            // Unlike the other fragment sections, duplicates are rebuilt on every selection, and
            // the title comes from entry 5 of nav_drawer_labels.
            case 5:
                title = getResources().getStringArray(R.array.nav_drawer_labels)[5];
                currentSection = 6;
                fragment = new DuplicatesFragment();
                break;
            case 6:
                if (currentSection != 5) {
                    fragment = new SongFragment();
                    title = getString(R.string.mp3cutter);
                    currentSection = 5;
                    break;
                }
                break;
            // Settings go through the same listener as the settings button, which swaps the
            // container itself and leaves the fragment null.
            case 7:
                settingsClickListener.onClick(null);
                break;
            case 8:
                Intent i = new Intent(MainActivity.this, acti_rmv_ads.class);

                startActivity(i);
                break;
            // Any video dialog already shown is removed in the same transaction that shows the new
            // one, and the transaction joins the back stack so back dismisses it.
            case 9:
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog_video");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                // Create and show the dialog.
                VideoPlayerDialog newFragment = new VideoPlayerDialog();

                Bundle bundle = new Bundle();
                bundle.putInt("num", 2);
                newFragment.setArguments(bundle);
                newFragment.show(ft, "dialog_video");
                break;
        }

        replaceFragment(fragment);
    }

    /**
     * Posts the swap so that it runs after the current callback, and skips it when the activity is
     * finishing. The action bar title is read from the title field when the runnable runs, so
     * callers set title first.
     */
    public final void replaceFragment(final Fragment fragment) {

        if (fragment != null) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {

                        try {
                            FragmentManager manager = getSupportFragmentManager();
                            FragmentTransaction ft = manager.beginTransaction();
                            // The "myfragmenttag" tag is what initPlayback searches for after
                            // recreation.
                            ft.replace(R.id.container_body, fragment, "myfragmenttag");
                            ft.commit();
                            // Settings sit in the same container through the platform manager.
                            android.app.Fragment settings = getFragmentManager().findFragmentById(R.id.container_body);
                            if (settings != null) getFragmentManager().beginTransaction().remove(settings).commit();
                            // Exceptions in the transaction are only logged, leaving the previous
                            // content and title on screen.
                            getSupportActionBar().setTitle(title);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }


}
