/*
 * Decides whether ads may appear and drives one banner plus two interstitial units that take
 * turns. Every path is gated on shouldShowAds, which reads purchase, unlock-code, session and
 * device state from the app. Interstitials are held back by the time since the last one opened and
 * by an activity counter that callers raise through addActivityCount. preloadInterstitial wraps
 * each caller's listener in one that records the opening time, flips which unit getInterstitial
 * returns next, and loads the next ad on close. Together these form a load, open, close and reload
 * cycle. The banner is moved in and out by animating its container's top margin.
 */
package com.selsator.remotecontrolcollection.helper;

import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.selsator.remotecontrolcollection.MainActivity;
import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;

public class AdsHelper {

    // logcat tag
    public static final String TAG = "rcc_ads";


    private MobileApp app;

    private boolean interstitialsEnabled = true;
    /**
     * Private and never reassigned in this class, so showAdBanner always takes the branch that
     * hides the banner.
     */
    private boolean bannersEnabled = false;
    /**
     * Also never reassigned, so the recency check in showAdBanner always applies.
     */
    private boolean showAdBannerAfterInterstitial = false;
    /**
     * Toggled each time an interstitial opens; shouldShowIAPAds reads it so that, past the session
     * threshold, the two units take turns.
     */
    private boolean lastInterstitialWasIAP = false;
    /**
     * Epoch milliseconds of the last interstitial shown or opened. Starting at 0 makes the first
     * delay check pass, since the elapsed time is then the whole current clock value.
     */
    private long lastInterstitial = 0;
    /**
     * Raised by addActivityCount and reset to 0 whenever an interstitial opens, so it counts
     * activity since the last one.
     */
    private int activityCount = 0;
    private long minimumInterstitialDelay = MINIMUM_INTERSTITIAL_DELAY_DEFAULT;
    private long minimumActivityCount = MINIMUM_SESSION_COUNT;

    /**
     * 3 * 60 * 1000 = 180000 ms, three minutes between interstitials; a third of it, 60000 ms, is
     * the banner's recency window.
     */
    public static final long MINIMUM_INTERSTITIAL_DELAY_DEFAULT = 3 * 60 * 1000;
    public static final long MINIMUM_INTERSTITIAL_DELAY_PIRATED = 30 * 1000;
    /**
     * Zero, so both the default activity threshold and the session check in shouldShowAds are met
     * by any non-negative count.
     */
    public static final long MINIMUM_SESSION_COUNT = 0;

    private InterstitialAd interstitialAds;
    private InterstitialAd interstitialIAP;

    public AdsHelper(MobileApp app){
        this.app = app;

        // Both units are built from the app's context activity, and each gets its own ad unit id
        // from resources.
        interstitialAds = new InterstitialAd(app.getContextActivity());
        interstitialAds.setAdUnitId(this.app.getString(R.string.interstitial_main_id));

        interstitialIAP = new InterstitialAd(app.getContextActivity());
        interstitialIAP.setAdUnitId(this.app.getString(R.string.interstitial_iap_id));
        // The purchase parameters take a MainActivity, so the context activity must be one or this
        // cast throws ClassCastException during construction.
        interstitialIAP.setPlayStorePurchaseParams((MainActivity) this.app.getContextActivity(), null);

        // An empty listener is enough because the wrapper in preloadInterstitial does the logging
        // and bookkeeping; one is still needed because the wrapper forwards every callback to it.
        AdListener adListener = new AdListener() {
        };
        preloadInterstitial(adListener);

    }

    /**
     * Loads the banner found under layout and slides its container in once an ad arrives. A layout
     * without R.id.adView is left alone, and any failure, such as a different view type behind
     * that id, is logged instead of thrown.
     */
    public void showAdBanner(final View layout){
        try {
            AdView adView = (AdView) layout.findViewById(R.id.adView);
            if (adView != null) {
                if (shouldShowAds() && bannersEnabled) {
                    // Within a third of the delay after the last interstitial (60000 ms by
                    // default) the view is hidden; execution then continues to the load below.
                    if (!showAdBannerAfterInterstitial && (System.currentTimeMillis() - lastInterstitial) < minimumInterstitialDelay / 3) {
                        Log.d(TAG, "Ad banner requested, but last interstitialAds was too recent");
                        adView.setVisibility(View.GONE);
                    }

                    // Runs when the banner has an ad, and calls fadeInAdBanner to move the
                    // container from its current top margin back to 0.
                    AdListener adListener = new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            try {
                                fadeInAdBanner(layout);
                            } catch (Exception ex) {
                                // ignore animation failures
                            }
                        }
                    };

                    // Request for Ads
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.setAdListener(adListener);
                    // Load ads into Banner Ads
                    adView.loadAd(adRequest);
                } else {
                    // Ads are disabled for this user or banners are off, so the view is removed
                    // from layout entirely.
                    adView.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex){
            Log.e(TAG, "Unable to show ad banner");
            ex.printStackTrace();
        }
    }

    /**
     * Moves the container up at once by twice its measured height, e.g. a 50 px container gets a
     * top margin of -100. Before the first measure pass the height is 0 and nothing moves. The
     * cast requires RelativeLayout params; any other type throws and is logged.
     */
    public void hideAdBanner(final View layout){
        try {
            View adViewContainer = layout.findViewById(R.id.adContainer);
            if (adViewContainer != null) {
                int newTopMargin = adViewContainer.getMeasuredHeight() * -2;
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adViewContainer.getLayoutParams();
                params.topMargin = newTopMargin;
                adViewContainer.setLayoutParams(params);
            }
        } catch (Exception ex){
            Log.e(TAG, "Unable to hide ad banner");
            ex.printStackTrace();
        }

    }

    /**
     * Animated form of hideAdBanner. The margin runs from 0, not from its current value, to minus
     * twice the height over UiHelper.ANIMATION_DURATION_SLOW; for a 50 px container it is -50
     * halfway and -100 at the end.
     */
    public void fadeOutAdBanner(final View layout){

        try {
            final View adViewContainer = layout.findViewById(R.id.adContainer);
            if (adViewContainer != null) {
                final int newTopMargin = adViewContainer.getMeasuredHeight() * -2;
                Animation animation = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adViewContainer.getLayoutParams();
                        // interpolatedTime runs from 0 to 1, so the margin is scaled linearly
                        // toward its target; the params are set again on each frame so that a new
                        // layout is requested.
                        params.topMargin = (int) (newTopMargin * interpolatedTime);
                        adViewContainer.setLayoutParams(params);
                    }
                };
                animation.setDuration(UiHelper.ANIMATION_DURATION_SLOW);
                adViewContainer.startAnimation(animation);
            }
        } catch (Exception ex){
            Log.e(TAG, "Unable to fade out ad banner");
            ex.printStackTrace();
        }

    }

    /**
     * Reverse of fadeOutAdBanner. It captures the current top margin once and animates it to 0, so
     * a container hidden at -100 passes -50 halfway and ends in its normal place.
     */
    public void fadeInAdBanner(final View layout){

        try {
            final View adViewContainer = layout.findViewById(R.id.adContainer);
            if (adViewContainer != null) {

                final int oldTopMargin = ((RelativeLayout.LayoutParams) adViewContainer.getLayoutParams()).topMargin;

                Animation animation = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adViewContainer.getLayoutParams();
                        params.topMargin = (int) (oldTopMargin + (0 - oldTopMargin) * interpolatedTime);
                        adViewContainer.setLayoutParams(params);
                    }
                };
                animation.setDuration(UiHelper.ANIMATION_DURATION_SLOW);
                adViewContainer.startAnimation(animation);
            }
        } catch (Exception ex){
            Log.e(TAG, "Unable to fade in ad banner");
            ex.printStackTrace();
        }

    }

    /**
     * Loads an ad into whichever unit getInterstitial picks right now and wraps adListener, so
     * every callback reaches it after this class's own bookkeeping. adListener must not be null,
     * because each callback calls into it. Does nothing when shouldShowAds is false.
     */
    public void preloadInterstitial(final AdListener adListener){
        if (shouldShowAds()) {
            try {
                AdListener globalAdListener = new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        Log.d(TAG, "Interstitial onAdLoaded");
                        adListener.onAdLoaded();
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        Log.d(TAG, "Interstitial onAdOpened");
                        adListener.onAdOpened();
                        // Flipping here makes the reload in onAdClosed, and later showInterstitial
                        // calls, pick the other unit once the session count exceeds 5.
                        lastInterstitialWasIAP = !lastInterstitialWasIAP;
                        // The delay checks in showInterstitial and showAdBanner measure from this
                        // opening time.
                        lastInterstitial = System.currentTimeMillis();
                        activityCount = 0;
                        // A value of 0 makes AnalyticsHelper.trackEvent leave the event value
                        // unset.
                        app.getAnalytics().trackEvent("ads", "interstitialAds", "ad opened", 0L);
                    }

                    @Override
                    public void onAdClosed() {
                        Log.d(TAG, "Interstitial onAdClosed");
                        adListener.onAdClosed();
                        // This listener is empty and shadows the field name; the current caller
                        // was already notified above, and a fresh listener keeps the next load
                        // from calling back into that caller.
                        AdListener adListener = new AdListener() {
                        };
                        preloadInterstitial(adListener);
                        app.getHints().showHint(HintHelper.HINT_REMOVE_ADS, 10);
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        Log.d(TAG, "Interstitial onAdFailedToLoad");
                        adListener.onAdFailedToLoad(errorCode);
                    }

                    @Override
                    public void onAdLeftApplication() {
                        super.onAdLeftApplication();
                        Log.d(TAG, "Interstitial onAdLeftApplication");
                        adListener.onAdLeftApplication();
                        app.getAnalytics().trackEvent("ads", "interstitialAds", "ad clicked", 0L);
                    }
                };

                // Request for Ads
                AdRequest adRequest = new AdRequest.Builder().build();

                // Each load replaces the unit's listener, so only the most recent caller's
                // listener receives that unit's callbacks.
                getInterstitial().setAdListener(globalAdListener);
                getInterstitial().loadAd(adRequest);
                Log.d(TAG, "Preloading interstitial");
            } catch (Exception ex){
                Log.e(TAG, "Unable to preload interstitial");
                ex.printStackTrace();
            }
        }
    }

    /**
     * Shows an interstitial only when ads are allowed, at least minimumInterstitialDelay ms have
     * passed since the last one, and activityCount has reached minimumActivityCount. For example,
     * with the default 180000 ms, a request made 100000 ms after the last ad is only logged.
     */
    public void showInterstitial(){
        if (shouldShowAds() && interstitialsEnabled) {
            if (System.currentTimeMillis() - lastInterstitial < minimumInterstitialDelay) {
                Log.d(TAG, "Interstitial requested, but last one was too recent");
            } else if (activityCount < minimumActivityCount) {
                Log.d(TAG, "Interstitial requested, but no recent activity");
            } else {
                try {
                    // A ready ad is shown at once; otherwise a load starts whose listener shows
                    // the ad as soon as it arrives, which may be well after this call returns.
                    if (getInterstitial().isLoaded()) {
                        getInterstitial().show();
                        // Set here as well as in onAdOpened, so repeated calls made before that
                        // callback fires are already held back.
                        lastInterstitial = System.currentTimeMillis();
                    } else {
                        AdListener adListener = new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                getInterstitial().show();
                            }
                        };
                        preloadInterstitial(adListener);
                    }
                } catch (Exception ex){
                    Log.e(TAG, "Unable to show interstitial");
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * All conditions must hold: restored purchases are known, no upgrade was bought, there is no
     * active unlock code (or codes are not yet restored), and either there are at least two
     * sessions or no devices are available. For example, session 1 with one available device gives
     * false, and session 1 with none gives true. The session-count term compares against 0.
     */
    public boolean shouldShowAds(){
        return app.getUpgrades().getHasRestoredPurchases() &&
                !app.getUpgrades().getHasPurchasedAnUpgrade() &&
                (!app.getUpgrades().getHasRestoredUnlockCodes() || !app.getUpgrades().getHasActiveUnlockCode()) &&
                app.getSessionCount() >= MINIMUM_SESSION_COUNT &&
                (app.getSessionCount() >= 2 || app.getDevices().getAvailableDevices().size() <= 0);
    }

    /**
     * True only after more than 5 sessions and when the last opened interstitial was not the IAP
     * unit, so sessions 0 to 5 always use the main unit.
     */
    public boolean shouldShowIAPAds(){
        return app.getSessionCount() > 5 && !this.lastInterstitialWasIAP;
    }

    /**
     * Re-evaluated on every call, so the unit that preloadInterstitial and showInterstitial use
     * can change between calls as the session count and the toggle change.
     */
    public InterstitialAd getInterstitial(){
        if (shouldShowIAPAds()){
            return interstitialIAP;
        } else {
            return interstitialAds;
        }
    }

    /**
     * Callers report activity here; showInterstitial holds back until the count since the last
     * opened interstitial reaches minimumActivityCount.
     */
    public void addActivityCount(){
        activityCount++;
        Log.d(TAG, "Activity count increased to " + activityCount);
    }

    public long getMinimumInterstitialDelay() {
        return minimumInterstitialDelay;
    }

    /**
     * In milliseconds. The new value applies from the next showInterstitial or showAdBanner check,
     * and a third of it is the banner window.
     */
    public void setMinimumInterstitialDelay(long minimumInterstitialDelay) {
        this.minimumInterstitialDelay = minimumInterstitialDelay;
    }

    public long getMinimumActivityCount() {
        return minimumActivityCount;
    }

    public void setMinimumActivityCount(long minimumActivityCount) {
        this.minimumActivityCount = minimumActivityCount;
    }
}
