/*
 * Hosts the app's main screens in a single fragment container. A three-tab bottom bar, Action
 * values routed through onAction, and delayed actions from ActionProvider switch between them.
 * setCurrent keeps the toolbar, profile button and bottom bar in step with whichever BaseFragment
 * reports itself. For free-version users it runs interstitial and rewarded ads. These share the
 * static lastAdsTime gap timer and the showAdAfterLoad flag, so an ad requested before it finishes
 * loading is shown from its load callback. At start it connects to Play Billing, stores
 * subscription SKU details in ConsumedPurchaseProvider, reports owned subscriptions to the server
 * and acknowledges them. It also asks for VPN consent when the Otto bus requests it, and fetches
 * free VPN credentials on resume while not connected.
 */
package com.jaltatec.wasel.ui.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.facebook.FacebookSdk;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.jaltatec.wasel.App;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.database.Database;
import com.jaltatec.wasel.database.LogsTable;
import com.jaltatec.wasel.database.PurchaseTable;
import com.jaltatec.wasel.de.blinkt.openvpn.core.VpnStatus;
import com.jaltatec.wasel.di.ActivityComponent;
import com.jaltatec.wasel.di.DaggerActivityComponent;
import com.jaltatec.wasel.managers.NetworkManager;
import com.jaltatec.wasel.pojo.events.ConnectionTimeOutEvent;
import com.jaltatec.wasel.pojo.events.RequestRightsEvent;
import com.jaltatec.wasel.pojo.events.UpdateViewEvent;
import com.jaltatec.wasel.pojo.responses.FreeVpnResponse;
import com.jaltatec.wasel.receivers.TimeCountService;
import com.jaltatec.wasel.receivers.VPNThreadCommandReceiver;
import com.jaltatec.wasel.services.BatterySavingModeService;
import com.jaltatec.wasel.ui.home.account.AccountFlowFragment;
import com.jaltatec.wasel.ui.home.account.ConsumedPurchaseProvider;
import com.jaltatec.wasel.ui.home.account.TermsDialogScreen;
import com.jaltatec.wasel.ui.home.connect.ConnectionFragment;
import com.jaltatec.wasel.ui.home.more.MoreMenuFragment;
import com.jaltatec.wasel.ui.home.more.chat.WebChatScreen;
import com.jaltatec.wasel.ui.home.more.limit.PremiumServerScreen;
import com.jaltatec.wasel.ui.home.more.limit.TimeLimitScreen;
import com.jaltatec.wasel.ui.home.more.limit.merged.MergedLimitFragment;
import com.jaltatec.wasel.ui.home.more.limit.smoke_v2.SubsSmokeV2;
import com.jaltatec.wasel.ui.home.more.rate.RateScreen;
import com.jaltatec.wasel.ui.home.more.share.ShareScreen;
import com.jaltatec.wasel.ui.home.more.subscription.SubscriptionFragment;
import com.jaltatec.wasel.ui.home.more.subscription.free30days.Free30DaysFragment;
import com.jaltatec.wasel.ui.home.more.webpage.WebPageFragment;
import com.jaltatec.wasel.ui.home.proxy_apps.ProxyAppsFragment;
import com.jaltatec.wasel.ui.home.server_list.ServerListFragment;
import com.jaltatec.wasel.ui.home.settings.SettingsFragment;
import com.jaltatec.wasel.ui.views.BottomBarView;
import com.jaltatec.wasel.utils.ActionProvider;
import com.jaltatec.wasel.utils.NotificationUtils;
import com.jaltatec.wasel.utils.PrefUtils;
import com.jaltatec.wasel.utils.Pricing;
import com.jaltatec.wasel.utils.Settings;
import com.jaltatec.wasel.utils.Utils;
import com.jaltatec.wasel.utils.ViewUtilsKt;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.inject.Inject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class HomeActivity extends AppCompatActivity implements HomeInterface, ConsumedPurchaseProvider.ChangeObserver, PurchasesUpdatedListener {

    /**
     * Boolean extra. When true, onCreate and onNewIntent force the Connect tab (index 1) instead
     * of the last saved page.
     */
    public static final String ARG_FROM_NOTIFICATION = "arg_notification";
    /**
     * Boolean extra. When true, openSubscriptionsFromNotification closes the share and rate
     * dialogs and opens the subscription screen; onCreate also resets the ad gap timer.
     */
    public static final String ARG_FROM_NOTIFICATION_SUBSCRIPTION = "arg_notification_subscription";
    /**
     * Int extra holding the id of the notification to cancel after the subscription screen opens;
     * it reads as 0 when absent.
     */
    public static final String ARG_FROM_NOTIFICATION_ID = "arg_notification_id";

    /**
     * Request code for the VpnService consent activity, matched again in onActivityResult.
     */
    public static final int START_VPN_PROFILE = 70;
    public static final String TAG = "HomeActivity";
    /**
     * Wall-clock time in ms of the last ad, or of the last screen that counts as one;
     * isNoAdsTimeAfter measures gaps from it. Being static, it is shared by every instance in the
     * process and starts at 0, so the first gap check passes.
     */
    private static long lastAdsTime;
    /**
     * True between onStart and onStop of an instance.
     */
    public static boolean sIsActive;
    /**
     * Registered with LocalBroadcastManager for the VPN status action in onCreate and unregistered
     * in onDestroy.
     */
    private BroadcastReceiver mReceiver = new VPNThreadCommandReceiver();

    /**
     * Main-looper handler used only to post and cancel hideLoadingRunnable, which acts as the
     * interstitial loading timeout.
     */
    private Handler hideLoadingHandler;
    private View adsLoadingView;
    private View trialView;

    private View toolbar;
    private ImageView buttonProfile;
    /**
     * Last fragment reported through setCurrent. Back handling, onMainButtonPressed and
     * openLockLogin read it; it stays null until the first fragment reports itself.
     */
    private BaseFragment fragment;
    private BottomBarView bottomBarView;
    private InterstitialAd fullscreenAd;
    private RewardedAd rewardedAd;

    /**
     * Set true only when billing setup finishes with OK. Purchases, acknowledgements and store
     * prices all check it, and a later disconnect leaves it as it is.
     */
    private boolean isBillingSupported;
    private BillingClient billingClient;
    /**
     * Set by restorePurchases so that checkDelayedPurchaseAndConsume can show its "No pending
     * purchases" toast once; it is then cleared.
     */
    private boolean showPurchaseToast = false;
    /**
     * Pending-show flag for the interstitial: when true, onAdLoaded shows the ad at once. Most
     * navigation actions clear it so a late-loading ad does not cover the screen just opened.
     */
    private boolean showAdAfterLoad = false;
    /**
     * Pending-show flag for the rewarded ad, checked in onRewardedAdLoaded.
     */
    private boolean showRewardedAdAfterLoad = false;
    /**
     * 181, compared in showFullscreenAd with the free user's stored connection time; below it no
     * interstitial is shown.
     */
    private static final int _3_MINUTE = 3 * 60 + 1;
    private boolean isAdLoadFailedBefore = false;

    /**
     * Set after a rewarded ad closes or pays out. isNoAdsTimeAfter then requires a 2-minute gap
     * instead of 5 seconds, until the next interstitial show clears it.
     */
    private boolean isNoAdsTimeIncreased = false;

    /**
     * Marks a rewarded-ad reload started by a user request. If that reload fails, the user gets a
     * toast and the need-to-watch flag is cleared so they are not left waiting.
     */
    private boolean isRepeatedRewardAdLoading = false;

    @Inject
    Bus eventBus;

    @Inject
    NetworkManager mNetworkManager;
    private ShareScreen shareScreen;
    private RateScreen rateScreen;
    private PremiumServerScreen premiumServerScreen;
    private TimeLimitScreen timeLimitScreen;

    /**
     * Built in onCreate before injection; the public getter hands it to other classes.
     */
    public ActivityComponent activityComponent;

    public ActivityComponent getActivityComponent() {
        return activityComponent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locks orientation: landscape when the is_tv resource bool is true, portrait otherwise.
        if (getResources().getBoolean(R.bool.is_tv)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The component must exist before inject(this) fills eventBus and mNetworkManager, which
        // onStart and onResume use.
        activityComponent = DaggerActivityComponent.builder().appComponent(App.getInstance().component()).build();

        MobileAds.initialize(this, getString(R.string.ads_publisher_id));
        FacebookSdk.sdkInitialize(getApplicationContext());
        activityComponent.inject(this);
        setContentView(R.layout.activity_home);

        boolean isFromNotification = getIntent().getBooleanExtra(ARG_FROM_NOTIFICATION, false);

        Timber.d("onCreate: %s", isFromNotification);
        // Opening from the subscription notification stamps lastAdsTime and drops any pending
        // interstitial, so no ad appears over the subscription screen.
        if (getIntent().getBooleanExtra(ARG_FROM_NOTIFICATION_SUBSCRIPTION, false)) {
            lastAdsTime = System.currentTimeMillis();
            showAdAfterLoad = false;
        }

        // The three overlays (ads loading, trial, main progress) start hidden and are shown only
        // by the ad, trial and web-payment paths below.
        hideLoadingHandler = new Handler(Looper.getMainLooper());
        adsLoadingView = findViewById(R.id.ads_loading_view);
        adsLoadingView.setVisibility(View.GONE);

        trialView = findViewById(R.id.trial_view);
        trialView.setVisibility(View.GONE);

        // progressBarMain is a field declared after onCreate; it is visible while
        // findAnchorAndOpenSite resolves the payment URL.
        progressBarMain = findViewById(R.id.pb_main);
        progressBarMain.setVisibility(View.GONE);

        // Close hides the ad overlay. Both subscribe buttons lead to the subscription screen: the
        // trial one hides the trial view first, and openSubscriptions also resets the ad gap
        // timer.
        findViewById(R.id.buttonClose).setOnClickListener(v -> hideAdsLoadingView());
        findViewById(R.id.buttonCloseTrial).setOnClickListener(v -> hideTrialView());
        findViewById(R.id.buttonSubscribe).setOnClickListener(v -> openSubscriptions());
        findViewById(R.id.buttonSubscribeTrial).setOnClickListener(v -> subscribeTrial());

        toolbar = findViewById(R.id.toolbar);
        buttonProfile = findViewById(R.id.buttonProfile);
        ImageView menuButton = findViewById(R.id.buttonMenu);

        buttonProfile.setOnClickListener(v -> openProfile());
        menuButton.setOnClickListener(v -> openMenu());

        bottomBarView = findViewById(R.id.bottomBar);
        bottomBarView.setTabs(createTabs());
        // A tab selection saves its index as the last page and ends the first-run state. That
        // unlocks the interstitials and share/rate prompts that are gated on isHomeFirstRun.
        bottomBarView.setOnTabSelectedListener(index -> {
            Timber.d("onTabSelected: %s", index);
            PrefUtils.setLastPage(this, index);
            if (PrefUtils.isHomeFirstRun(this)) {
                PrefUtils.setIsHomeFirstRun(this, false);
            }
            changeScreen(index, true);
        });

        // Restores the saved tab. A notification launch, or a saved index at or beyond getMax,
        // falls back to 1. For example, saved 3 with max 3 gives Connect. waitLayout is false for
        // this first screen.
        int lastPage = PrefUtils.getLastPage(this);
        if (isFromNotification || (lastPage >= bottomBarView.getMax())) {
            PrefUtils.setLastPage(this, 1);
            lastPage = 1;
        }
        bottomBarView.setSelectedItem(lastPage);
        changeScreen(lastPage, false);

        // Logs the whole back stack on each change.
        getSupportFragmentManager().addOnBackStackChangedListener(this::printBackStack);
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter(Settings.getActionVpnStatus()));

        // For a user not marked free, a missing username or password, or an inactive account,
        // switches the app to free mode when the trial screen setting is on.
        boolean isAuth = isAuth(PrefUtils.getUsername(this), PrefUtils.getPassword(this));
        if (PrefUtils.isFreeVersion(this)) {
            if (!PrefUtils.isConnected(this) && Settings.isShowTrialScreen())
                PrefUtils.setFreeVersion(App.getAppContext(), true);
        } else {
            if ((!isAuth || !PrefUtils.isUserActive(this)) && Settings.isShowTrialScreen())
                PrefUtils.setFreeVersion(App.getAppContext(), true);
        }

        BatterySavingModeService.updateBatterySavingModeServiceState(this);

        // Starts the billing connection and both ad loaders; their results arrive later through
        // the callbacks set up in these methods.
        initBillingHelper();
        initAds();
        initRewardedAds();
        openSubscriptionsFromNotification(getIntent());

        // When Utils allows the rewarded-ad time to be updated, the need-to-watch flag is cleared.
        // That returns isNoAdsTimeAfter to its 5-second gap unless isNoAdsTimeIncreased is set.
        if (Utils.isCanUpdateRewardAdTime(App.getAppContext())) {
            PrefUtils.setIsNeedWatchRewardedAds(getApplicationContext(), false);
        }

        checkBatteryOptimization();
    }

    private View progressBarMain;

    /**
     * Any failure getting the manager or cancelling is printed and ignored.
     */
    private void cancelNotificationById(int notificationId) {
        try {
            new NotificationUtils(getApplication()).getManager().cancel(notificationId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void subscribeTrial() {
        hideTrialView();
        openSubscriptionsScreen();
    }

    /**
     * setIntent runs before openSubscriptionsFromNotification because that method reads the
     * notification id from getIntent(); without it, the id of the launch intent would be cancelled
     * instead.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        boolean isFromNotification = intent.getBooleanExtra(ARG_FROM_NOTIFICATION, false);
        Timber.d("onNewIntent: %s", isFromNotification);
        setIntent(intent);
        super.onNewIntent(intent);

        if (isFromNotification) {
            bottomBarView.setSelectedItem(1);
            changeScreen(1, false);
        }
        openSubscriptionsFromNotification(intent);
    }

    /**
     * Closes the share and rate dialogs first so they do not sit over the subscription screen.
     * Errors from dismissing are printed and the screen still opens.
     */
    private void openSubscriptionsFromNotification(Intent intent) {
        if (intent.getBooleanExtra(ARG_FROM_NOTIFICATION_SUBSCRIPTION, false)) {
            try {
                if (shareScreen != null) {
                    shareScreen.dismiss();
                }
                if (rateScreen != null) {
                    rateScreen.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            openSubscriptions();
            cancelNotificationById(getIntent().getIntExtra(ARG_FROM_NOTIFICATION_ID, 0));
        }
    }

    /**
     * Forwards the reward to the current fragment's main action. If no fragment has reported yet,
     * the exception is caught and printed.
     */
    private void onMainButtonPressed() {
        try {
            fragment.onMainButtonPressed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call builds a new RewardedAd for the resource ad unit and starts loading it; the load
     * callback decides whether to show, retry or give up.
     */
    private void initRewardedAds() {
        rewardedAd = new RewardedAd(this, getString(R.string.reward_ad));
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                // Shows the loaded ad only if a show was requested and the user is still on the
                // free version.
                if (showRewardedAdAfterLoad && PrefUtils.isFreeVersion(HomeActivity.this)) {
                    LogsTable.getInstance().insertAdsLog(getApplicationContext(), "Rewarded Ad: onRewardedAdLoaded()");
                    showRewardedAds();
                }
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                if (PrefUtils.isFreeVersion(HomeActivity.this)) {
                    LogsTable.getInstance().insertAdsLog(getApplicationContext(), "Rewarded Ad: onRewardedAdFailedToLoad()");
                    // On failure a coin flip either retries the load, which can happen again on
                    // the next failure, or gives up and hides the overlay. When giving up after a
                    // user-requested reload, it shows a toast and clears the need-to-watch flag.
                    if (new Random().nextBoolean()) {
                        initRewardedAds();
                    } else {
                        if (isRepeatedRewardAdLoading) {
                            isRepeatedRewardAdLoading = false;
                            Toast.makeText(HomeActivity.this, "Rewarded Ad failed to load.", Toast.LENGTH_LONG).show();
                            PrefUtils.setIsNeedWatchRewardedAds(HomeActivity.this, false);
                        }
                        hideAdsLoadingView();
                    }
                }
            }
        };
        rewardedAd.loadAd(new AdRequest.Builder().addTestDevice("1DA6645785A7B3A32FDB288F7E1A5533").build(), adLoadCallback);
    }

    /**
     * Works only for free users. A loaded ad is shown with the callbacks below. Otherwise a show
     * is marked pending and a reload starts, and onRewardedAdLoaded shows it when ready.
     */
    private void showRewardedAds() {
        if (rewardedAd != null && PrefUtils.isFreeVersion(this)) {
            if (rewardedAd.isLoaded()) {
                // Drops any pending interstitial so it cannot appear on top of the rewarded ad.
                showAdAfterLoad = false;
                RewardedAdCallback adCallback = new RewardedAdCallback() {
                    @Override
                    public void onRewardedAdOpened() {
                        LogsTable.getInstance().insertAdsLog(getApplicationContext(), "Rewarded Ad: onRewardedAdOpened()");
                        showRewardedAdAfterLoad = false;
                        hideAdsLoadingView();
                    }

                    @Override
                    public void onRewardedAdClosed() {
                        // After closing, the need-to-watch flag is cleared, the next rewarded ad
                        // is preloaded, and the 2-minute ad gap starts.
                        LogsTable.getInstance().insertAdsLog(getApplicationContext(), "Rewarded Ad: onRewardedAdClosed()");
                        PrefUtils.setIsNeedWatchRewardedAds(HomeActivity.this, false);
                        initRewardedAds();
                        isNoAdsTimeIncreased = true;
                    }

                    @Override
                    public void onUserEarnedReward(RewardItem reward) {
                        // The reward triggers the current fragment's main button action through
                        // onMainButtonPressed.
                        LogsTable.getInstance().insertAdsLog(getApplicationContext(), "Rewarded Ad: onUserEarnedReward()");

                        PrefUtils.setIsNeedWatchRewardedAds(HomeActivity.this, false);
                        onMainButtonPressed();
                        isNoAdsTimeIncreased = true;
                    }

                    @Override
                    public void onRewardedAdFailedToShow(int errorCode) {
                        // On display failure a coin flip either reloads the rewarded ad to show
                        // when it arrives, or falls back to an interstitial through
                        // showFullscreenAd.
                        Toast.makeText(HomeActivity.this, "Rewarded Ad failed to display.", Toast.LENGTH_LONG).show();
                        LogsTable.getInstance().insertAdsLog(getApplicationContext(), "Rewarded Ad: onRewardedAdFailedToShow()");
                        PrefUtils.setIsNeedWatchRewardedAds(HomeActivity.this, false);

                        if (new Random().nextBoolean()) {
                            showRewardedAdAfterLoad = true;
                            isRepeatedRewardAdLoading = true;
                            initRewardedAds();
                        } else {
                            isAdLoadFailedBefore = true;
                            showFullscreenAd();
                        }
                    }
                };
                rewardedAd.show(HomeActivity.this, adCallback);
                LogsTable.getInstance().insertAdsLog(getApplicationContext(), "Rewarded Ad: rewardedAd.show()");
            } else {
                showRewardedAdAfterLoad = true;
                isRepeatedRewardAdLoading = true;
                initRewardedAds();
                Toast.makeText(this, "Please wait...", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Creates the interstitial once and attaches the listener that completes pending shows,
     * handles failures and preloads the next ad.
     */
    private void initAds() {
        fullscreenAd = new InterstitialAd(this);
        fullscreenAd.setAdUnitId(getString(R.string.full_screen_ad));
        fullscreenAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Timber.d("showFullscreenAd: onAdLoaded");
                LogsTable.getInstance().insertAdsLog(getApplicationContext(), "Common Ad: onAdLoaded()");
                // Shows the ad only if showFullscreenAd left a show pending and the user is still
                // free. Gap and first-run are checked again because time has passed since the
                // request.
                if (PrefUtils.isFreeVersion(HomeActivity.this) && showAdAfterLoad) {
                    showAdAfterLoad = false;
                    if (fullscreenAd != null && isNoAdsTimeAfter() && !PrefUtils.isHomeFirstRun(HomeActivity.this)) {
                        if (fullscreenAd.isLoaded()) {
                            lastAdsTime = System.currentTimeMillis();
                            // Cancels the loading timeout so the fallback panel does not appear
                            // after the ad is already on screen.
                            hideLoadingHandler.removeCallbacks(hideLoadingRunnable);
                            fullscreenAd.show();
                            LogsTable.getInstance().insertAdsLog(getApplicationContext(), "Common Ad: fullscreenAd.show()");
                            isNoAdsTimeIncreased = false;
                        } else {
                            // Not loaded but still loading keeps the show pending for the next
                            // callback.
                            if (fullscreenAd.isLoading()) {
                                showAdAfterLoad = true;
                            }
                        }
                    }
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                Timber.d("showFullscreenAd: onAdFailedToLoad");

                if (PrefUtils.isFreeVersion(HomeActivity.this)) {
                    LogsTable.getInstance().insertAdsLog(getApplicationContext(), "Common Ad: onAdFailedToLoad()");
                    // Replaces the 10-second timeout with a 500 ms one, so the fallback in
                    // hideLoadingRunnable runs almost at once after a failed load.
                    hideLoadingHandler.removeCallbacks(hideLoadingRunnable);
                    hideLoadingHandler.postDelayed(hideLoadingRunnable, 500);
                }
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Timber.d("showFullscreenAd: onAdClosed");
                LogsTable.getInstance().insertAdsLog(getApplicationContext(), "Common Ad: onAdClosed()");
                // Closing counts as the last ad time, so the next interstitial waits out the gap;
                // free users then get the next ad requested.
                lastAdsTime = System.currentTimeMillis();
                if (PrefUtils.isFreeVersion(HomeActivity.this))
                    loadNewFullScreenAd();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                Timber.d("showFullscreenAd: onAdOpened");
                LogsTable.getInstance().insertAdsLog(getApplicationContext(), "Common Ad: onAdOpened()");
                // The ad is on screen, so the loading overlay is no longer needed.
                hideAdsLoadingView();
            }
        });
    }

    /**
     * Stamps the ad time and clears the pending show so no interstitial opens over the
     * subscription screen.
     */
    private void openSubscriptions() {
        lastAdsTime = System.currentTimeMillis();
        showAdAfterLoad = false;
        hideAdsLoadingView();
        openSubscriptionsScreen();
    }

    /**
     * Runs when interstitial loading times out or fails, and clears the pending show either way.
     */
    private Runnable hideLoadingRunnable = new Runnable() {
        @Override
        public void run() {

            hideLoadingHandler.removeCallbacks(this);
            showAdAfterLoad = false;

            // nextInt(4) == 1 gives a 1-in-4 chance of the FAILS panel, which offers a retry. In
            // the other 3 cases the overlay closes and the trial offer opens, still subject to the
            // ad gap.
            if (new Random().nextInt(4) == 1) {
                isAdLoadFailedBefore = true;
                showAdsLoadingView(AdsLoadingViewType.FAILS);
            } else {
                isAdLoadFailedBefore = false;
                hideAdsLoadingView();
                showTrialView();
            }
        }
    };

    /**
     * Shows the ad overlay in one of three layouts. The button's click listener is set again for
     * each type so it matches the latest layout. If a view is missing, the exception hides the
     * overlay.
     */
    private void showAdsLoadingView(AdsLoadingViewType type) {
        if (adsLoadingView != null) {
            adsLoadingView.setVisibility(View.VISIBLE);

            try {
                TextView tvHtmlRewardInfo = adsLoadingView.findViewById(R.id.tvHtmlRewardInfo);
                tvHtmlRewardInfo.setText(Html.fromHtml(getString(R.string.html_watch_ads_info)));

                View contShowRewardAd = adsLoadingView.findViewById(R.id.btnShowRewardAd);
                View tvYourAdIsLoading = adsLoadingView.findViewById(R.id.tvYourAdIsLoading);
                View pbYourAdIsLoading = adsLoadingView.findViewById(R.id.pbYourAdIsLoading);

                switch (type) {
                    case COMMON: {
                        // COMMON shows only the spinner and loading text; INVISIBLE keeps the
                        // hidden button's space in the layout.
                        contShowRewardAd.setVisibility(View.INVISIBLE);
                        tvYourAdIsLoading.setVisibility(View.VISIBLE);
                        pbYourAdIsLoading.setVisibility(View.VISIBLE);
                        break;
                    }
                    case REWARDED_ADS: {
                        // Offering a rewarded ad counts as an ad impression and drops any pending
                        // interstitial. The button switches to the spinner and requests the
                        // rewarded ad.
                        lastAdsTime = System.currentTimeMillis();
                        showAdAfterLoad = false;
                        contShowRewardAd.setOnClickListener((view) -> {
                            showAdsLoadingView(AdsLoadingViewType.COMMON);
                            showRewardedAds();
                        });
                        TextView tvShowRewardAd = contShowRewardAd.findViewById(R.id.tvShowRewardAd);
                        contShowRewardAd.setVisibility(View.VISIBLE);
                        tvYourAdIsLoading.setVisibility(View.INVISIBLE);
                        pbYourAdIsLoading.setVisibility(View.INVISIBLE);
                        tvShowRewardAd.setText(R.string.watch_rewarded_ads_get_more_free_time);

                        break;
                    }
                    case FAILS: {
                        // FAILS offers a retry: the button switches to the spinner and calls
                        // showFullscreenAd again.
                        showAdAfterLoad = false;
                        contShowRewardAd.setOnClickListener((view) -> {
                            showAdsLoadingView(AdsLoadingViewType.COMMON);
                            showFullscreenAd();
                        });
                        TextView tvShowRewardAd = contShowRewardAd.findViewById(R.id.tvShowRewardAd);
                        contShowRewardAd.setVisibility(View.VISIBLE);
                        tvYourAdIsLoading.setVisibility(View.INVISIBLE);
                        pbYourAdIsLoading.setVisibility(View.INVISIBLE);
                        tvShowRewardAd.setText(R.string.watch_rewarded_ads_to_continue);

                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                hideAdsLoadingView();
            }
        }
    }

    private void hideAdsLoadingView() {
        adsLoadingView.setVisibility(View.GONE);
    }

    private void hideTrialView() {
        trialView.setVisibility(View.GONE);
    }

    /**
     * Does nothing inside the ad gap. Otherwise it stamps lastAdsTime, so the trial offer counts
     * as an ad for the gap, and opens Free30DaysFragment.
     */
    private void showTrialView() {
        if (!isNoAdsTimeAfter()) return;
        lastAdsTime = System.currentTimeMillis();
        openScreen(Free30DaysFragment.newInstance(), Free30DaysFragment.class.getSimpleName(), Options.ofReplace(false));
    }

    /**
     * Returns whether enough time has passed since lastAdsTime. The gap is 5 s by default and 2
     * min while rewarded ads are required or after one was watched. For example, 30 000 ms elapsed
     * passes normally but fails after a rewarded ad.
     */
    private boolean isNoAdsTimeAfter() {
        long elapsed = System.currentTimeMillis() - lastAdsTime;
        boolean isGapOver = elapsed > 5 * 1000;

        Timber.d("showFullscreenAd: isGapOver: %s, %s", elapsed, isGapOver);

        if (PrefUtils.isNeedWatchRewardedAds(getApplicationContext()) || isNoAdsTimeIncreased) {
            isGapOver = elapsed > 2 * 60 * 1000;
        }
        return isGapOver;
    }

    /**
     * For free users past first run: shows the ad now if it is loaded, a show is pending and the
     * gap has passed; otherwise it requests a new load. For everyone else it only hides the
     * overlay.
     */
    private void loadNewFullScreenAd() {
        if (PrefUtils.isFreeVersion(this) && fullscreenAd != null && !PrefUtils.isHomeFirstRun(this)) {
            if (fullscreenAd.isLoaded() && showAdAfterLoad && isNoAdsTimeAfter()) {
                lastAdsTime = System.currentTimeMillis();
                hideLoadingHandler.removeCallbacks(hideLoadingRunnable);
                fullscreenAd.show();
                LogsTable.getInstance().insertAdsLog(getApplicationContext(), "Common Ad: fullscreenAd.show()");
                isNoAdsTimeIncreased = false;
            } else {
                AdRequest adRequest = new AdRequest.Builder().addTestDevice("1DA6645785A7B3A32FDB288F7E1A5533").build();
                fullscreenAd.loadAd(adRequest);
            }
        } else {
            hideAdsLoadingView();
        }
    }

    /**
     * Main entry point for interstitials. It clears the pending show, then leaves the overlay
     * untouched unless the gap has passed, first run is over and the connection time is at least
     * 181.
     */
    private void showFullscreenAd() {
        Timber.d("showFullscreenAd: %s", fullscreenAd != null);

        if (!PrefUtils.isFreeVersion(this)) {
            return;
        }

        showAdAfterLoad = false;

        if (fullscreenAd != null && isNoAdsTimeAfter() && !PrefUtils.isHomeFirstRun(this)) {

            long freeUserConnectionTime = PrefUtils.getFreeUserConnectionTime(this);

            // For example, a stored connection time of 120 returns here with no ad.
            if (freeUserConnectionTime < _3_MINUTE) {
                return;
            }

            // Three outcomes: a loaded ad is shown now; an ad still loading gets a pending show;
            // an idle ad gets a pending show, the COMMON overlay, a 10 s timeout and a fresh load.
            if (fullscreenAd.isLoaded()) {
                Timber.d("showFullscreenAd: 1");
                lastAdsTime = System.currentTimeMillis();
                hideLoadingHandler.removeCallbacks(hideLoadingRunnable);
                fullscreenAd.show();
                LogsTable.getInstance().insertAdsLog(getApplicationContext(), "Common Ad: fullscreenAd.show()");
                isNoAdsTimeIncreased = false;
            } else {
                if (fullscreenAd.isLoading()) {
                    Timber.d("showFullscreenAd: 2");
                    showAdAfterLoad = true;
                } else {
                    Timber.d("showFullscreenAd: 3");
                    showAdAfterLoad = true;
                    showAdsLoadingView(AdsLoadingViewType.COMMON);
                    hideLoadingHandler.removeCallbacks(hideLoadingRunnable);
                    hideLoadingHandler.postDelayed(hideLoadingRunnable, 10000);
                    loadNewFullScreenAd();
                }
            }
        }
    }

    /**
     * Pending purchases are enabled and this activity is the purchase listener, so results reach
     * onPurchasesUpdated. On OK setup it loads SKUs and reports owned subscriptions; a disconnect
     * is only logged.
     */
    private void initBillingHelper() {
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingSetupResponse) {
                Timber.d("onBillingSetupFinished: %s", billingSetupResponse.getResponseCode());
                if (billingSetupResponse.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isBillingSupported = true;
                    loadSkus();
                    checkDelayedPurchaseAndConsume(true);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Timber.d("onBillingServiceDisconnected: ");
            }
        });
    }

    /**
     * Queries the four subscription SKUs and caches their details in ConsumedPurchaseProvider.
     * findSkuDetails reads that cache for buyAccess and the price getters. The result is handled
     * on the UI thread.
     */
    private void loadSkus() {
        List<String> skuList = new ArrayList<>();
        skuList.add(Pricing.ACCESS_30_DAYS_FREE.getSku());
        skuList.add(Pricing.ACCESS_MONTH_1.getSku());
        skuList.add(Pricing.ACCESS_MONTH_6.getSku());
        skuList.add(Pricing.ACCESS_MONTH_12.getSku());
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> runOnUiThread(() -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                ConsumedPurchaseProvider.getInstance().setSkuDetailsList(skuDetailsList);
            } else {
                // A failed query drops any pending restore toast and shows a load error instead.
                showPurchaseToast = false;
                Toast.makeText(HomeActivity.this, R.string.message_error_load_purchases_failed, Toast.LENGTH_LONG).show();
            }
        }));
    }

    /**
     * Both values must be non-empty; TextUtils.isEmpty treats null as empty.
     */
    private boolean isAuth(String username, String password) {
        return !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password);
    }

    private void printBackStack() {
        Timber.d("printBackStack: START");
        for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
            Timber.d("printBackStack: %s", getSupportFragmentManager().getBackStackEntryAt(i));
        }
        Timber.d("printBackStack: END");
    }

    private void openMenu() {
        openScreen(MoreMenuFragment.newInstance(), MoreMenuFragment.class.getSimpleName(), Options.ofReplace(false));
    }

    private void openProfile() {
        openScreen(AccountFlowFragment.newInstance(0, true), AccountFlowFragment.class.getSimpleName(), Options.of(false, true, true));
    }

    /**
     * Same as openProfile except that the first Options.of flag is true.
     */
    private void openProfileFromDialog() {
        openScreen(AccountFlowFragment.newInstance(0, true), AccountFlowFragment.class.getSimpleName(), Options.of(true, true, true));
    }

    /**
     * Index 0 opens Settings, 2 opens Server list, and 1 or any other value opens Connection. Only
     * ConnectionFragment receives waitLayout.
     */
    private void changeScreen(int index, boolean waitLayout) {
        switch (index) {
            case 0:
                openScreen(SettingsFragment.newInstance(), SettingsFragment.class.getSimpleName(), Options.ofReplace(true));
                break;
            case 1:
            default:
                openScreen(ConnectionFragment.newInstance(waitLayout), ConnectionFragment.class.getSimpleName(), Options.ofReplace(true));
                break;
            case 2:
                // Queues "scroll_to_current" under the server list tag before the fragment exists,
                // so the fragment can poll it when it starts.
                ActionProvider.getInstance().push(ServerListFragment.class.getSimpleName(), new ActionProvider.DelayedAction("scroll_to_current"));
                openScreen(ServerListFragment.newInstance(), ServerListFragment.class.getSimpleName(), Options.ofReplace(true));
                break;
        }
    }

    /**
     * Most actions clear showAdAfterLoad before navigating so a late interstitial cannot cover the
     * new screen. ADS and REWARDED_ADS start ads instead; ADS_CANCEL hides the overlay.
     */
    @Override
    public void onAction(Action action) {
        Timber.d("onAction: %s", action);
        switch (action) {
            case BACK: {
                showAdAfterLoad = false;
                onBackPressed();
                break;
            }
            case TIME_END: {
                showAdAfterLoad = false;
                openTimeEndScreen();
                break;
            }
            case PROXY_APPS: {
                showAdAfterLoad = false;
                ProxyAppsFragment fragment = new ProxyAppsFragment();
                openScreen(fragment, ProxyAppsFragment.Companion.getTAG(), Options.ofReplace(false));
                break;
            }
            case PREMIUM_SERVER: {
                showAdAfterLoad = false;
                openPremiumScreen();
                break;
            }
            case SUBSCRIPTION:
                showAdAfterLoad = false;
                openSubscriptionsScreen();
                break;
            case FREE_30_DAYS:
                // The trial offer is skipped during the first run.
                if (!PrefUtils.isHomeFirstRun(this)) {
                    showAdAfterLoad = false;
                    hideAdsLoadingView();
                    showTrialView();
                }
                break;
            case ADS: {
                if(PrefUtils.isFreeVersion(this))
                    showFullscreenAd();
                break;
            }
            case ADS_CANCEL: {
                hideAdsLoadingView();
                showAdAfterLoad = false;
                break;
            }
            case REWARDED_ADS: {
                showAdsLoadingView(AdsLoadingViewType.REWARDED_ADS);
                break;
            }
            case SUPPORT:
                showAdAfterLoad = false;
                openWebChat();
                break;
            case SHARE:
                // Share and rate prompts need first run to be over and the ad gap to have passed;
                // their open methods also count as an ad for the gap.
                if (!PrefUtils.isHomeFirstRun(this) && isNoAdsTimeAfter()) {
                    showAdAfterLoad = false;
                    openShareScreen();
                }
                break;
            case RATE_US:
                if (!PrefUtils.isHomeFirstRun(this) && isNoAdsTimeAfter()) {
                    showAdAfterLoad = false;
                    openRateScreen();
                }
                break;
            case ACCOUNT:
                showAdAfterLoad = false;
                openProfile();
                break;
            case ACCOUNT_FROM_DIALOG:
                showAdAfterLoad = false;
                openProfileFromDialog();
                break;
            case SETTINGS:
                showAdAfterLoad = false;
                changeScreen(0, true);
                break;
            case ACCOUNT_IS_EXPIRED: {
                showAdAfterLoad = false;
                MergedLimitFragment fragment = MergedLimitFragment.newInstance(MergedLimitFragment.LimitType.ACCOUNT_IS_EXPIRED);
                openScreen(fragment, MergedLimitFragment.class.getSimpleName(), Options.ofReplace(false));
                break;
            }
            case SUBS_SMOKE_V2: {
                showAdAfterLoad = false;
                openSubsSmokeV2Screen(false);
                break;
            }
            case TERMS: {
                showAdAfterLoad = false;
                openTermsScreen();
                break;
            }
            default:
                break;
        }
    }

    private void openTimeEndScreen() {
        MergedLimitFragment fragment = MergedLimitFragment.newInstance(MergedLimitFragment.LimitType.DAILY_TIME_IS_OVER);
        openScreen(fragment, MergedLimitFragment.class.getSimpleName(), Options.ofReplace(false));
    }

    private void openTermsScreen() {
        TermsDialogScreen termsDialogScreen = new TermsDialogScreen();
        openDialog(termsDialogScreen, TermsDialogScreen.class.getSimpleName());
    }

    private void openSubscriptionsScreen() {
        openScreen(SubscriptionFragment.newInstance(), SubscriptionFragment.class.getSimpleName(), Options.ofReplace(false));
    }

    private void openWebChat() {
        openScreen(WebChatScreen.newInstance(), WebChatScreen.class.getSimpleName(), Options.of(false, true, true));
    }

    /**
     * Skips the request while a rate dialog is showing or inside the ad gap. The close callback
     * nulls the field so the next request builds a new dialog; errors are printed.
     */
    private void openRateScreen() {
        try {
            if (rateScreen != null && rateScreen.isShowing())
                return;

            if (!isNoAdsTimeAfter()) return;

            lastAdsTime = System.currentTimeMillis();
            rateScreen = new RateScreen(this);
            rateScreen.setCloseCallback(() -> rateScreen = null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same rules as openRateScreen, applied to the share dialog.
     */
    private void openShareScreen() {
        try {
            if (shareScreen != null && shareScreen.isShowing())
                return;

            if (!isNoAdsTimeAfter()) return;

            lastAdsTime = System.currentTimeMillis();
            shareScreen = new ShareScreen(this);
            shareScreen.setCloseCallback(() -> {
                shareScreen = null;
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openPremiumScreen() {
        MergedLimitFragment fragment = MergedLimitFragment.newInstance(MergedLimitFragment.LimitType.FOR_PREMIUM_USERS_ONLY);
        openScreen(fragment, MergedLimitFragment.class.getSimpleName(), Options.ofReplace(false));
    }

    private void openSubsSmokeV2Screen(boolean isCancelTry) {
        SubsSmokeV2 fragment = SubsSmokeV2.newInstance(isCancelTry);
        openScreen(fragment, SubsSmokeV2.class.getSimpleName(), Options.ofReplace(false));
    }

    /**
     * Shows the dialog through a fresh fragment transaction, tagged with the given name.
     */
    @Override
    public void openDialog(DialogFragment dialogFragment, String tag) {
        dialogFragment.show(getSupportFragmentManager().beginTransaction(), tag);
    }

    @Override
    public void updateNavigationVisibility(boolean isVisible) {
        if (isVisible) {
            bottomBarView.setVisibility(View.VISIBLE);
        } else {
            bottomBarView.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the fragment at once. Toolbar, profile button and bottom bar update 150 ms later on
     * the bottom bar's queue, and a top-level fragment also resyncs the selected tab.
     */
    @Override
    public void setCurrent(BaseFragment fragment) {
        bottomBarView.postDelayed(() -> {
            if (fragment.hasBottomBar()) {
                bottomBarView.setVisibility(View.VISIBLE);
            } else {
                bottomBarView.setVisibility(View.GONE);
            }
            if (fragment.hasToolbar()) {
                toolbar.setVisibility(View.VISIBLE);
                // The profile button is clickable and uses the active icon only when the fragment
                // reports isProfileActive.
                buttonProfile.setEnabled(fragment.isProfileActive());
                if (fragment.isProfileActive()) {
                    buttonProfile.setImageResource(R.drawable.ic_profile_active);
                } else {
                    buttonProfile.setImageResource(R.drawable.ic_profile_disabled);
                }
            } else {
                toolbar.setVisibility(View.GONE);
            }
            if (fragment.isTopLevel()) {
                refreshBottomView(fragment);
            }
        }, 150);
        this.fragment = fragment;
    }

    /**
     * When updateTab is set, the tab updates before the transaction. With replace set, the
     * fragment swaps in untagged and off the back stack; otherwise addFragment decides using
     * addToBackStack.
     */
    @Override
    public void openScreen(BaseFragment fragment, String name, Options options) {
        if (options.updateTab) {
            refreshBottomView(fragment);
        }
        if (options.replace) {
            replaceFragment(fragment);
        } else {
            addFragment(fragment, name, options);
        }
    }

    /**
     * Sets the toast flag so a free user or a failed query gets "No pending purchases" feedback; a
     * paid user's owned subscriptions are reported again.
     */
    @Override
    public void restorePurchases() {
        showPurchaseToast = true;
        checkDelayedPurchaseAndConsume(true);
    }

    /**
     * A color of 0 means the theme's colorPrimaryDark. Status bar color can only be set on API 21
     * and above, so older devices are left unchanged.
     */
    @Override
    public void setStatusBarColor(int color) {
        if (color == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(color);
            }
        }
    }

    /**
     * Restarts the ad gap; onBackPressed calls it on each back press.
     */
    @Override
    public void updateNoAdsTime() {
        lastAdsTime = System.currentTimeMillis();
    }

    /**
     * Maps the fragment type to its tab index, in the same order as createTabs. Any other type
     * passes -1 to setSelectedItem.
     */
    private void refreshBottomView(BaseFragment fragment) {
        int index = -1;
        if (fragment instanceof SettingsFragment) {
            index = 0;
        } else if (fragment instanceof ConnectionFragment) {
            index = 1;
        } else if (fragment instanceof ServerListFragment) {
            index = 2;
        }
        bottomBarView.setSelectedItem(index);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The action observer is active only between onResume and onPause, so checkAction runs
        // only while this activity is in the foreground.
        ActionProvider.getInstance().setActionObserver(this::checkAction);

        mNetworkManager.setActivityIsPaused(false);

        // Free users who are not connected get fresh free VPN credentials; a null connection
        // status counts as not connected.
        if (PrefUtils.isFreeVersion(this)) {
            if (mNetworkManager.getConnectionStatus() == null ||
                    (mNetworkManager.getConnectionStatus() != VpnStatus.ConnectionStatus.LEVEL_CONNECTED)) {
                retrieveAndSaveFreeVpnCredentials();
            }
        }

        // A purchase left in the provider while the app is still in free mode sends the user to
        // the lock login screen.
        Purchase purchase = ConsumedPurchaseProvider.getInstance().pollData();
        if (PrefUtils.isFreeVersion(this) && purchase != null) {
            openLockLogin();
        }
    }

    /**
     * Polls one delayed action queued under this activity's TAG and maps its description to a
     * screen. Unknown descriptions and an empty queue do nothing.
     */
    private void checkAction() {
        Timber.d("checkAction: ");
        ActionProvider.DelayedAction delayedAction = ActionProvider.getInstance().poll(TAG);
        if (delayedAction != null) {
            switch (delayedAction.description) {
                case "open_login":
                    openProfile();
                    break;
                case "open_subs":
                    openSubscriptionsScreen();
                    break;
                case "open_rewarded_ads":
                    showAdsLoadingView(AdsLoadingViewType.REWARDED_ADS);
                    break;

            }
        }
    }

    @Override
    protected void onPause() {
        // Mirror of onResume: removes the action observer and marks the activity as paused for
        // NetworkManager.
        super.onPause();
        ActionProvider.getInstance().setActionObserver(null);
        mNetworkManager.setActivityIsPaused(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Purchase observer, sIsActive and bus registration are set here and reverted in onStop,
        // so @Subscribe handlers run only while the activity is started.
        ConsumedPurchaseProvider.getInstance().setChangeObserver(this);
        sIsActive = true;
        eventBus.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Leaving the screen ends the first run even if the user never changed tabs.
        if (PrefUtils.isHomeFirstRun(this)) {
            PrefUtils.setIsHomeFirstRun(this, false);
        }

        // Cancels the loading timeout so hideLoadingRunnable cannot open views while the activity
        // is stopped.
        hideLoadingHandler.removeCallbacks(hideLoadingRunnable);
        ConsumedPurchaseProvider.getInstance().setChangeObserver(null);
        sIsActive = false;
        eventBus.unregister(this);
    }

    /**
     * Asks the system for VPN consent, with the result handled in onActivityResult under
     * START_VPN_PROFILE. If launching throws, the VPN is stopped and views are told it is
     * disconnected.
     */
    @Subscribe
    public void onRequestRights(RequestRightsEvent event) {
        Timber.d("onRequestRights: ");
        Intent intent = VpnService.prepare(this);
        try {
            startActivityForResult(intent, START_VPN_PROFILE);
        } catch (Exception e) {
            disconnect();
            eventBus.post(new UpdateViewEvent(this, false, 4, getString(R.string.state_disconnected)));
        }
    }

    /**
     * On connection timeout, views are set to disconnected, any pending interstitial is dropped,
     * and SubsSmokeV2 opens with isCancelTry true.
     */
    @Subscribe
    public void updateViews(ConnectionTimeOutEvent event) {
        eventBus.post(new UpdateViewEvent(this, false, 4, getString(R.string.state_disconnected)));
        showAdAfterLoad = false;
        openSubsSmokeV2Screen(true);
    }

    @Override
    protected void onDestroy() {
        // The shared database is closed before the rest of teardown.
        Database.getInstance(this).close();
        super.onDestroy();

        hideLoadingHandler.removeCallbacks(hideLoadingRunnable);

        // The time counting service is stopped only when the VPN is not connected (null or
        // NOTCONNECTED), so a live connection keeps counting after the activity is gone.
        if (mNetworkManager.getConnectionStatus() == null ||
                mNetworkManager.getConnectionStatus() == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED) {
            TimeCountService.stopService(this);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    /**
     * Each back press restarts the ad gap. The current fragment can veto going back, and a
     * top-level fragment finishes the activity instead of popping the back stack.
     */
    @Override
    public void onBackPressed() {
        updateNoAdsTime();
        if ((fragment != null) && (!fragment.canGoBack())) return;
        if ((fragment != null) && fragment.isTopLevel()) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // OK confirms VPN rights to NetworkManager. CANCELED reports refusal, stops the VPN and
        // marks views disconnected. Any other result code is ignored.
        if (requestCode == START_VPN_PROFILE) {
            if (resultCode == Activity.RESULT_OK) {
                mNetworkManager.onRightsConfirmed();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                mNetworkManager.onRightsNotConfirmed();
                disconnect();
                eventBus.post(new UpdateViewEvent(this, false, 4, getString(R.string.state_disconnected)));
            }
        }
    }

    /**
     * getFreeVpn may return null, in which case nothing is requested. Only a successful response
     * records the check time and saves credentials; failures are ignored.
     */
    private void retrieveAndSaveFreeVpnCredentials() {
        Call<FreeVpnResponse> freeVpnCall = mNetworkManager.getFreeVpn();
        if (freeVpnCall != null) {
            freeVpnCall.enqueue(new Callback<FreeVpnResponse>() {
                @Override
                public void onResponse(Call<FreeVpnResponse> call, Response<FreeVpnResponse> response) {
                    if (response.isSuccessful()) {
                        PrefUtils.setLastTimeFreeVersionApiCheck(App.getAppContext(), Utils.getCurrentTimeMillis());
                        saveFreeVpnCredentials(response);
                    }
                }

                @Override
                public void onFailure(Call<FreeVpnResponse> call, Throwable t) {

                }
            });
        }
    }

    private void saveFreeVpnCredentials(Response<FreeVpnResponse> response) {
        FreeVpnResponse freeVpnResponse = response.body();
        if (freeVpnResponse == null) return;

        try {
            // The old credentials file is deleted first, so a failure before the write leaves no
            // stale file.
            new File(getFilesDir(), "VpnAuthCredentials").delete();
            int remainingTime = 0;
            // A failure reading remaining time leaves 0. Minutes become seconds: for example, 30
            // becomes 1800.
            try {
                remainingTime = freeVpnResponse.getRemainingTime();
            } catch (Exception ignore) {
            }

            int freeUserConnectionTime = remainingTime * 60;
            Timber.d("saveFreeVpnCredentials: " + freeUserConnectionTime);

            PrefUtils.updateFreeUserConnectionTime(App.getAppContext(), freeUserConnectionTime, freeVpnResponse.getUsername());
            PrefUtils.setFreeUserUsername(App.getAppContext(), freeVpnResponse.getUsername());
            PrefUtils.setFreeIpAddress(App.getAppContext(), freeVpnResponse.getAddress());
            PrefUtils.setFreeUserPassword(App.getAppContext(), freeVpnResponse.getPassword());

            // The private file holds the username and password on two lines. Any exception in this
            // block skips the remaining steps and is printed.
            String pureCredentials = freeVpnResponse.getUsername() + "\n" + freeVpnResponse.getPassword();
            FileOutputStream fos = openFileOutput("VpnAuthCredentials", Context.MODE_PRIVATE);
            fos.write(pureCredentials.getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts the stop-service action and marks the app disconnected; the smoke connection is
     * closed only when either smoke mode is enabled.
     */
    private void disconnect() {
        Intent intent = new Intent(Settings.getActionStopService());
        sendBroadcast(intent);
        PrefUtils.setConnected(this, false);
        if (PrefUtils.isUseSmoke(this) || PrefUtils.isUseSmokeV2(this)) {
            mNetworkManager.closeSmokeConnection("home:disconnect");
        }
    }

    /**
     * Swaps the container content untagged and off the back stack. Exceptions from commit, such as
     * after state has been saved, are swallowed.
     */
    private void replaceFragment(@NonNull Fragment fragment) {
        try {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragmentContainer, fragment)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commit();
        } catch (Exception e) {
        }
    }

    /**
     * Both branches replace the container's content. Only with addToBackStack is it tagged with
     * name and given a back stack entry, so back can return to the previous screen.
     */
    private void addFragment(@NonNull Fragment fragment, @NonNull String name, Options options) {
        if (options.addToBackStack) {
            try {
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragmentContainer, fragment, name)
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .addToBackStack(name)
                        .commit();
            } catch (Exception e) {
            }
        } else {
            try {
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragmentContainer, fragment)
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .commit();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Tab order must match changeScreen and refreshBottomView: 0 Settings, 1 Connect, 2 Server
     * list.
     */
    private BottomBarView.Tab[] createTabs() {
        return new BottomBarView.Tab[]{
                createTab(R.drawable.ic_settings_on, R.drawable.ic_settings_off, getString(R.string.settings).toUpperCase()),
                createTab(R.drawable.ic_home_on, R.drawable.ic_home_off, getString(R.string.connect).toUpperCase()),
                createTab(R.drawable.ic_pin_on, R.drawable.ic_pin_off, getString(R.string.server_list).toUpperCase()),
        };
    }

    private BottomBarView.Tab createTab(int onRes, int offRes, String label) {
        return new BottomBarView.Tab(
                toSquare(BitmapFactory.decodeResource(getResources(), onRes)),
                toSquare(BitmapFactory.decodeResource(getResources(), offRes)),
                ContextCompat.getColor(this, R.color.tabOnColor),
                ContextCompat.getColor(this, R.color.tabOffColor),
                label);
    }

    /**
     * Pads the icon to a transparent square and centers it. For example, 48×32 becomes 48×48 with
     * the image drawn 8 px down.
     */
    private Bitmap toSquare(Bitmap bitmap) {
        int size = Math.max(bitmap.getWidth(), bitmap.getHeight());
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.TRANSPARENT);
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, null);
        return result;
    }

    /**
     * Queries owned subscriptions. In free mode or after a failed query, nothing is stored or
     * reported, and only the restore toast may show. Otherwise the list goes to the provider, and
     * each purchase is reported when isSubscribe is true and billing is ready.
     */
    private void checkDelayedPurchaseAndConsume(boolean isSubscribe) {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (billingResult, purchases) -> runOnUiThread(() -> {
            Timber.d("checkDelayedPurchaseAndConsume: %s", purchases);
            if (PrefUtils.isFreeVersion(HomeActivity.this) || billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                if (showPurchaseToast) {
                    Toast.makeText(HomeActivity.this, "No pending purchases", Toast.LENGTH_SHORT).show();
                }
                showPurchaseToast = false;
            } else {
                ConsumedPurchaseProvider.getInstance().setPurchaseList(purchases);
                if (isSubscribe && !purchases.isEmpty() && billingClient != null && isBillingSupported) {
                    for (Purchase purchase : purchases) {
                        reportSubscription(purchase);
                    }
                }
            }
        }));
    }

    /**
     * Starts the store purchase flow from cached SKU details. Missing details, or billing not
     * supported, fall back to the web payment page.
     */
    @Override
    public void buyAccess(Pricing pricing) {
        if (isBillingSupported) {
            SkuDetails skuDetails = ConsumedPurchaseProvider.getInstance().findSkuDetails(pricing.getSku());
            if (billingClient != null && skuDetails != null) {
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                billingClient.launchBillingFlow(this, billingFlowParams);
            } else {
                Toast.makeText(this, R.string.message_error_billing_isnt_supported, Toast.LENGTH_LONG).show();
                findAnchorAndOpenSite();
            }
        } else {
            findAnchorAndOpenSite();
        }
    }

    /**
     * Resolves a host on the io scheduler and opens its quick-register page on the main thread; an
     * error uses a fixed fallback host. The progress bar covers the wait in both cases.
     */
    private void findAnchorAndOpenSite() {
        progressBarMain.setVisibility(View.VISIBLE);
        mNetworkManager.findAnchor(true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(url -> {
                    progressBarMain.setVisibility(View.GONE);
                    showSitePaymentPage("https://" + url + "/accounts/quickregister/");
                }, error -> {
                    progressBarMain.setVisibility(View.GONE);
                    showSitePaymentPage("https://vpn-provider.example/accounts/quickregister/");
                });
    }

    /**
     * Drops any pending interstitial before opening the page; any Throwable shows a no-browser
     * toast.
     */
    private void showSitePaymentPage(String url) {
        try {
            showAdAfterLoad = false;
            openWebPage(url);
        } catch (Throwable e) {
            Toast.makeText(this, R.string.message_no_browser_available, Toast.LENGTH_LONG).show();
        }
    }

    private void openWebPage(String url) {
        WebPageFragment webPageFragment = WebPageFragment.newInstance(url);
        openScreen(webPageFragment, WebPageFragment.class.getSimpleName(), Options.of(false, true, true));
    }

    /**
     * Uses the store currency code when SKU details are cached, and "$" otherwise.
     */
    @Override
    public String getCurrencyCode(Pricing pricing) {
        if (isBillingSupported) {
            SkuDetails skuDetails = ConsumedPurchaseProvider.getInstance().findSkuDetails(pricing.getSku());
            if (skuDetails != null) {
                return skuDetails.getPriceCurrencyCode();
            }
        }
        return "$";
    }

    @Override
    public float getLocalCurrencyPrice(Pricing pricing) {
        // Without store data, the base price is multiplied by the plan's months; for example,
        // ACCESS_MONTH_6 with 4.0 gives 24.0.
        float price = pricing.getPrice();
        switch (pricing) {
            case ACCESS_MONTH_3:
                price = pricing.getPrice() * 3;
                break;
            case ACCESS_MONTH_6:
                price = pricing.getPrice() * 6;
                break;
            case ACCESS_MONTH_12:
                price = pricing.getPrice() * 12;
                break;
            default:
                break;
        }
        if (isBillingSupported) {
            SkuDetails skuDetails = ConsumedPurchaseProvider.getInstance().findSkuDetails(pricing.getSku());
            if (skuDetails != null) {
                // Store prices come in micros; for example, 12 990 000 becomes 12.99 and replaces
                // the computed price.
                price = skuDetails.getPriceAmountMicros() / 1000000f;
            }
        }

        return price;
    }

    @Override
    public float getIntroductoryLocalCurrencyPrice(Pricing pricing) {
        if (isBillingSupported) {
            SkuDetails skuDetails = ConsumedPurchaseProvider.getInstance().findSkuDetails(pricing.getSku());
            if (skuDetails != null) {
                // Introductory price in micros divided by one million; without SKU details the
                // result is 1.
                return skuDetails.getIntroductoryPriceAmountMicros() / 1000000f;
            }
        }
        return 1;
    }

    /**
     * Opens the account flow in lock mode (argument 3) unless an AccountFlowFragment is already
     * current, which prevents stacking a second one.
     */
    private void openLockLogin() {
        Timber.d("openLockLogin: %s", this.fragment);
        if (!(fragment instanceof AccountFlowFragment)) {
            openScreen(AccountFlowFragment.newInstance(3, false), AccountFlowFragment.class.getSimpleName(), Options.of(false, true, true));
        }
    }

    /**
     * Provider callback registered in onStart. It takes the pending purchase and reports it only
     * for paid users once billing is ready.
     */
    @Override
    public void onChanged() {
        Purchase purchase = ConsumedPurchaseProvider.getInstance().pollData();
        Timber.d("onChanged: %s, %s", isBillingSupported, purchase);
        if (!PrefUtils.isFreeVersion(this) && purchase != null && isBillingSupported) {
            reportSubscription(purchase);
        }
    }

    /**
     * Uses the purchase's first SKU. A local id of 0 means no row exists, so one is inserted.
     * After the server responds, a purchase not yet acknowledged is acknowledged with the store.
     */
    private void reportSubscription(Purchase purchase) {
        long purchaseId = PurchaseTable.findPurchase(this, purchase.getSkus().get(0));
        Pricing pricing = Pricing.getPlanBySku(purchase.getSkus().get(0));
        if (purchaseId == 0) {
            purchaseId = PurchaseTable.insertPurchase(this, purchase.getSkus().get(0), purchase.getPurchaseToken(), purchase.getOrderId());
        }

        mNetworkManager.reportPurchase(pricing, purchaseId, purchase.getPurchaseToken(), purchase.getOrderId(), response -> {
            if (billingClient != null && isBillingSupported) {
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().
                            setPurchaseToken(purchase.getPurchaseToken()).build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult ->
                            Timber.d("acknowledgePurchase: %s", billingResult.getResponseCode()));
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {
        Timber.d("onPurchasesUpdated: %s", billingResult.getResponseCode());
        // A null list with an error code other than OK, user cancelled or already owned sends the
        // user to the web payment page.
        if (list == null) {
            switch (billingResult.getResponseCode()) {
                case BillingClient.BillingResponseCode.OK:
                case BillingClient.BillingResponseCode.USER_CANCELED:
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    break;
                default:
                    findAnchorAndOpenSite();
                    break;
            }
        } else {
            Timber.d("onPurchasesUpdated: %s", list.size());
            // Only the first purchase is handled. In free mode it is handed to the provider and
            // the lock login opens. A paid user's purchase is reported, then the owned list is
            // refreshed with isSubscribe false so it is not reported twice.
            if (!list.isEmpty()) {
                Purchase info = list.get(0);

                Timber.i("==============================");
                Timber.i("Purchase info.getDeveloperPayload() - %s", String.valueOf(info.getDeveloperPayload()));
                Timber.i("Purchase info.isAutoRenewing() - %s", String.valueOf(info.isAutoRenewing()));
                Timber.i("Purchase info.getOrderId() - %s", String.valueOf(info.getOrderId()));
                Timber.i("Purchase info.getPurchaseToken() - %s", String.valueOf(info.getPurchaseToken()));
                Timber.i("Purchase info.getPurchaseTime() - %s", String.valueOf(info.getPurchaseTime()));
                Timber.i("Purchase info.getSku() - %s", String.valueOf(info.getSkus().get(0)));
                Timber.i("Purchase info.getSignature() - %s", String.valueOf(info.getSignature()));
                Timber.i("Purchase info.getOriginalJson() - %s", String.valueOf(info.getOriginalJson()));
                Timber.i("Purchase info.getPackageName() - %s", String.valueOf(info.getPackageName()));
                Timber.i("Purchase info.getPurchaseState() - %s", String.valueOf(info.getPurchaseState()));
                Timber.i("==============================");

                if (PrefUtils.isFreeVersion(this)) {
                    ConsumedPurchaseProvider.getInstance().pushData(info);
                    openLockLogin();
                } else if (billingClient != null && isBillingSupported) {
                    reportSubscription(info);
                    checkDelayedPurchaseAndConsume(false);
                }
            }
        }
    }

    /**
     * Battery-optimization warning with a "don't show anymore" checkbox. The checkbox state lives
     * in a one-element array because lambdas can only capture effectively final locals.
     */
    private void showWarningDialog() {
        String title = getString(R.string.disable_battery_optimization);
        String message = getString(R.string.message_for_china_devices);
        String ok = getString(R.string.ok);
        String cancel = getString(R.string.cancel);
        String dontShowAnymore = getString(R.string.dont_show_anymore);

        final boolean[] skipDialog = {false};

        View checkboxView = View.inflate(this, R.layout.view_checkbox, null);
        CheckBox checkBox = checkboxView.findViewById(R.id.checkbox);
        checkBox.setOnCheckedChangeListener((compoundButton, b) -> {
            skipDialog[0] = b;
        });
        checkBox.setText(dontShowAnymore);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setView(checkboxView);

        // Either button honors the checkbox. OK also opens this app's system details settings.
        alertDialog.setPositiveButton(ok.toUpperCase(), (dialog, which) -> {
            if (skipDialog[0]) {
                PrefUtils.setIsShowDialogForChinaDevices(App.getAppContext(), false);
            }

            Intent batteryDialogIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            batteryDialogIntent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(batteryDialogIntent);
        });

        alertDialog.setNegativeButton(cancel.toUpperCase(), (dialog, which) -> {
            if (skipDialog[0]) {
                PrefUtils.setIsShowDialogForChinaDevices(App.getAppContext(), false);
            }
        });

        alertDialog.show();
    }

    /**
     * Shows the warning only on API 23 and above, when the app is not exempt from battery
     * optimization, the dialog has not been turned off, and disconnect is not enabled.
     */
    private void checkBatteryOptimization() {
        boolean isAllowShowDialogForChinaDevices = PrefUtils.getIsShowDialogForChinaDevices(App.getAppContext());
        boolean isDisconnected = PrefUtils.isDisconnectEnabled(App.getAppContext());

        if (!ViewUtilsKt.isIgnoringBatteryOptimizations(this) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                isAllowShowDialogForChinaDevices &&
                !isDisconnected) {
            showWarningDialog();
        }
    }
}
