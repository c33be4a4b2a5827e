/*
 * Drives AppActivity through Robolectric's activity lifecycle and checks it against the stub ad,
 * consent and bridge classes, which answer by posting to the main looper. A test starts the
 * activity and advances the looper clock with idle, so posted answers and delayed retries run. It
 * sends the game's calls through AndroidNDKHelper.CallReceiver and reads what the activity sent
 * back from AndroidNDKHelper.sentMessages. Network state is switched through the shadow
 * ConnectivityManager, which the stubs consult on every load. Static state shared across tests
 * (sentMessages, AppActivity.oldtime and the default uncaught-exception handler) is reset in setUp
 * and tearDown.
 */
package org.norvanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.easyndk.classes.AndroidNDKHelper;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norvanex.demo.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** AppActivity as Android starts it, with the game's messages through the EasyNDK bridge. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    /**
     * The name the activity registers under with AndroidNDKHelper; call reaches the activity's
     * methods by it, and CallReceiver returns false once nothing is registered under it.
     */
    private static final String RECEIVER = "ndk-receiver-ads-module";

    private ActivityController<AppActivity> controller;
    private AppActivity activity;
    /**
     * Saved so tearDown can undo the crash filter the activity installs as the process-wide
     * default handler.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private ConnectivityManager connectivity;
    /**
     * The network the runner starts with, kept so online(true) can restore it after online(false)
     * cleared it.
     */
    private NetworkInfo network;

    @Before
    public void setUp() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        network = connectivity.getActiveNetworkInfo();
        // sentMessages is a static list, so without this an earlier test's messages would show up
        // in sentNames.
        AndroidNDKHelper.sentMessages.clear();
        // Puts the last interstitial time at zero, so the first showInterstitialAd of each test
        // falls outside the gap.
        AppActivity.oldtime = 0;
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        // systemExceptionHandler is static on AppActivity, so a recorder set by finishesOn would
        // otherwise carry into the next test.
        AppActivity.systemExceptionHandler = defaultHandler;
    }

    private void start() {
        // setup runs create, start, postCreate and resume and makes the activity visible, so the
        // activity is fully started on return.
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
    }

    private void online(boolean up) {
        // With no active network info, every stub load and the consent update fail; up puts the
        // saved network back.
        shadowOf(connectivity).setActiveNetworkInfo(up ? network : null);
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward and runs every task due by then, including tasks
        // posted while it runs; the stubs answer through main-looper posts, so even idle(0)
        // delivers answers already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void call(String method) throws Exception {
        // CallReceiver invokes, by reflection, the receiver's public method of that name taking a
        // JSONObject; the assert fails when nothing is registered under RECEIVER.
        assertTrue(AndroidNDKHelper.CallReceiver(RECEIVER, method, new JSONObject()));
    }

    private static List<String> sentNames() {
        List<String> names = new ArrayList<>();
        // Keeps only the names, in the order they were sent; the parameters stay in sentMessages.
        for (Map.Entry<String, JSONObject> message : AndroidNDKHelper.sentMessages) names.add(message.getKey());
        return names;
    }

    /** The banner, which must be the only view beside the game's in the frame. */
    private static IronSourceBannerLayout banner() {
        FrameLayout frame = ModuleCommon.getCocos2dxFrameLayout();
        // Child 0 is the GL surface view the engine adds first, so a count of two means exactly
        // one banner was added; a second banner would fail this.
        assertEquals(2, frame.getChildCount());
        return (IronSourceBannerLayout) frame.getChildAt(1);
    }

    // Job 1
    @Test
    public void startShowsLogoSplashOverGameFrameForFiveAndAHalfSeconds() {
        // Read before start, so the wait below ends 5499 ms after this moment however far the
        // clock moved during setup.
        long created = SystemClock.uptimeMillis();
        start();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The engine's frame is the content's first child, and the splash is laid over it as the
        // second.
        assertSame(ModuleCommon.getCocos2dxFrameLayout(), content.getChildAt(0));
        View splash = content.getChildAt(1);
        assertEquals(R.drawable.logo, shadowOf(splash.getBackground()).getCreatedFromResId());
        // At 5499 ms the splash is still attached, and one more millisecond removes it, so the
        // removal is due 5500 ms after creation.
        idle(created + 5499 - SystemClock.uptimeMillis());
        assertNotNull(splash.getParent());
        idle(1);
        assertNull(splash.getParent());
        // A second removal after the timed one must leave the content alone, with only the frame
        // in it.
        activity.removeSplashScreen();
        assertEquals(1, content.getChildCount());
    }

    // Job 8
    @Test
    public void keyEventGivesFocusBackToGlView() {
        start();
        // A focusable view in the frame takes focus from the GL view, so the key event has focus
        // to give back.
        View other = new View(activity);
        other.setFocusableInTouchMode(true);
        ModuleCommon.getCocos2dxFrameLayout().addView(other);
        other.requestFocus();
        assertTrue(other.isFocused());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertTrue(activity.getGLSurfaceView().isFocused());
    }

    /** Also checks that what closes the activity is handed on to the handler from before it. */
    private boolean finishesOn(Thread thread, String topFrameClass, String message) {
        List<Throwable> handedOn = new ArrayList<>();
        // Set before start, so it is the earlier handler the activity's crash filter passes
        // crashes on to.
        AppActivity.systemExceptionHandler = (t, e) -> handedOn.add(e);
        start();
        RuntimeException exception = new RuntimeException(message);
        // A single frame whose class is topFrameClass, so the filter sees that class as where the
        // exception was thrown.
        exception.setStackTrace(new StackTraceElement[]{new StackTraceElement(topFrameClass, "run", null, 1)});
        // Calls the handler the activity installed as default directly, with the given thread as
        // the one that crashed.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(thread, exception);
        // Finishing and handing on must go together: a swallowed crash neither finishes the
        // activity nor reaches the earlier handler.
        assertEquals(activity.isFinishing(), handedOn.contains(exception));
        return activity.isFinishing();
    }

    // Job 9
    @Test
    public void crashFilterSwallowsOnlyGmsResultsSetOffUiThread() {
        // Only the first case is swallowed: a gms task class on top, that exact message, and a
        // thread other than the test's, which is Robolectric's main thread. Each later case
        // changes one of the three and must finish.
        String gms = "com.google.android.gms.tasks.TaskCompletionSource";
        String resultsSet = "Results have already been set";
        // Never started; it only serves as a thread other than the UI thread.
        Thread other = new Thread();
        assertFalse(finishesOn(other, gms, resultsSet));
        assertTrue(finishesOn(Thread.currentThread(), gms, resultsSet));
        assertTrue(finishesOn(other, "org.norvanex.app.AppActivity", resultsSet));
        assertTrue(finishesOn(other, gms, "Task is not yet complete"));
    }

    // Job 6
    @Test
    public void shareOpensChooserWithStoreLink() throws Exception {
        start();
        // getNextStartedActivity takes the chooser off the shadow's list of started activities;
        // the send intent is wrapped inside it.
        call("share");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Check out Bucket Catch Game : https://play.google.com/store/apps/details?id=com.example.bucketcatch",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // Job 7
    @Test
    public void messageSentInGlThreadReachesGame() throws Exception {
        start();
        // Queued on the single GL thread, where the message is sent.
        CommonModuleUtils.SendMessageWithParametersInGLThread("levelDone", new JSONObject());
        CountDownLatch glThreadRan = new CountDownLatch(1);
        // That thread runs tasks in the order they were submitted, so by the time this one runs
        // the message has been sent.
        activity.runOnGLThread(glThreadRan::countDown);
        assertTrue(glThreadRan.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("levelDone"), sentNames());
    }

    // Job 10
    @Test
    public void afterDestroyGameMessagesReachNothing() throws Exception {
        start();
        // Destroying must unregister the receiver, so the game's next call finds nothing instead
        // of reaching a destroyed activity.
        controller.pause().stop().destroy();
        assertFalse(AndroidNDKHelper.CallReceiver(RECEIVER, "share", new JSONObject()));
    }

    // Job 2
    @Test
    public void consentThenAdsSetUpOnceWithHiddenBannerAtBottom() {
        start();
        // Gives the posted consent answer, and then the ad loads, time to run.
        idle(200);
        IronSourceBannerLayout banner = banner();
        assertEquals(View.INVISIBLE, banner.getVisibility());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
        // 177 is the phone height; tabletBannerIs98PixelsHigh covers the large-screen case.
        assertEquals(177, params.height);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER, params.gravity);
        // Both ads were loaded at start, before any call from the game.
        assertTrue(IronSource.isInterstitialReady());
        assertTrue(activity.isRewardedAdAvailable());
        // Consent is known now, so createGDPR reaches init twice: at once and after the update.
        activity.createGDPR();
        idle(200);
        // Still two children after the second consent pass, so the second init added no second
        // banner.
        banner();
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletBannerIs98PixelsHigh() {
        start();
        idle(200);
        assertEquals(98, banner().getLayoutParams().height);
    }

    @Test
    public void consentErrorIsLoggedAndNoAdsStart() {
        // Set before start, so the consent update the activity starts already fails.
        online(false);
        start();
        idle(200);
        // Only the GL view is in the frame, because no banner is added when consent fails.
        assertEquals(1, ModuleCommon.getCocos2dxFrameLayout().getChildCount());
        // The first log under the activity's tag is the consent error, logged as a warning.
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("AppActivity").get(0).type);
    }

    // Job 3
    @Test
    public void bannerShowsOnlyOnceLoadedAndReloadsAtOnceAfterFailure() throws Exception {
        start();
        idle(200);
        IronSourceBannerLayout banner = banner();
        // The banner loaded at start, so show makes it visible.
        call("showBannerAd");
        assertEquals(View.VISIBLE, banner.getVisibility());
        call("hideBannerAd");
        assertEquals(View.INVISIBLE, banner.getVisibility());
        // Plays a failed load through the listener the activity set on the banner.
        banner.listener.onAdLoadFailed(new IronSourceError());
        call("showBannerAd");
        // After a failure the banner counts as not loaded, so show leaves it hidden.
        assertEquals(View.INVISIBLE, banner.getVisibility());
        // idle(0) is enough: the reload runs without delay, and while online the stub's load
        // succeeds.
        idle(0);
        call("showBannerAd");
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    // Job 4
    @Test
    public void interstitialShowsOnlyOutsideTheGapAndLoadsWhenMissing() throws Exception {
        start();
        idle(200);
        // oldtime is zero, so this show is allowed; the stub clears readiness as soon as it shows.
        call("showInterstitialAd");
        assertFalse(IronSource.isInterstitialReady());
        // Within the gap and with nothing ready, this call only asks for a load.
        call("showInterstitialAd");
        // Runs the first show's callbacks and the load, after which an interstitial is ready.
        idle(0);
        assertTrue(IronSource.isInterstitialReady());
        // Ready, but still within the gap after the first show, so nothing is shown and readiness
        // stays true.
        call("showInterstitialAd");
        assertTrue(IronSource.isInterstitialReady());
        // Moves the last show time back by one more than the gap, in oldtime's own unit, so the
        // next call lands past it.
        AppActivity.oldtime -= AppActivity.deltaTimeForAds + 1;
        call("showInterstitialAd");
        assertFalse(IronSource.isInterstitialReady());
    }

    @Test
    public void interstitialReloadsAfterCloseAndFailuresWait1Then2Then4Seconds() throws Exception {
        start();
        idle(200);
        // Offline after the start-up loads, so the show goes ahead but every reload fails.
        online(false);
        // With oldtime zero the ready interstitial is shown, and its close starts a reload that
        // fails at about 0 ms. Retries then come 1000 ms after that failure and 2000 ms after the
        // next, at 1000 and 3000.
        call("showInterstitialAd");
        // At 3000 the third failure happens, and the next try is set 4000 ms later, at 7000.
        idle(3000);
        online(true);
        // Up to 6999 ms nothing has loaded, even though the network is back.
        idle(3999);
        assertFalse(IronSource.isInterstitialReady());
        // At 7000 the retry runs and the load succeeds.
        idle(1);
        assertTrue(IronSource.isInterstitialReady());
    }

    // Job 5
    @Test
    public void rewardedAdSendsRewardOnlyAfterReward() throws Exception {
        start();
        idle(200);
        // At start the only message is the rewarded availability, with isAvailable as the string
        // "1".
        assertEquals(List.of("rewardedVideoAvailable"), sentNames());
        assertEquals("1", AndroidNDKHelper.sentMessages.get(0).getValue().getString("isAvailable"));
        AndroidNDKHelper.sentMessages.clear();
        call("showRewardedAd");
        // The stub opens, rewards and closes the video; the reward message comes first, and
        // availability is reported again after it.
        idle(0);
        assertEquals(List.of("rewardedUserforAd", "rewardedVideoAvailable"), sentNames());
        // A rewarded show counts as an ad shown, so this interstitial falls within the gap and
        // stays unshown.
        call("showInterstitialAd");
        assertTrue(IronSource.isInterstitialReady());
        AndroidNDKHelper.sentMessages.clear();
        // A close with no reward before it sends the game nothing.
        IronSource.rewardedVideoListener.onAdClosed(new AdInfo());
        assertEquals(List.of(), sentNames());
    }

    @Test
    public void rewardedShowFailureReloadsAfter2Seconds() throws Exception {
        start();
        idle(200);
        // Offline, so the show still plays in the stub but the reloads after it fail.
        online(false);
        call("showRewardedAd");
        idle(0);
        online(true);
        // A show failure played by hand, once back online, must schedule a reload 2000 ms later.
        IronSource.rewardedVideoListener.onAdShowFailed(new IronSourceError(), new AdInfo());
        // One millisecond short of 2000 nothing is loaded; at 2000 the video is available.
        idle(1999);
        assertFalse(activity.isRewardedAdAvailable());
        idle(1);
        assertTrue(activity.isRewardedAdAvailable());
    }
}
