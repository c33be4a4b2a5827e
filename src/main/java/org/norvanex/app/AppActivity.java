/*
 * Hosts the game's native view and builds an ad layer on top of it. onCreate installs crash
 * handlers, shows a full-screen splash image for 5.5 seconds and starts a consent check; a
 * successful check leads to a single IronSource init. Once that init has run, interstitial,
 * rewarded and banner ads are loaded from the UI thread, and each listener reloads on failure; the
 * interstitial and rewarded paths wait a doubling delay capped at 64 seconds. Public methods that
 * take a JSONObject show or hide these ads, and rewarded events reach native code as named
 * messages through AndroidNDKHelper. The static oldtime is shared by interstitial and rewarded
 * shows, so an interstitial waits more than 65 seconds after either kind of show.
 */
package org.norvanex.app;

import a1.c;
import a1.d;
import a1.e_2;
import a1.f_2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.multidex.MultiDex;

import com.easyndk.classes.AndroidNDKHelper;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;
import com.ironsource.mediationsdk.utils.IronSourceUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.norvanex.demo.R;
import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity extends ModuleCommon {

    private final String APP_KEY = "YOUR_IRONSOURCE_APP_KEY";
    static final private String TAG = AppActivity.class.getSimpleName();
    /**
     * Set by the first initializeMobileAdsSdk call; getAndSet makes any later call return at once.
     * So the SDK init and listener setup run only once, even though both the consent callback and
     * the direct check in createGDPR can reach it.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    private boolean isrewardvideoclick = false;
    private boolean openForeground = false;
    private String startLoadingTimeStamp;
    static long adShowTimeLimit = 8000;
    /**
     * Minimum gap in milliseconds before another interstitial may show; a show at t=10000 blocks
     * interstitials until t passes 75000.
     */
    static long deltaTimeForAds = 65000;
    /**
     * Epoch time in ms of the last interstitial or rewarded show. It starts at 0, so the first
     * check's difference is the whole current epoch time, far above 65000, and the first ready
     * interstitial can show.
     */
    static long oldtime;
    private boolean isAvailable;
    private boolean m_rewardedAdCompleted = false;
    /**
     * Set and cleared only by the banner listener; showBannerAd checks it so an unloaded banner is
     * never made visible, and preLoadBannerAd skips loading while it is true.
     */
    private boolean mIsBannerAdLoaded = false;
    /**
     * Id of the thread that ran handleGMSException from onCreate, which is the UI thread;
     * exceptions from this thread are never swallowed by the filter.
     */
    private long mUIThreadId;

    private ImageView splashView;
    private Thread.UncaughtExceptionHandler mDefaultExceptionHandler;
    private IronSourceBannerLayout m_bannerAdDelegate;
    private int retryAttempt;
    /**
     * Exponent of the interstitial retry delay, reset to 0 when an ad is ready. Delays are
     * 2^min(6, n) seconds: 0 gives 1 s, 3 gives 8 s, and 6 or more stays at 64 s.
     */
    private int m_interstitialAdRetryAttempt = 0;
    /**
     * Same exponent for rewarded video, reset when an ad becomes available.
     */
    private int m_rewardedAdRetryAttempt = 0;
    /**
     * Set in onCreate before createGDPR runs; createBannerAdDelegate and showBannerAd add to it
     * and redraw it, so they need it non-null.
     */
    private FrameLayout mCocos2dFrameLayout = null;
    static long startTime;
    // The handler in place before this class loads (the system's crash reporting), kept once so
    // that later activities do not chain to earlier ones.
    static Thread.UncaughtExceptionHandler systemExceptionHandler;

    static {
        startTime = System.currentTimeMillis();
        systemExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * Wraps whatever default handler is installed at call time (from onCreate, the finish()
     * handler) with a filter that drops one kind of crash. That crash comes from a thread other
     * than the UI thread, its top stack frame is in com.google.android.gms, and its message
     * contains "Results have already been set". Everything else, including a null throwable, goes
     * to the saved handler.
     */
    private void handleGMSException() {
        mDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        mUIThreadId = Thread.currentThread().getId();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable ex) {
                if (ex != null &&
                        thread.getId() != mUIThreadId &&
                        ex.getStackTrace() != null &&
                        ex.getStackTrace().length > 0 &&
                        ex.getStackTrace()[0].toString().contains("com.google.android.gms") &&
                        ex.getMessage() != null &&
                        ex.getMessage().contains("Results have already been set"))
                    return;
                if (mDefaultExceptionHandler != null)
                    mDefaultExceptionHandler.uncaughtException(thread, ex);
            }
        });
    }

    /**
     * After IronSource.init, the three ad setups are posted with a 200 ms delay on a Handler bound
     * to the main looper, because the Handler is created inside runOnUiThread.
     */
    private void initializeMobileAdsSdk() {

        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }
        IronSource.init(this, APP_KEY);

        AppActivity.this.runOnUiThread(() -> {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    createInterstitialAdDelegate();
                    createRewardedAdDelegate();
                    createBannerAdDelegate();

                }
            }, 200);

        });
    }

    private void showAdIfReady() {
        long diff = System.currentTimeMillis() - oldtime;
        if (IronSource.isInterstitialReady() && diff > deltaTimeForAds) {
            IronSource.showInterstitial(this);
            oldtime = System.currentTimeMillis();
        } else if (!IronSource.isInterstitialReady()) {
            IronSource.loadInterstitial();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Creates and loads the banner through preLoadBannerAd, attaches a listener, then adds the
     * banner hidden at the bottom of the game's frame layout. It runs once, from
     * initializeMobileAdsSdk, and needs mCocos2dFrameLayout already set.
     */
    void createBannerAdDelegate() {

        preLoadBannerAd();

        if (m_bannerAdDelegate != null) {
            m_bannerAdDelegate.setLevelPlayBannerListener(new LevelPlayBannerListener() {
                @Override
                public void onAdLoaded(AdInfo adInfo) {
                    mIsBannerAdLoaded = true;
                }

                @Override
                public void onAdLoadFailed(IronSourceError ironSourceError) {
                    // A failed load clears the flag and reloads at once, with no backoff, reusing
                    // the same banner view.
                    mIsBannerAdLoaded = false;
                    preLoadBannerAd();
                }

                @Override
                public void onAdClicked(AdInfo adInfo) {
                }

                @Override
                public void onAdLeftApplication(AdInfo adInfo) {
                }

                @Override
                public void onAdScreenPresented(AdInfo adInfo) {
                }

                @Override
                public void onAdScreenDismissed(AdInfo adInfo) {
                }
            });
        }
        String deviceType = IronSourceUtils.getDeviceType(_context);
        // Height is in pixels: 98 when the SDK reports a tablet and 177 for any other type,
        // including null, since equals is called on the literal.
        int height = "Tablet".equals(deviceType) ? 98 : 177;

        FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        layoutParam.gravity = Gravity.BOTTOM | Gravity.CENTER;
        m_bannerAdDelegate.setLayoutParams(layoutParam);
        mCocos2dFrameLayout.addView(m_bannerAdDelegate);
        m_bannerAdDelegate.setBackgroundColor(Color.TRANSPARENT);
        // Added invisible, so it holds its place in the layout but shows nothing until
        // showBannerAd.
        m_bannerAdDelegate.setVisibility(View.INVISIBLE);
    }

    /**
     * Both the nested consent callback and the direct check below may call initializeMobileAdsSdk,
     * and the atomic flag keeps only the first call. Errors from either step are only logged, so
     * ads start only if canRequestAds returns true at one of these points.
     */
    void createGDPR() {
        // GDPR Consent Management System
        d params = new d.a_2()
                .b(false)
                .a();

        final c consentInformation = f_2.a(this);
        consentInformation.getConsentStatus();
        consentInformation.getPrivacyOptionsRequirementStatus();
        consentInformation.requestConsentInfoUpdate(this, params, () -> {
            f_2.b(this, loadAndShowError -> {
                if (loadAndShowError != null) {
                    Log.w(TAG, String.format("Robin %s: %s", loadAndShowError.a(), loadAndShowError.b()));
                }
                if (consentInformation.canRequestAds()) {
                    initializeMobileAdsSdk();
                }
            });
        }, requestConsentError -> Log.w(TAG, String.format("Robin %s: %s", requestConsentError.a(), requestConsentError.b())));

        // Checked again right away, so when canRequestAds already returns true, ads start without
        // waiting for the update callback.
        if (consentInformation.canRequestAds()) {
            initializeMobileAdsSdk();
        }
    }

    /**
     * Loads the first interstitial before setting the listener. Each failure path schedules a
     * reload on a new Handler, and only onAdReady resets the backoff exponent.
     */
    void createInterstitialAdDelegate() {

        IronSource.loadInterstitial();
        IronSource.setLevelPlayInterstitialListener(new LevelPlayInterstitialListener() {
            @Override
            public void onAdReady(AdInfo adInfo) {
                m_interstitialAdRetryAttempt = 0;
            }

            @Override
            public void onAdLoadFailed(IronSourceError ironSourceError) {
                // The delay uses the exponent before it is incremented: failures at attempts 0, 1
                // and 2 wait 1, 2 and 4 s, and from the seventh failure on the wait stays at the
                // 64 s cap.
                long retryDelayInSec = (long) Math.pow(2, Math.min(6, m_interstitialAdRetryAttempt));
                long retryDelayInMs = TimeUnit.SECONDS.toMillis(retryDelayInSec);

                new Handler().postDelayed(() -> retryInterstitialLoad(), retryDelayInMs);
            }

            @Override
            public void onAdOpened(AdInfo adInfo) {
            }

            @Override
            public void onAdClosed(AdInfo adInfo) {
                // n is 0 if the shown ad's onAdReady reset it, which gives a 1 s wait before the
                // next load.
                long retryDelay = (long) Math.pow(2, Math.min(6, m_interstitialAdRetryAttempt));
                long delayIntervalTime = TimeUnit.SECONDS.toMillis(retryDelay);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        m_interstitialAdRetryAttempt += 1;
                        IronSource.loadInterstitial();
                    }
                }, delayIntervalTime);
            }

            @Override
            public void onAdShowSucceeded(AdInfo adInfo) {
            }

            @Override
            public void onAdShowFailed(IronSourceError ironSourceError, AdInfo adInfo) {
                // Same delay and increment as after a close, so repeated show failures without a
                // ready callback between them stretch the wait toward 64 s.
                long retryDelay = (long) Math.pow(2, Math.min(6, m_interstitialAdRetryAttempt));
                long delayIntervalTime = TimeUnit.SECONDS.toMillis(retryDelay);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        m_interstitialAdRetryAttempt += 1;
                        IronSource.loadInterstitial();
                    }
                }, delayIntervalTime);
            }

            @Override
            public void onAdClicked(AdInfo adInfo) {
            }

            // Called from the delayed runnable in onAdLoadFailed. Incrementing here, after the
            // delay was computed, makes the next failure wait twice as long.
            private void retryInterstitialLoad() {
                m_interstitialAdRetryAttempt += 1;
                IronSource.loadInterstitial();
            }
        });
    }

    /**
     * Loads the first rewarded video, then reports availability and earned rewards to native code
     * through AndroidNDKHelper messages.
     */
    void createRewardedAdDelegate() {

        IronSource.loadRewardedVideo();
        IronSource.setLevelPlayRewardedVideoListener(new LevelPlayRewardedVideoListener() {
            @Override
            public void onAdAvailable(AdInfo adInfo) {
                m_rewardedAdRetryAttempt = 0;
                isAvailable = true;
                Map<String, Object> receiveData = new HashMap<String, Object>();
                // Sent as the string "1" rather than as a number; here isAvailable was just set to
                // true, so this callback always sends 1.
                receiveData.put("isAvailable", String.format("%d", isAvailable ? 1 : 0));
                JSONObject receiveDataJson = new JSONObject(receiveData);
                AndroidNDKHelper.SendMessageWithParameters("rewardedVideoAvailable", receiveDataJson);
            }

            @Override
            public void onAdClosed(AdInfo adInfo) {
                // The reward is reported at close, and only if onAdRewarded set the flag first;
                // the message carries an empty JSON object. Both flags are cleared, so a later
                // close without a reward sends nothing.
                if (m_rewardedAdCompleted) {
                    Map<String, Object> receiveData = new HashMap<String, Object>();
                    JSONObject receiveDataJson = new JSONObject(receiveData);
                    AndroidNDKHelper.SendMessageWithParameters("rewardedUserforAd", receiveDataJson);
                    isrewardvideoclick = false;
                    m_rewardedAdCompleted = false;
                }
                // Reloaded after every close, rewarded or not, so the next video is prepared.
                IronSource.loadRewardedVideo();
            }

            @Override
            public void onAdOpened(AdInfo adInfo) {
            }

            @Override
            public void onAdRewarded(Placement placement, AdInfo adInfo) {
                m_rewardedAdCompleted = true;
            }

            @Override
            public void onAdClicked(Placement placement, AdInfo adInfo) {
            }

            @Override
            public void onAdShowFailed(IronSourceError ironSourceError, AdInfo adInfo) {
                // Incremented before preLoadRewardedAd reads it, so the first show failure waits 2
                // s and the second 4 s, up to a 64 s cap.
                m_rewardedAdRetryAttempt += 1;
                preLoadRewardedAd();
            }

            @Override
            public void onAdUnavailable() {
                // No backoff here: an unavailable report triggers an immediate load.
                IronSource.loadRewardedVideo();
            }
        });
    }
    public AppActivity() {
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Moves focus to the GL surface view before dispatch so that key events reach the game
        // view, unless that view is absent or already focused.
        if (getGLSurfaceView() != null && getCurrentFocus() != getGLSurfaceView())
            getGLSurfaceView().requestFocus();

        return super.dispatchKeyEvent(event);
    }
    
    /**
     * Only hides the banner; it stays loaded and attached, so showBannerAd can reveal it again.
     * The parameter is not read.
     */
    public void hideBannerAd(JSONObject param) throws JSONException {
        if (m_bannerAdDelegate != null) {
            m_bannerAdDelegate.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * True only after the listener's onAdLoaded and until the next load failure.
     */
    public boolean isBannerAdAvailable() {
        return m_bannerAdDelegate != null && mIsBannerAdLoaded;
    }

    public boolean isRewardedAdAvailable() {
        return IronSource.isRewardedVideoAvailable();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ((ModuleCommon) _context).runOnGLThread(new Runnable() {
            @Override
            public void run() {
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Installed before handleGMSException runs, so this finish() handler is the one it saves
        // and falls back to; exceptions not filtered there close the activity and go on to the
        // system's handler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            finish();
            if (systemExceptionHandler != null)
                systemExceptionHandler.uncaughtException(t, e);
        });
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate on the UI thread, which is the thread id it records.
        handleGMSException();
        mCocos2dFrameLayout = ModuleCommon.getCocos2dxFrameLayout();
        AndroidNDKHelper.AddNDKReceiver(this, "ndk-receiver-ads-module");

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);

        splashView = new ImageView(this);
        splashView.setBackgroundResource(R.drawable.logo);
        splashView.setLayoutParams(layoutParams);
        // Added over the game's content with full-size params; the delayed call below removes it
        // after 5500 ms.
        addContentView(splashView, layoutParams);

        createGDPR();

        new Handler().postDelayed(() -> {
            runOnUiThread(() -> removeSplashScreen());
        }, 5500);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver added in onCreate, by the same name.
        AndroidNDKHelper.RemoveNDKReceiver("ndk-receiver-ads-module");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();


    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Creates the banner view only once and loads only while no ad is loaded; a reload after a
     * failure reuses the same view.
     */
    void preLoadBannerAd() {
        if (!mIsBannerAdLoaded) {
            if (m_bannerAdDelegate == null) {
                m_bannerAdDelegate = IronSource.createBanner(this, ISBannerSize.BANNER);
            }
            IronSource.loadBanner(m_bannerAdDelegate);
        }
    }

    void preLoadRewardedAd() {
        // The availability check runs when the delay ends, so a video that became available in the
        // meantime is not loaded again.
        long retryDelay = (long) Math.pow(2, Math.min(6, m_rewardedAdRetryAttempt));
        long delayIntervalTime = TimeUnit.SECONDS.toMillis(retryDelay);

        new Handler().postDelayed(() -> {
            if (!isRewardedAdAvailable()) {
                IronSource.loadRewardedVideo();
            }
        }, delayIntervalTime);
    }

    /**
     * Posted to the UI thread because view changes must happen there. The null check and the
     * clearing of splashView make every call after the first removal do nothing.
     */
    public void removeSplashScreen() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (splashView != null) {
                    ((ViewGroup) splashView.getParent()).removeView(splashView);
                    splashView = null;
                }
            }
        });
    }

    /**
     * Opens a system chooser with a plain-text Play Store link built from a fixed package name;
     * the parameter is not read.
     */
    public void share(JSONObject param) throws JSONException {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");

        String packageName = "com.example.bucketcatch";
        Uri applicationUri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);

        String sharableText = "Check out Bucket Catch Game : " + applicationUri;
        share.putExtra(Intent.EXTRA_TEXT, sharableText);

        startActivity(Intent.createChooser(share, "Share via"));
    }

    /**
     * Shows the banner only after it has loaded; requestLayout and invalidate make the frame
     * layout lay out and redraw with it visible. Calls made before the banner loads do nothing.
     */
    public void showBannerAd(JSONObject param) throws JSONException {
        if (isBannerAdAvailable()) {
            m_bannerAdDelegate.setVisibility(View.VISIBLE);
            mCocos2dFrameLayout.requestLayout();
            mCocos2dFrameLayout.invalidate();
        }
    }

    /**
     * Shows an interstitial only when one is ready and more than 65000 ms have passed since the
     * last interstitial or rewarded show. A rewarded show at t=100000 blocks interstitials until
     * after t=165000. If no ad is ready, a load starts; if one is ready but the gap is too short,
     * nothing happens.
     */
    public void showInterstitialAd(JSONObject param) throws JSONException {
        long currenttime = System.currentTimeMillis();

        long diff = currenttime - oldtime;
        if (IronSource.isInterstitialReady() && diff > deltaTimeForAds) {
            IronSource.showInterstitial(this);
            oldtime = System.currentTimeMillis();
        } else if (!IronSource.isInterstitialReady()) {
            IronSource.loadInterstitial();
        }
    }

    /**
     * Shows a ready rewarded video and stamps oldtime, which also holds back interstitials for the
     * next 65 s; otherwise it starts a load and shows nothing.
     */
    public void showRewardedAd(JSONObject param) throws JSONException {
        if (isRewardedAdAvailable()) {
            IronSource.showRewardedVideo(this);
            oldtime = System.currentTimeMillis();
            isrewardvideoclick = true;
        } else {
            IronSource.loadRewardedVideo();
        }
    }

    private void setAutoLogAppEventsEnabled(boolean enabled) {
    }
}
