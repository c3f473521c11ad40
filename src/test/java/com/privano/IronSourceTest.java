/*
 * Drives IronSourceInterface from the engine's game thread and checks two records: the engine
 * calls its listeners made, filtered down to ad callbacks, and the lines logged under the SDK's
 * tags. Each test starts a fresh activity, empties the engine record and marks the interface
 * uninitialised. Both what the SDK saw and what came back can then be compared as exact, ordered
 * lists.
 */
package com.privano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ironsource.mediationsdk.IronSource;

import engine.Engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * IronSourceInterface as the engine calls it (on the game thread) against the IronSource
 * stand-in; the engine record shows the listeners' callbacks, the log what reached the SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class IronSourceTest
{
    private MainActivity activity;

    @Before
    public void setUp()
    {
        activity = Host.start();
        Engine.clear();
        // Each test starts with the interface not yet initialised, whatever ran before it.
        IronSourceInterface.bInitialised = false;
    }

    /**
     * Runs the job on the game thread and blocks up to five seconds for its result; a throw inside
     * the job comes back from get as an ExecutionException and a stall as a TimeoutException, and
     * either fails the test.
     */
    private <T> T ask(Callable<T> job) throws Exception
    {
        FutureTask<T> task = new FutureTask<>(job);
        activity.runOnGameThread(task);
        return task.get(5, TimeUnit.SECONDS);
    }

    private void run(Runnable job) throws Exception
    {
        ask(() -> { job.run(); return null; });
    }

    /**
     * Keeps only nativeOn ad callbacks and drops the eight-letter nativeOn prefix, adding the
     * arguments when there are any: nativeOnRewardedVideoAvailabilityChanged with true becomes
     * RewardedVideoAvailabilityChanged[true].
     */
    private static List<String> ads()
    {
        List<String> calls = new ArrayList<>();
        for (Engine.Call call : Engine.calls())
            if (call.name.matches("nativeOn(Get)?(Interstitial|RewardedVideo|Offerwall).*"))
                calls.add(call.name.substring(8) + (call.args.length > 0 ? Arrays.toString(call.args) : ""));
        return calls;
    }

    /**
     * The messages logged under the tag in logging order, which the exact-list assertions compare
     * against.
     */
    private static List<String> sdk(String tag)
    {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            lines.add(item.msg);
        return lines;
    }

    @Test
    public void initSetsListenersConsentAndMetadataThenInitialisesTheUnits() throws Exception
    {
        run(() -> IronSourceInterface.init("app-key-1", "user-1", 2));

        // Consent, metadata and client-side callbacks must all come before init with its three
        // units, and network-state tracking comes last.
        assertEquals(Arrays.asList("setConsent true", "setMetaData do_not_sell=true", "setClientSideCallbacks true",
                "init app-key-1 [REWARDED_VIDEO, INTERSTITIAL, OFFERWALL]", "shouldTrackNetworkState true"), sdk("IronSource"));
        // Init alone makes the rewarded video and the offerwall report available; nothing is
        // reported for interstitials until one is loaded.
        assertEquals(Arrays.asList("RewardedVideoAvailabilityChanged[true]", "OfferwallAvailable[true]"), ads());
    }

    @Test
    public void consentIsUnsetForZeroAndWithheldForOtherPositiveValues() throws Exception
    {
        for (int pCCPA : new int[] { 0, 1, 3 })
        {
            // Reset on every pass, or the second and third init would be ignored as repeats.
            IronSourceInterface.bInitialised = false;
            run(() -> IronSourceInterface.init("app-key-1", "user-1", pCCPA));
        }
        List<String> lines = sdk("IronSource");
        assertEquals(3, lines.stream().filter(l -> l.startsWith("init ")).count());
        // Three inits but only two consent lines: 0 sets no consent, 1 and 3 both give false,
        // while 2 in the other tests gives true.
        assertEquals(Arrays.asList("setConsent false", "setConsent false"),
                lines.stream().filter(l -> l.startsWith("setConsent")).toList());
    }

    @Test
    public void secondInitIsIgnoredAndPauseResumeReachTheSdkOnlyAfterInit() throws Exception
    {
        // Before init, neither call reaches the SDK log.
        run(IronSourceInterface::onPause);
        run(IronSourceInterface::onResume);
        Host.idle();
        assertTrue(sdk("IronSource").isEmpty());

        run(() -> IronSourceInterface.init("app-key-1", "user-1", 2));
        run(() -> IronSourceInterface.init("app-key-2", "user-2", 1));
        run(IronSourceInterface::onPause);
        run(IronSourceInterface::onResume);
        Host.idle();

        List<String> lines = sdk("IronSource");
        // The second init, with another key and another consent value, adds no lines; only the
        // first key and its consent are seen.
        assertEquals(Arrays.asList("setConsent true", "init app-key-1 [REWARDED_VIDEO, INTERSTITIAL, OFFERWALL]"),
                lines.stream().filter(l -> l.startsWith("init ") || l.startsWith("setConsent")).toList());
        // Once initialised, pause and resume are the last two lines logged.
        assertEquals(Arrays.asList("onPause", "onResume"), lines.subList(lines.size() - 2, lines.size()));
    }

    @Test
    public void rewardedVideoPlaysAndRewardsUntilItsPlacementIsCapped() throws Exception
    {
        // A placement named LevelEnd that gives 25 Gems; with the final 1, as the assertions show,
        // it can be shown once before it reports unavailable.
        IronSource.setPlacement("LevelEnd", "Gems", 25, 1);
        run(() -> IronSourceInterface.init("app-key-1", "user-1", 2));
        assertTrue(ask(() -> IronSourceInterface.isRewardedVideoAvailable("LevelEnd")));

        run(() -> IronSourceInterface.showRewardedVideo("LevelEnd"));
        assertFalse(ask(() -> IronSourceInterface.isRewardedVideoAvailable("LevelEnd")));
        // The capped placement's second show gives only a show-failed callback and no reward.
        run(() -> IronSourceInterface.showRewardedVideo("LevelEnd"));

        assertEquals(Arrays.asList("RewardedVideoAvailabilityChanged[true]", "OfferwallAvailable[true]", "RewardedVideoAdOpened", "RewardedVideoAdStarted",
                "RewardedVideoAdEnded", "RewardedVideoAdRewarded[Gems, 25]", "RewardedVideoAdClosed", "RewardedVideoAdShowFailed"), ads());
    }

    @Test
    public void interstitialShowsOnlyOnceLoaded() throws Exception
    {
        run(() -> IronSourceInterface.init("app-key-1", "user-1", 2));
        // With nothing loaded yet, the show fails at once.
        run(IronSourceInterface::showInterstitial);
        run(IronSourceInterface::loadInterstitial);
        assertTrue(ask(IronSourceInterface::isInterstitialAvailable));
        run(IronSourceInterface::showInterstitial);
        // Showing uses up the loaded interstitial.
        assertFalse(ask(IronSourceInterface::isInterstitialAvailable));

        assertEquals(Arrays.asList("RewardedVideoAvailabilityChanged[true]", "OfferwallAvailable[true]", "InterstitialAdShowFailed", "InterstitialAdReady",
                "InterstitialAdOpened", "InterstitialAdShowSucceeded", "InterstitialAdClosed"), ads());
    }

    @Test
    public void withoutAnAppKeyNothingLoadsOrShows() throws Exception
    {
        // Even a placement with a larger final value stays unavailable when init had an empty app
        // key, and no availability callbacks arrive.
        IronSource.setPlacement("Daily", "Coins", 10, 5);
        run(() -> IronSourceInterface.init("", "user-1", 2));
        assertFalse(ask(() -> IronSourceInterface.isRewardedVideoAvailable("Daily")));
        run(() -> IronSourceInterface.showRewardedVideo("Daily"));
        run(IronSourceInterface::loadInterstitial);
        assertFalse(ask(IronSourceInterface::isInterstitialAvailable));

        assertEquals(Arrays.asList("RewardedVideoAdShowFailed", "InterstitialAdLoadFailed"), ads());
    }

    @Test
    public void offerwallIsAvailableAfterInitAndShows() throws Exception
    {
        run(() -> IronSourceInterface.init("app-key-1", "user-1", 2));
        assertTrue(ask(IronSourceInterface::isOfferwallAvailable));
        run(IronSourceInterface::showOfferwall);

        assertEquals(Arrays.asList("RewardedVideoAvailabilityChanged[true]", "OfferwallAvailable[true]", "OfferwallOpened",
                "OfferwallClosed"), ads());
    }

    @Test
    public void validateIntegrationAndDebugModeReachTheSdk() throws Exception
    {
        // Neither call needs init: the integration check logs its permission lines under its own
        // tag, and debug mode goes straight to the SDK.
        run(IronSourceInterface::validateIntegration);
        run(() -> IronSourceInterface.setDebugMode(true));

        assertEquals(Arrays.asList("android.permission.INTERNET - VERIFIED", "android.permission.ACCESS_NETWORK_STATE - VERIFIED"),
                sdk("IntegrationHelper"));
        assertEquals(Arrays.asList("setAdaptersDebug true"), sdk("IronSource"));
    }
}
