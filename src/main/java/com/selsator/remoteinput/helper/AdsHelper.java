/*
 * Decides whether the app shows ads, and drives one banner and two interstitial ads, the second
 * set up with Play Store purchase parameters. shouldShowAds gates every entry point on upgrade,
 * unlock-code, session and device state read from MobileApp. preloadInterstitial loads an
 * interstitial through a wrapping listener. When the ad opens, that listener records the time,
 * resets the activity counter and flips which ad getInterstitial returns; when it closes, it loads
 * the next one. showInterstitial applies the time and activity limits, then shows a loaded ad or
 * loads one and shows it on arrival. Banners load into an AdView and slide in by animating the
 * container's top margin.
 */
package com.selsator.remoteinput.helper;

import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.selsator.remoteinput.MainActivity;
import com.selsator.remoteinput.MobileApp;
import com.selsator.remoteinput.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AdsHelper {

    public static final String TAG = "rcc_ads";

    /**
     * Default gap between interstitials, 180000 ms; showAdBanner also uses a third of it, 60000
     * ms.
     */
    public static final long MINIMUM_INTERSTITIAL_DELAY_DEFAULT = 1000 * 60 * 3; // 3 minutes
    public static final long MINIMUM_INTERSTITIAL_DELAY_PIRATED = 1000 * 30; // 30 s

    public static final long MINIMUM_SESSION_COUNT = 0;

    private InterstitialAd interstitialAds;
    private InterstitialAd interstitialIAP;
    private MobileApp app;

    private boolean interstitialsEnabled = true;
    private boolean bannersEnabled = false;
    private boolean showAdBannerAfterInterstitial = false;

    /**
     * Flipped each time an interstitial opens, so that while the session count is above 5
     * getInterstitial alternates between the two ads.
     */
    private boolean lastInterstitialWasIAP = false;

    /**
     * Milliseconds when an interstitial was last shown or opened; 0 means none yet, so the first
     * time check in showInterstitial always passes.
     */
    private long lastInterstitial = 0;
    /**
     * Counts addActivityCount calls since the last interstitial opened, and is compared against
     * minimumActivityCount.
     */
    private int activityCount = 0;

    private long minimumInterstitialDelay = MINIMUM_INTERSTITIAL_DELAY_DEFAULT;
    /**
     * At the default 0 the activity check never blocks, because activityCount starts at 0 and only
     * grows until reset.
     */
    private long minimumActivityCount = 0;

    public AdsHelper(MobileApp app) {
        this.app = app;

        // ads
        interstitialAds = new InterstitialAd(app.getContextActivity());
        interstitialAds.setAdUnitId(app.getString(R.string.interstitial_main_id));

        // iap
        interstitialIAP = new InterstitialAd(app.getContextActivity());
        interstitialIAP.setAdUnitId(app.getString(R.string.interstitial_iap_id));
        // The cast requires the context activity to be MainActivity; any other activity makes the
        // constructor throw ClassCastException.
        interstitialIAP.setPlayStorePurchaseParams((MainActivity) app.getContextActivity(), null);

        AdListener dummyListener = new AdListener() {};
        // Starts loading straight away with an empty listener, so a later showInterstitial can
        // find an ad already loaded.
        preloadInterstitial(dummyListener);
    }

    public void showAdBanner(final View layout) {
        try {
            final AdView adView = (AdView) layout.findViewById(R.id.adView);
            if (adView != null) {
                if (shouldShowAds() && bannersEnabled) {
                    // With the default 180000 ms delay, a banner requested within 60000 ms of the
                    // last interstitial hides the AdView, unless showAdBannerAfterInterstitial is
                    // set.
                    if (!showAdBannerAfterInterstitial && (System.currentTimeMillis() - lastInterstitial) < minimumInterstitialDelay / 3) {
                        Log.d(TAG, "Ad banner requested, but last interstitialAds was too recent");
                        adView.setVisibility(View.GONE);
                    }
                    AdListener adListener = new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();

                            try {
                                // The container slides in only once the ad has loaded; any
                                // exception from the animation is ignored.
                                fadeInAdBanner(layout);
                            } catch (Exception ex) {}
                        }
                    };

                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.setAdListener(adListener);
                    adView.loadAd(adRequest);

                    //the ad is shown after it is loaded
                } else {
                    // Ads are off or banners are disabled, so the view is removed from layout.
                    adView.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Unable to show ad banner");
            ex.printStackTrace();
        }
    }

    public void hideAdBanner(View layout) {
        try {
            final View adViewContainer = layout.findViewById(R.id.adContainer);
            if (adViewContainer != null) {
                // A negative margin of twice the measured height pushes the container off the top,
                // e.g. a height of 50 px gives -100. Before layout the height is 0, so the margin
                // stays 0.
                int newTopMargin = adViewContainer.getMeasuredHeight() * -2;
                // Needs RelativeLayout params; any other parent type throws ClassCastException,
                // which the catch below logs.
                RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) adViewContainer.getLayoutParams();
                rlParams.topMargin = newTopMargin;
                adViewContainer.setLayoutParams(rlParams);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Unable to hide ad banner");
            ex.printStackTrace();
        }
    }

    public void fadeOutAdBanner(View layout) {
        try {
            final View adViewContainer = layout.findViewById(R.id.adContainer);
            if (adViewContainer != null) {
                int newTopMargin = adViewContainer.getMeasuredHeight() * -2;

                Animation animation = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) adViewContainer.getLayoutParams();
                        // Runs from 0 to the target whatever the current margin is; with a height
                        // of 50 px the margin is -50 halfway and -100 at the end.
                        rlParams.topMargin = (int) (newTopMargin * interpolatedTime);
                        adViewContainer.setLayoutParams(rlParams);
                    }
                };

                animation.setDuration(UiHelper.ANIMATION_DURATION_SLOW);
                adViewContainer.startAnimation(animation);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Unable to fade out ad banner");
            ex.printStackTrace();
        }
    }

    public void fadeInAdBanner(View layout) {
        try {
            final View adViewContainer = layout.findViewById(R.id.adContainer);
            if (adViewContainer != null) {
                RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) adViewContainer.getLayoutParams();
                // Captured before the animation starts so the slide begins at the current margin,
                // e.g. from -100 after hideAdBanner: -50 halfway, 0 at the end.
                final int oldTopMargin = rlParams.topMargin;
                final int newTopMargin = 0;

                Animation animation = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) adViewContainer.getLayoutParams();
                        rlParams.topMargin = (int) (oldTopMargin + (((newTopMargin - oldTopMargin) * interpolatedTime)));
                        adViewContainer.setLayoutParams(rlParams);
                    }
                };

                animation.setDuration(UiHelper.ANIMATION_DURATION_SLOW);
                adViewContainer.startAnimation(animation);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Unable to fade in ad banner");
            ex.printStackTrace();
        }
    }

    public void preloadInterstitial(final AdListener adListener) {
        // When ads are off nothing is loaded and the caller's listener never receives a callback.
        if (shouldShowAds()) {
            try {

                // Wraps the caller's listener. Because setAdListener replaces the previous
                // listener, only the most recent caller receives callbacks for that ad.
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

                        // After this toggle getInterstitial returns the other ad, so the reload in
                        // onAdClosed targets the ad that is due next.
                        lastInterstitialWasIAP = !lastInterstitialWasIAP;
                        lastInterstitial = System.currentTimeMillis();
                        activityCount = 0;
                        app.getAnalytics().trackEvent("ads", "interstitialAds", "ad opened", 0L);
                    }

                    @Override
                    public void onAdClosed() {
                        Log.d(TAG, "Interstitial onAdClosed");
                        adListener.onAdClosed();

                        AdListener dummyListener = new AdListener() {};
                        // Reloads after each close so the next interstitial is ready; the empty
                        // listener means no caller is notified of that load.
                        preloadInterstitial(dummyListener);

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

                AdRequest adRequest = new AdRequest.Builder().build();
                // Which ad gets the listener and request depends on the session count and
                // lastInterstitialWasIAP at the moment of this call.
                getInterstitial().setAdListener(globalAdListener);
                getInterstitial().loadAd(adRequest);
                Log.d(TAG, "Preloading interstitial");
            } catch (Exception ex) {
                Log.e(TAG, "Unable to preload interstitial");
                ex.printStackTrace();
            }
        }
    }

    public void showInterstitial() {
        if (shouldShowAds() && interstitialsEnabled) {

            // With the default delay, a request 100000 ms after the last interstitial is skipped
            // and one after 200000 ms goes on.
            if ((System.currentTimeMillis() - lastInterstitial) < minimumInterstitialDelay) {
                Log.d(TAG, "Interstitial requested, but last one was too recent");
            } else if ((activityCount < minimumActivityCount)) {
                Log.d(TAG, "Interstitial requested, but no recent activity");
            } else {
                try {
                    if (getInterstitial().isLoaded()) {
                        getInterstitial().show();
                        // Stamped at show time as well, so a second request arriving before
                        // onAdOpened is still blocked by the time check.
                        lastInterstitial = System.currentTimeMillis();
                    } else {
                        AdListener adListener = new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                // Shows the ad as soon as its load finishes; the time and activity
                                // checks above are not run again.
                                getInterstitial().show();
                            }
                        };
                        preloadInterstitial(adListener);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Unable to show interstitial");
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns whether the current time is after a fixed date parsed from a literal; if parsing
     * fails, the result stays true.
     */
    public boolean delayPassed() {
        boolean passed = true;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date dateMow = new Date();
            Date dateDelay = sdf.parse("2015-05-05");

            passed = dateMow.after(dateDelay);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return passed;
    }

    public boolean shouldShowAds() {
        // True only when purchases have been restored, no upgrade is bought, no active unlock code
        // is known, the session count is at least 2 or no devices are available, and delayPassed
        // holds.
        return app.getUpgrades().getHasRestoredPurchases()
                && !app.getUpgrades().getHasPurchasedAnUpgrade()
                && (!app.getUpgrades().getHasRestoredUnlockCodes() || !app.getUpgrades().getHasActiveUnlockCode())
                && app.getSessionCount() >= MINIMUM_SESSION_COUNT
                && (app.getSessionCount() >= 2 || app.getDevices().getAvailableDevices().size() <= 0)
                && delayPassed();
    }

    public boolean shouldShowIAPAds() {
        // For example, session 6 with the last interstitial not the IAP one selects the IAP ad;
        // session 5 never does.
        return app.getSessionCount() > 5 && !lastInterstitialWasIAP;
    }

    public InterstitialAd getInterstitial() {
        return shouldShowIAPAds() ? interstitialIAP : interstitialAds;
    }

    public void addActivityCount() {
        // No upper bound; the counter returns to 0 only when an interstitial opens.
        activityCount++;
        Log.d(TAG, "Activity count increased to " + activityCount);
    }

    public long getMinimumInterstitialDelay() {
        return minimumInterstitialDelay;
    }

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
