/*
 * Checks NKAdjust against the Adjust SDK by reading what the SDK logs under the "Adjust" tag, and
 * NKTalmelio against the SwrveSDK classes on the test classpath. setUp grants INTERNET, launches
 * the activity, installs a fresh Adjust logger and resets NKTalmelio's static start flag and
 * common properties. tearDown tears down Adjust's default instance so the next test can start it
 * again. The Adjust tests switch to offline mode and poll the log, because the SDK works on its
 * own threads.
 */
package com.privano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.Logger;
import com.swrve.sdk.Swrve;
import com.swrve.sdk.SwrveSDK;

import engine.Engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** NKAdjust on the real Adjust SDK (read from its log), NKTalmelio on the publisher SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest
{
    @Before
    public void setUp()
    {
        Engine.clear();
        // Android grants a manifest's normal permissions at install; Robolectric leaves that to us.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        Host.launch(new Intent(Intent.ACTION_MAIN));
        AdjustFactory.setLogger(new Logger()); // its first start locks the log level for the process
        // One process starts tracking once; each test here is such a start.
        NKTalmelio.m_bInitialised = false;
        NKTalmelio.m_CommonProperties.clear();
    }

    @After
    public void tearDown()
    {
        Adjust.getDefaultInstance().teardown(true);
    }

    private static List<String> adjustLog()
    {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Adjust"))
            lines.add(item.msg);
        return lines;
    }

    /** Waits (at most 10 s) until the SDK logs that line. */
    private static void awaitAdjust(String line) throws InterruptedException
    {
        // Polls every 20 ms, asserting the deadline each round, so a timeout fails with the whole
        // log in the message.
        for (long end = System.currentTimeMillis() + 10000; !adjustLog().contains(line); Thread.sleep(20))
            assertTrue("Adjust never logged: " + line + "\n" + adjustLog(), System.currentTimeMillis() < end);
    }

    @Test
    public void adjustQueuesSessionAndEvents() throws Exception
    {
        // The true flag selects sandbox mode, whose notice must be the first line logged.
        NKAdjust.startTracking("a1b2c3d4e5f6", true);
        Adjust.setOfflineMode(true); // its servers can't be reached: the SDK keeps what it queues
        // onResume opens the session that onPause later ends as a subsession.
        new NKAdjust().onResume();
        NKAdjust.trackEvent("lvl001");
        NKAdjust.trackRevenueEvent("buy001", 1.99, "EUR");
        NKAdjust.trackRevenueEvent("buy002", 0, "EUR");
        new NKAdjust().onPause();

        awaitAdjust("Subsession end");
        // The session is queued before the events. A zero revenue is queued as a plain event with
        // no amount.
        awaitAdjust("Wrote Package queue: [session, event'lvl001', event(1.99000 EUR, 'buy001'), event'buy002']");
        assertTrue(adjustLog().get(0).startsWith("SANDBOX: Adjust is running in Sandbox mode."));
        assertTrue(Adjust.isEnabled());
    }

    @Test
    public void adjustInProductionLogsErrorsOnly() throws Exception
    {
        NKAdjust.startTracking("a1b2c3d4e5f6", false);
        Adjust.setOfflineMode(true);
        NKAdjust.trackEvent("lvl001");
        assertTrue(Adjust.isEnabled());
        // Gives the SDK time to log anything beyond its notice before the count is checked.
        Thread.sleep(500);
        List<String> log = adjustLog(); // the SDK's production notice, nothing else
        assertEquals(log.toString(), 1, log.size());
        assertTrue(log.get(0).startsWith("PRODUCTION: Adjust is running in Production mode."));
    }

    @Test
    public void adjustRefusesMalformedToken()
    {
        NKAdjust.startTracking("bad", true);
        // The short token is rejected and leaves the SDK disabled.
        assertTrue(adjustLog().contains("Malformed App Token 'bad'"));
        assertFalse(Adjust.isEnabled());
    }

    private static void start(int swrveAppId)
    {
        // The third argument becomes the SDK's app id and the fourth its API key, as the test
        // checks through appId and apiKey.
        NKTalmelio.startTracking(77, "auth", swrveAppId, "swrve-key", "a1b2c3d4e5f6", "sandbox", "sale", "install",
                "session", "", true);
    }

    private static Map<String, Object> props(Object... kv)
    {
        Map<String, Object> map = new HashMap<>();
        // Keys and values alternate, so an odd-length argument list throws at the last key.
        for (int i = 0; i < kv.length; i += 2)
            map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    @Test
    public void talmelioReachesSwrveOnlyAfterReady()
    {
        start(4242);
        Swrve swrve = SwrveSDK.getInstance();
        NKTalmelio.updateCommonProperties("player", "ann");
        // This event is sent before the SDK is ready and is not delivered. The sent list holds
        // only the later event.
        NKTalmelio.trackEvent("swrve.early", props("n", 1));
        NKTalmelio.onResume();
        Host.idle(); // the SDK's start finishes: ready

        assertEquals(4242, swrve.appId);
        assertEquals("swrve-key", swrve.apiKey);
        // Kept to compare with the user id after the restart at the end.
        String userId = (String) swrve.config.options().get("userId");

        NKTalmelio.updateCommonProperties("vip", true);
        NKTalmelio.trackEvent("swrve.level_up", props("level", 3, "player", "bob"));
        NKTalmelio.onResume();
        NKTalmelio.onPause();
        NKTalmelio.onLowMemory();
        NKTalmelio.onDestroy();
        // Common properties merge into the event, and the event's own value wins for the same key
        // (player=bob). The "swrve." prefix goes out as "Talmelio.".
        assertEquals("[event [Talmelio.level_up, {level=3, player=bob, vip=true}]]", swrve.sent().toString());
        // The onResume before ready is not forwarded, so only one appears.
        assertEquals(Arrays.asList("onCreate", "onResume", "onPause", "onLowMemory", "onDestroy"), swrve.lifecycle());

        start(4242); // a later start keeps this install's user id
        Host.idle();
        assertNotEquals(swrve, SwrveSDK.getInstance());
        // The restart creates a new SDK instance with the same user id.
        assertEquals(userId, SwrveSDK.getInstance().config.options().get("userId"));
    }
}
