/*
 * Tests NoStore and GoogleStore as the engine drives them, running every store call on the game
 * thread through engine() and waiting for the native callbacks Engine records. installPlayStore
 * makes a fresh BillingService findable and bindable, and it must run before a GoogleStore is
 * built because the constructor binds at once. bound() then waits for a true init callback, so
 * later calls see a connected service. Purchase results are replayed through forwardResult, which
 * plays the engine's part and expects exactly one order per result.
 */
package com.privano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.BillingService;
import com.android.vending.billing.IInAppBillingService;

import engine.Engine;

import java.lang.reflect.Proxy;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Store: the engine builds NoStore or GoogleStore and calls it from the game thread; results come
 * back through Store's native callbacks. The Play Store's billing service is BillingService, made
 * findable and bindable by the host (installPlayStore), answering unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest
{
    /**
     * The same intent is passed to onBind and used as the key under which the shadow application
     * hands out the binder, so the store's bind must match its action and package.
     */
    private static final Intent BIND = new Intent(BillingService.ACTION_BIND).setPackage(BillingService.PACKAGE);

    private MainActivity activity;
    private BillingService play;

    @Before
    public void setUp()
    {
        // The order matters here: clear the record, start the activity that engine() posts to,
        // then create a fresh BillingService whose products and purchases belong to this test
        // alone.
        Engine.clear();
        activity = Host.start();
        play = Robolectric.setupService(BillingService.class);
    }

    @Test
    public void noStoreTellsTheEngineNoAndAnswersZero() throws Exception
    {
        // NoStore(false) reports false to the init callback, and each of the five requests answers
        // 0.
        Store store = engine(() -> new NoStore(false));
        assertEquals(false, Engine.await("_native_initCallback").args[0]);
        assertEquals(List.of(0, 0, 0, 0, 0), engine(() -> List.of(store.isSupported(), store.requestProductInfo(new String[] { "gems" }),
                store.requestPurchase("gems", "p", false), store.requestRestorePurchases(), store.requestSubscriptions())));
    }

    @Test
    public void bindsToThePlayStoreAndTerminateUnbinds() throws Exception
    {
        installPlayStore(play.onBind(BIND));
        GoogleStore store = engine(() -> new GoogleStore(false));
        Engine.Call init = await("_native_initCallback");
        assertEquals(true, init.args[0]);
        // The init callback must arrive on the game thread itself, which the test checks by
        // comparing thread names.
        assertEquals(engine(() -> Thread.currentThread().getName()), init.thread);
        assertEquals(1, (int) engine(store::isSupported));

        engine(() -> { store.terminate(); return null; });
        // terminate must unbind exactly the connection the store bound and nothing else.
        assertEquals(List.of(store.getStoreService()), shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections());
    }

    @Test
    public void withoutThePlayStoreInitSaysNoAtOnceAndRequestsWaitForTheBind() throws Exception
    {
        GoogleStore store = engine(() -> new GoogleStore(false));
        assertEquals(false, Engine.await("_native_initCallback").args[0]);
        // With no billing service to bind, init reports false at once and isSupported gives 0.
        // requestProductInfo also gives 0, while purchase, consume, restore and subscriptions give
        // 1.
        assertEquals(List.of(0, 0, 1, 1, 1, 1), engine(() -> List.of(store.isSupported(), store.requestProductInfo(new String[] { "gems" }),
                store.requestPurchase("gems", "p", false), store.consumeOrders(new String[] { "t" }), store.requestRestorePurchases(),
                store.requestSubscriptions())));
        // terminate is still run so the unbound store does not stay alive into the next test.
        engine(() -> { store.terminate(); return null; });
    }

    @Test
    public void productInfoAskedBeforeTheBindIsSentOnceBound() throws Exception
    {
        play.addProduct("inapp", "gold", "Gold", "A bag of gold", "1,99 €", "EUR");
        installPlayStore(play.onBind(BIND));
        // The request is made right after construction, before the bind completes. Only await()
        // lets the main looper deliver the connection, and then the queued product request goes
        // out.
        engine(() -> new GoogleStore(false).requestProductInfo(new String[] { "gold" }));

        Object[] items = (Object[]) await("_native_itemCallback").args[0];
        Store.Product gold = (Store.Product) items[0];
        assertEquals(List.of(1, "gold", "Gold", "A bag of gold", "1,99 €", "EUR"),
                List.of(items.length, gold.ID, gold.Name, gold.Description, gold.Price, gold.CurrencyCode));
    }

    @Test
    public void productInfoGoesInBatchesOfTenRetryingShortBatchesAsSubscriptions() throws Exception
    {
        // A thread-safe list is used because the proxy records from the store's worker thread
        // while the test reads it.
        List<String> asked = new CopyOnWriteArrayList<>();
        IInAppBillingService real = IInAppBillingService.Stub.asInterface(play.onBind(BIND));
        // The proxy logs each getSkuDetails call as its type argument and batch size, then passes
        // every call on to the real service.
        IInAppBillingService spy = (IInAppBillingService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IInAppBillingService.class }, (proxy, method, args) -> {
                    if (method.getName().equals("getSkuDetails"))
                        asked.add(args[2] + " " + ((Bundle) args[3]).getStringArrayList("ITEM_ID_LIST").size());
                    return method.invoke(real, args);
                });
        Binder binder = new Binder();
        // attachInterface makes Stub.asInterface find the spy through queryLocalInterface, so the
        // store talks to it directly rather than through a remote proxy.
        binder.attachInterface(spy, "com.android.vending.billing.IInAppBillingService");
        installPlayStore(binder);
        // There are 23 ids. item0 to item9 are in-app products, item22 is a subscription, and
        // item10 to item21 are unknown.
        String[] ids = new String[23];
        for (int i = 0; i < ids.length; i++)
        {
            ids[i] = "item" + i;
            if (i < 10)
                play.addProduct("inapp", ids[i], "Item", "An item", "0,99 €", "EUR");
        }
        play.addProduct("subs", "item22", "Club", "Monthly", "4,99 €", "EUR");
        GoogleStore store = bound();

        assertEquals(0, (int) engine(() -> store.requestProductInfo(ids)));
        Object[] items = (Object[]) await("_native_itemCallback").args[0];
        // The ids go out in batches of 10, 10 and 3. The first batch finds all ten and is not
        // retried. The second finds none, so it is asked again as subs. The third finds none
        // in-app and is retried as subs, which finds item22. That gives 11 products, with item22
        // last at index 10.
        assertEquals("[inapp 10, inapp 10, subs 10, inapp 3, subs 3]", asked.toString());
        assertEquals(11, items.length);
        assertEquals("item22", ((Store.Product) items[10]).ID);
    }

    @Test
    public void aPurchaseStartsTheBuyFlowWhichEndsUnpaid() throws Exception
    {
        play.addProduct("inapp", "gold", "Gold", "A bag of gold", "1,99 €", "EUR");
        installPlayStore(play.onBind(BIND));
        GoogleStore store = bound();
        // An unknown product is refused with 1 at once, while a known one answers 0 and starts the
        // buy flow.
        assertEquals(1, (int) engine(() -> store.requestPurchase("silver", "pay-1", false)));
        assertEquals(0, (int) engine(() -> store.requestPurchase("gold", "pay-1", false)));

        // Android's part: the buy flow runs and its result comes back to the activity.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // The intent sender from the request starts the billing PurchaseActivity. Running it
        // yields the result code and intent that Android would return.
        Intent flow = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ShadowActivity buy = shadowOf(Robolectric.buildActivity(BillingService.PurchaseActivity.class, flow).setup().get());
        // The activity passes the result on to the engine as nativeOnActivityResult, and the test
        // then forwards it to the store as the engine would.
        activity.onActivityResult(request.requestCode, buy.getResultCode(), buy.getResultIntent());
        Engine.Call result = Engine.await("nativeOnActivityResult");

        Store.Order order = forwardResult((int) result.args[0], (int) result.args[1], (Intent) result.args[2]);
        // Purchase state 2 with no token means the flow ended without payment.
        assertEquals(2, order.nPurchaseState);
        assertNull(order.sToken);
    }

    @Test
    public void purchaseResultsGiveOneOrderEach() throws Exception
    {
        installPlayStore(play.onBind(BIND));
        GoogleStore store = bound();
        String data = "{\"productId\":\"gold\",\"purchaseToken\":\"tok-1\",\"developerPayload\":\"pay-1\"}";
        Intent paid = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "sig");

        // Request code 1 belongs to another flow, so no callback follows. The count of three below
        // confirms this.
        engine(() -> { store.onActivityResult(1, -1, paid); return null; }); // another flow's: ignored
        Store.Order order = forwardResult(10101, -1, paid);
        assertEquals(List.of(0, "gold", "tok-1", data, "sig"), List.of(order.nPurchaseState, order.sProductID, order.sToken, order.sPayload, order.sSig));

        // Missing data and unparsable purchase JSON both still produce exactly one order, in state
        // 2.
        assertEquals(2, forwardResult(10101, -1, null).nPurchaseState);
        paid.putExtra("INAPP_PURCHASE_DATA", "{not json");
        assertEquals(2, forwardResult(10101, -1, paid).nPurchaseState);
        // Three forwarded results produce three callbacks: one paid order, one for null data and
        // one for bad JSON.
        assertEquals(3, Engine.calls("_native_updateTransactionCallback").size());
    }

    @Test
    public void consumeGoesOnAfterAFailure() throws Exception
    {
        play.addPurchase("inapp", "gold", "{\"purchaseToken\":\"t1\",\"purchaseState\":0}", "s1");
        play.addPurchase("inapp", "gold", "{\"purchaseToken\":\"t2\",\"purchaseState\":0}", "s2");
        installPlayStore(play.onBind(BIND));
        GoogleStore store = bound();

        // A null token sits between two real ones. consumeOrders answers 0 at once and does its
        // work on AsyncTask's serial executor.
        assertEquals(0, (int) engine(() -> store.consumeOrders(new String[] { "t1", null, "t2" })));
        FutureTask<Void> after = new FutureTask<>(() -> null); // runs once the consume task is done
        // The serial executor runs tasks one after another, so when this empty task finishes the
        // consume task queued before it is done.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get(5, TimeUnit.SECONDS);
        engine(store::requestRestorePurchases);
        // Restore finds no purchases, so t2 was consumed even though the null entry before it
        // failed.
        assertEquals(0, ((Object[]) await("_native_updateTransactionCallback").args[0]).length);
    }

    @Test
    public void restorePagesThroughPurchasesAndMapsTheirState() throws Exception
    {
        for (int i = 0; i < 12; i++)
            play.addPurchase("inapp", "gem" + i, "{\"purchaseToken\":\"t" + i + "\",\"purchaseState\":" + (i % 2) + "}", "s" + i);
        play.addPurchase("inapp", "gem12", "{\"purchaseToken\":\"t12\"}", "s12");
        play.addPurchase("subs", "club", "{\"purchaseToken\":\"c\",\"purchaseState\":0}", "sc");
        installPlayStore(play.onBind(BIND));
        GoogleStore store = bound();

        assertEquals(0, (int) engine(store::requestRestorePurchases));
        Engine.Call restored = await("_native_updateTransactionCallback");
        StringBuilder states = new StringBuilder();
        for (Object o : (Object[]) restored.args[0])
            states.append(((Store.Order) o).nPurchaseState);
        // State 0 maps to 1, while state 1 and a missing state both map to 2. That turns the 13
        // purchases into 1212121212122, delivered in order in one callback with 0 and true as its
        // other arguments.
        assertEquals(List.of("1212121212122", "gem12", 0, true), List.of(states.toString(),
                ((Store.Order) ((Object[]) restored.args[0])[12]).sProductID, restored.args[1], restored.args[2]));

        assertEquals(0, (int) engine(store::requestSubscriptions));
        Store.Order club = (Store.Order) ((Object[]) await("_native_updateSubscriptionCallback").args[0])[0];
        // The subscription's state 0 also maps to 1, and its token and signature come through
        // unchanged.
        assertEquals(List.of("club", 1, "c", "sc"), List.of(club.sProductID, club.nPurchaseState, club.sToken, club.sSig));
    }

    @Test
    public void verifyPayloadRefuses() throws Exception
    {
        GoogleStore store = engine(() -> new GoogleStore(false));
        // The test's own keys: the payload is signed with one pair and checked with the other's key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        String key = java.util.Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(generator.generateKeyPair().getPrivate());
        signer.update("{}".getBytes());
        String signature = java.util.Base64.getEncoder().encodeToString(signer.sign());

        assertEquals(0, store.verifyPayload(key, "{}", signature));
        assertEquals(0, store.verifyPayload(key, "{}", "not base64!"));
        // The sum is 0 only if an empty key, an empty payload and an empty signature each answer
        // 0.
        assertEquals(0, store.verifyPayload("", "{}", signature) + store.verifyPayload(key, "", signature) + store.verifyPayload(key, "{}", ""));
        // A malformed key throws IllegalArgumentException instead of answering 0, whether it is
        // not Base64 at all or well-formed text that is no key.
        assertThrows(IllegalArgumentException.class, () -> store.verifyPayload("not*a*key", "{}", signature));
        assertThrows(IllegalArgumentException.class, () -> store.verifyPayload("QUJD", "{}", signature));
    }

    /** The host's part: the device's Play Store billing service, findable and bindable. */
    private void installPlayStore(IBinder binder)
    {
        // Three steps are needed: the package manager must know the service, resolve the bind
        // action to it, and the application must hand out this binder when BIND is bound.
        ComponentName name = new ComponentName(BillingService.PACKAGE, BillingService.class.getName());
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(name, new IntentFilter(BillingService.ACTION_BIND));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(BIND, name, binder);
    }

    private GoogleStore bound() throws Exception
    {
        // Asserting true here guarantees the service connection exists before the test issues
        // requests.
        GoogleStore store = engine(() -> new GoogleStore(false));
        assertEquals(true, await("_native_initCallback").args[0]);
        return store;
    }

    /** The engine's part: it hands an activity result on to the store and hears one order back. */
    private Store.Order forwardResult(int requestCode, int resultCode, Intent data) throws Exception
    {
        // Counting the callbacks first lets the method pick out the one its own result caused, at
        // index before.
        int before = Engine.calls("_native_updateTransactionCallback").size();
        engine(() -> { ((GoogleStore) Store.getStore()).onActivityResult(requestCode, resultCode, data); return null; });
        // The method polls for up to 100 × 50 ms, that is 5 s, for a new callback. If none
        // arrives, get(before) fails.
        for (int i = 0; i < 100 && Engine.calls("_native_updateTransactionCallback").size() == before; i++)
            Thread.sleep(50);
        Object[] orders = (Object[]) Engine.calls("_native_updateTransactionCallback").get(before).args[0];
        assertEquals(1, orders.length);
        return (Store.Order) orders[0];
    }

    /** Runs the call on the game thread, as the engine makes it. */
    private <T> T engine(Callable<T> call) throws Exception
    {
        // FutureTask carries the call's return value or exception back to the test thread. The 5 s
        // limit keeps a stalled game thread from hanging the test.
        FutureTask<T> task = new FutureTask<>(call);
        activity.runOnGameThread(task);
        return task.get(5, TimeUnit.SECONDS);
    }

    /** Waits for the engine to hear the call, letting the main looper run meanwhile. */
    private static Engine.Call await(String name) throws InterruptedException
    {
        // Service connections and posted callbacks are delivered on the main looper, which does
        // not advance alone under Robolectric, so each of up to 100 rounds idles it before
        // sleeping.
        for (int i = 0; i < 100 && Engine.calls(name).isEmpty(); i++)
        {
            Host.idle();
            Thread.sleep(50);
        }
        return Engine.await(name);
    }
}
