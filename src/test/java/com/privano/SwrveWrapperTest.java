/*
 * Drives SwrveWrapper through the calls a game and the publisher's API make, then reads what
 * reached the Swrve SDK instance through its sent(), config and lifecycle records. init() adds an
 * app id and key and returns the new SDK instance. The local receiver collects promo-award and
 * resources-updated broadcasts, and Android's started-activity queue shows which URLs were opened.
 * Package-manager shadows supply installed games and manifests for user properties and
 * validateConfig.
 */
package com.privano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.swrve.sdk.Swrve;
import com.swrve.sdk.SwrveSDK;
import com.talmelio.android.api.APIBootstrap;
import com.talmelio.swrve.SwrveWrapper;

import engine.Engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** SwrveWrapper as the publisher SDK and the game call it, read from the Swrve stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SwrveWrapperTest
{
    private MainActivity activity;
    private SwrveWrapper wrapper;
    /**
     * The receiver registered in setUp fills this list, which tests read for promo-award and
     * resources-updated broadcasts.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp()
    {
        Engine.clear();
        activity = Host.launch(new Intent(Intent.ACTION_MAIN)).get();
        wrapper = new SwrveWrapper(activity);
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter("KONG_API_EVENT_PROMO_AWARD");
        filter.addAction("KONG_API_EVENT_SWRVE_RESOURCES_UPDATED");
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);
    }

    /**
     * HashMap is used because several tests pass null values, which Map.of rejects. Keys and
     * values alternate, so the array must have an even length.
     */
    private static Map<String, Object> map(Object... kv)
    {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    private Swrve init(Object... options)
    {
        Map<String, Object> args = map(options);
        // These keys are added after the options, so they override any option with the same name.
        args.put("swrve_app_id", 5);
        args.put("swrve_api_key", "key");
        wrapper.init(activity, args, "user-1");
        return SwrveSDK.getInstance();
    }

    private static ShadowApplication app()
    {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    @Test
    public void initAndReinitOnCreate2()
    {
        Swrve before = SwrveSDK.getInstance();
        wrapper.onCreate(activity);
        // With no app id, init leaves Swrve off: the SDK instance stays the same and sendEvent has
        // no effect.
        wrapper.init(activity, map("swrve_api_key", "key"), "user-1"); // no app id: Swrve stays off
        wrapper.sendEvent("swrve.x");
        assertSame(before, SwrveSDK.getInstance());

        Swrve first = init();
        // Once Swrve is on, onCreate builds a new SDK instance. From then on only the new one
        // receives lifecycle calls and events, and the swrve. prefix of an event name is replaced.
        wrapper.onCreate(activity);
        Swrve second = SwrveSDK.getInstance();
        assertNotSame(first, second);
        wrapper.sendEvent("swrve.x");
        assertEquals(Collections.singletonList("onCreate"), second.lifecycle());
        assertEquals(0, first.sent().size());
        assertEquals("[event [Talmelio.x, {}]]", second.sent().toString());
    }

    @Test
    public void buildConfigTakesTypedSwrveOptions()
    {
        // Only options with the expected types are taken. A String, Boolean or Long option is
        // renamed into the config, 50L is dropped because an Integer is wanted, and a key without
        // the swrve. prefix is ignored. The user id comes from init.
        Swrve swrve = init("swrve.autoDownload", false, "swrve.language", "fr", "swrve.appVersion", "2.1",
                "swrve.talkEnabled", true, "swrve.appStore", "google", "swrve.senderId", "99", "swrve.maxDbSize", 1000L,
                "swrve.dbName", "db", "swrve.maxEventsPerFlush", 50L, "swrve.cacheDir", "/tmp/c", "other", 1);
        assertEquals("{appStore=google, appVersion=2.1, autoDownloadCampaignsAndResources=false, cacheDir=/tmp/c, "
                + "dbName=db, language=fr, maxSqliteDbSize=1000, senderId=99, talkEnabled=true, userId=user-1}",
                new TreeMap<>(swrve.config.options()).toString()); // 50L is no Integer: not taken
        assertEquals(5, swrve.appId);
    }

    @Test
    public void sendEventKinds() throws Exception
    {
        Swrve swrve = init();
        // Purchase values are passed in the order item, currency, cost, quantity, which gives
        // sword, gold, 30, 2.
        wrapper.sendEvent("swrve.ve.purchase", map("item", "sword", "currency", "gold", "quantity", 2, "cost", 30));
        wrapper.sendEvent("swrve.ve.gift", map("currency", "gold", "amount", 5.5));
        // Every swrve. prefix in the name is replaced, not just the first, and a null payload
        // value is kept.
        wrapper.sendEvent("swrve.a.swrve.b", map("k", null));
        // A name without the prefix becomes a RawData event whose data is JSON of the payload.
        // Null values are dropped, which leaves score and event_name.
        wrapper.sendEvent("level_start", map("score", 10, "gone", null, "event_name", "x"));
        List<Swrve.Sent> sent = swrve.sent();
        assertEquals("[purchase [sword, gold, 30, 2], currencyGiven [gold, 5.5], event [Talmelio.a.Talmelio.b, {k=null}]]",
                sent.subList(0, 3).toString());
        assertEquals("Talmelio.RawData.level_start", sent.get(3).args[0]);
        JSONObject data = new JSONObject(((Map<?, ?>) sent.get(3).args[1]).get("data").toString());
        assertEquals(2, data.length());
        assertEquals(10, data.getInt("score"));
        assertEquals("level_start", data.getString("event_name"));
    }

    @Test
    public void sendIapEventWithAndWithoutReceipt()
    {
        Swrve swrve = init();
        // A non-empty signature gives a Play IAP event with currency USD. Items hold the product
        // plus the type value, each with quantity 1, and 2.7 is cut down to 2.
        wrapper.sendIapEvent("gems", 4.99, map("hard_currency_change", 50, "soft_currency_change", 2.7, "type", "pack"), "data", "sig");
        // An empty signature gives a plain iap event with quantity 1. The currency value "10" is a
        // String, so it is not counted.
        wrapper.sendIapEvent("gems", 0.99, map("soft_currency_change", "10"), "data", "");
        assertEquals("[iapPlay [gems, 4.99, USD, items={gems=1, pack=1} currencies={soft_currency_change=2, hard_currency_change=50}, data, sig], "
                + "iap [1, gems, 0.99, USD, items={gems=1} currencies={}]]", swrve.sent().toString());
    }

    /**
     * Builds a package with one content provider carrying the given read permission.
     */
    private static PackageInfo game(String name, String readPermission)
    {
        PackageInfo pi = new PackageInfo();
        pi.packageName = name;
        ProviderInfo provider = new ProviderInfo();
        provider.readPermission = readPermission;
        (provider.applicationInfo = new ApplicationInfo()).packageName = name;
        pi.providers = new ProviderInfo[] { provider };
        return pi;
    }

    @Test
    public void userPropertiesSkipSdkKeysAndFlagPublisherGames()
    {
        Swrve swrve = init();
        shadowOf(activity.getPackageManager()).installPackage(game("com.talmelio.other", "com.talmelio.permission.ReadSharedData2"));
        shadowOf(activity.getPackageManager()).installPackage(game("org.unrelated", "org.unrelated.READ"));
        // updateUserProperties drops the session_id key and passes the other properties through as
        // given.
        wrapper.updateUserProperties(Map.of("kong.promo1", "x", "session_id", "s", "level", "4"));
        // updateUserProps prefixes its keys and keeps the null idfa, while level with an Integer
        // value does not appear. It also flags, with 1, an installed package whose provider needs
        // the shared-data read permission; the unrelated package is not flagged.
        wrapper.updateUserProps(map("session_id", "s1", "idfa", null, "level", 4));
        assertEquals("[userUpdate [{kong.promo1=x, level=4}], userUpdate [{kong.com.talmelio.other=1, kong.idfa=null, kong.session_id=s1}]]",
                swrve.sent().toString());
    }

    @Test
    public void resourcesHeldAndUpdateBroadcast() throws Exception
    {
        assertNull(wrapper.getResources());
        Swrve swrve = init();
        swrve.setResources(Map.of("sword", Map.of("damage", "7")));
        // The method polls for up to 5 s, idling the main looper, until the update broadcast
        // arrives.
        for (long end = System.currentTimeMillis() + 5000; broadcasts.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(10))
            Host.idle(); // the update is broadcast from the SDK's task runner
        assertEquals("KONG_API_EVENT_SWRVE_RESOURCES_UPDATED", broadcasts.get(0).getAction());
        assertEquals(Collections.singleton("sword"), wrapper.getResources().keySet());
        assertEquals("7", wrapper.getResource("sword").getAttributeAsString("damage", null));
        // An unknown resource name gives null rather than an empty resource.
        assertNull(wrapper.getResource("shield"));
    }

    @Test
    public void finishPromoAwardFromJsonOrId()
    {
        Swrve swrve = init();
        // JSON with a promoId marks that promo complete and opens its installUrl in a new task. A
        // bare id marks it complete without opening anything, and bad JSON or an empty string
        // changes nothing.
        wrapper.finishPromoAward("{\"promoId\":\"p1\",\"installUrl\":\"market://details?id=g\"}");
        wrapper.finishPromoAward("p2");
        wrapper.finishPromoAward("{bad");
        wrapper.finishPromoAward("");
        assertEquals("[userUpdate [{kong.p1=complete}], userUpdate [{kong.p2=complete}]]", swrve.sent().toString());
        Intent opened = app().getNextStartedActivity();
        assertEquals("market://details?id=g", opened.getDataString());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(app().getNextStartedActivity());
    }

    @Test
    public void customButtonActions()
    {
        // The native API must be set up, and the looper idled, before panel opens can be recorded
        // by mobile().
        APIBootstrap.initializeNativeAPI(activity, 77, "auth", map());
        Host.idle();
        Swrve swrve = init();
        // A kong_panel button opens the named panel, here deals.
        swrve.pressCustomButton("kong_panel deals");
        // kong_promo_start marks the promo active and opens its install URL.
        swrve.pressCustomButton("kong_promo_start {\"promoId\":\"p1\",\"installUrl\":\"market://details?id=g\"}");
        swrve.pressCustomButton("kong_promo_start {oops"); // invalid promo JSON: nothing happens
        String award = "{\"promoId\":\"p1\",\"item\":\"sword\"}";
        // kong_promo_award broadcasts the award JSON unchanged in the bundle extra.
        swrve.pressCustomButton("kong_promo_award " + award);
        swrve.pressCustomButton("https://example.com/x"); // no game listener: opened as a URL
        swrve.pressCustomButton(""); // an empty URL is not opened
        final List<String> heard = new ArrayList<>();
        wrapper.setCustomButtonListener(heard::add);
        swrve.pressCustomButton("open_shop");
        // Even with a game listener set, kong_panel is handled by the wrapper and opens the panel
        // with an empty name, while open_shop goes to the listener.
        swrve.pressCustomButton("kong_panel");
        Host.idle();

        assertEquals(Arrays.asList("deals", ""), APIBootstrap.getInstance().mobile().opened());
        assertEquals("[userUpdate [{kong.p1=active}]]", swrve.sent().toString());
        assertEquals(1, broadcasts.size());
        assertEquals("KONG_API_EVENT_PROMO_AWARD", broadcasts.get(0).getAction());
        assertEquals(award, broadcasts.get(0).getStringExtra("bundle"));
        assertEquals("https://example.com/x", app().getNextStartedActivity().getDataString()); // latest first
        assertEquals("market://details?id=g", app().getNextStartedActivity().getDataString());
        assertNull(app().getNextStartedActivity());
        assertEquals(Collections.singletonList("open_shop"), heard);
    }

    /**
     * Builds a manifest holding only the named services and receivers.
     */
    private static PackageInfo manifest(String[] services, String... receivers)
    {
        PackageInfo pi = new PackageInfo();
        pi.services = new ServiceInfo[services.length];
        for (int i = 0; i < services.length; i++)
            (pi.services[i] = new ServiceInfo()).name = services[i];
        pi.receivers = new ActivityInfo[receivers.length];
        for (int i = 0; i < receivers.length; i++)
            (pi.receivers[i] = new ActivityInfo()).name = receivers[i];
        return pi;
    }

    @Test
    public void validateConfigAnswers()
    {
        String kongGcm = "com.talmelio.android.api.swrve.KongSwrveGcmIntentService";
        String kongPe = "com.talmelio.android.api.swrve.KongSwrvePushEngageReceiver";
        String wakeful = "com.swrve.sdk.SwrveWakefulReceiver";
        PackageInfo unchecked = new PackageInfo();
        assertNull(SwrveWrapper.validateConfig(null));
        // validateConfig answers null when services are absent, even with a receivers array. It
        // only checks once both arrays are present.
        assertNull(SwrveWrapper.validateConfig(unchecked));
        unchecked.receivers = new ActivityInfo[0];
        assertNull(SwrveWrapper.validateConfig(unchecked));
        // In turn, the stock GCM service must be replaced, the push-engage receiver and the
        // wakeful receiver must each be added, and with all three in place the answer is null.
        assertTrue(SwrveWrapper.validateConfig(manifest(new String[] { "com.swrve.sdk.gcm.SwrveGcmIntentService" }, kongPe, wakeful))
                .contains("replace \"com.swrve.sdk.gcm.SwrveGcmIntentService\" with \"" + kongGcm));
        assertTrue(SwrveWrapper.validateConfig(manifest(new String[] { kongGcm }, wakeful)).contains("must add \"" + kongPe));
        assertTrue(SwrveWrapper.validateConfig(manifest(new String[0])).contains("must add \"" + wakeful));
        assertNull(SwrveWrapper.validateConfig(manifest(new String[] { kongGcm }, kongPe, wakeful)));
    }
}
