/*
 * Robolectric tests drive the game's InappPurchase class against an in-process StoreBillingService
 * and check the exact callbacks it reports. ShadowInappPurchase turns each callback into a string
 * in one static list, which the tests compare against expected sequences. reset() clears that
 * list, InappPurchase's static singleton and its native-initialized flag, and creates a fresh
 * store before every test. startWithStore() registers the store under the billing bind action
 * before launching the game, then waits until billing is enabled. A test that calls only start()
 * runs with no store at all.
 */
package com.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.StoreBillingService;
import com.android.vending.billing.StoreBuyActivity;
import com.belrelio.blocky_roads.BlockyRoads;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The shadow replaces InappPurchase's callback methods, so every report the game makes lands in
 * the calls list instead of its usual target.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InappPurchaseTest.ShadowInappPurchase.class)
public class InappPurchaseTest {
    /**
     * startWithStore registers the service, its intent filter and the bind answer under this
     * action.
     */
    private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

    /** The native side: records each callback. */
    @Implements(InappPurchase.class)
    public static class ShadowInappPurchase {
        /**
         * The list is static, so it is shared by every shadow instance and by the test's calls
         * field, and reset must clear it. It is a thread-safe list, so a callback added on another
         * thread can be read safely by the lambdas polled in await.
         */
        static final List<String> calls = new CopyOnWriteArrayList<>();

        @Implementation
        protected void purchaseCompleteCallback(String id) {
            calls.add("complete " + id);
        }

        @Implementation
        protected void purchaseFailedCallback(int reason) {
            calls.add("failed " + reason);
        }

        @Implementation
        protected void requestProductPricesCompleteCallback() {
            calls.add("prices");
        }

        @Implementation
        protected void requestProductPurchasesCompleteCallback(boolean ok) {
            calls.add("purchases " + ok);
        }

        @Implementation
        protected void restoreCompleteCallback(String[] ids, int status) {
            // Arrays.toString gives the bracketed form, for example "restore [noads] 0" or
            // "restore [] 1" for an empty array.
            calls.add("restore " + Arrays.toString(ids) + " " + status);
        }
    }

    /**
     * This is the same list object as the shadow's, so clearing it here also clears the recorder.
     */
    private final List<String> calls = ShadowInappPurchase.calls;
    private StoreBillingService store;
    private BlockyRoads activity;
    private InappPurchase iap;

    @Before
    public void reset() throws Exception {
        calls.clear();
        // Clearing the singleton and the flag keeps an earlier test's instance and state from
        // carrying over. Until setNativeInit is called, the game reports nothing (see the first
        // test).
        ReflectionHelpers.setStaticField(InappPurchase.class, "_instance", null);
        ReflectionHelpers.setStaticField(InappPurchase.class, "sNativeInitialized", false);
        // A fresh service each test means listed and owned products never leak between tests. The
        // service is created here so tests can fill it before startWithStore binds to its binder.
        store = Robolectric.setupService(StoreBillingService.class);
    }

    private void start() {
        activity = GameTestSupport.launch();
        iap = InappPurchase.getInstance();
    }

    /** Installs the stand-in store app, then starts the game and waits for billing. */
    private void startWithStore() {
        // The package entry, the intent filter and the bind mapping must all be in place before
        // start(). Together they make a bind for this action in that package resolve to store's
        // own binder.
        ComponentName name = new ComponentName("com.android.vending", StoreBillingService.class.getName());
        Intent bind = new Intent(BIND).setPackage("com.android.vending");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addServiceIfNotPresent(name);
        pm.addIntentFilterForService(name, new IntentFilter(BIND));
        shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(bind, name, store.onBind(bind));
        start();
        // Binding completes asynchronously, so the test waits for billing to report enabled before
        // using iap.
        GameTestSupport.await(iap::isGoogleIAPEnabled);
    }

    @Test
    public void withoutStoreBillingIsOffAndPurchasesFail() {
        start();
        assertFalse(iap.isGoogleIAPEnabled());
        iap.startPurchase("gold", "inapp");
        GameTestSupport.settle();
        // Nothing is reported before setNativeInit, even though the purchase has no store to
        // reach.
        assertEquals("silent before setNativeInit", Arrays.asList(), calls);
        iap.setNativeInit();
        iap.startPurchase("gold", "inapp");
        iap.restorePurchases();
        GameTestSupport.settle();
        // Once native init is set, a failed purchase and an empty restore are each reported with
        // these exact codes.
        assertEquals(Arrays.asList("failed 2", "restore [] 1"), calls);
    }

    @Test
    public void requestProductPricesFillsPricesOfBothTypes() {
        store.listProduct("inapp", "gold", "$0.99");
        store.listProduct("subs", "vip", "$4.99");
        startWithStore();
        iap.addProduct("gold", 1);
        iap.addProduct("vip", 2);
        iap.requestProductPrices();
        // Prices arrive asynchronously; the "prices" callback marks that both types have been
        // queried.
        GameTestSupport.await(() -> calls.contains("prices"));
        assertEquals("$0.99", iap.getProductPrice("gold"));
        assertEquals("$4.99", iap.getProductPrice("vip"));
        // A product the store never returned reads as an empty string, not null.
        assertEquals("", iap.getProductPrice("unknown"));
    }

    @Test
    public void requestProductPurchasesSetsTimesAndConsumesConsumables() throws Exception {
        store.own("inapp", "gold", 5000L, "t1");
        store.own("inapp", "noads", 0L, "t2");
        store.own("subs", "vip", 7000L, "t3");
        startWithStore();
        iap.addProduct("gold", 1);
        iap.addProduct("noads", 0);
        iap.addProduct("vip", 2);
        iap.requestProductPurchases();
        GameTestSupport.await(() -> calls.contains("purchases true"));
        // Purchase times are stored in milliseconds and read back divided by 1000: 5000 becomes 5
        // and 7000 becomes 7.
        assertEquals(5L, iap.getProductPurchaseTime("gold"));
        assertEquals("a time of 0 still marks it owned", 1L, iap.getProductPurchaseTime("noads"));
        assertEquals(7L, iap.getProductPurchaseTime("vip"));
        // The test queries the store directly through the same binder to see which inapp purchases
        // are still owned after the game consumed some.
        String left = IInAppBillingService.Stub.asInterface(store.onBind(null))
                .getPurchases(3, "com.belrelio.blocky_roads", "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").toString();
        // t2 (noads) must still be owned, while t1 (gold) must have been consumed.
        assertTrue(left.contains("t2") && !left.contains("t1"));
    }

    @Test
    public void startPurchaseOpensBuyScreenWhoseCancelFails() {
        store.listProduct("inapp", "gold", "$0.99");
        startWithStore();
        iap.setNativeInit();
        iap.addProduct("gold", 1);
        iap.startPurchase("gold", "inapp");
        GameTestSupport.settle();
        // The store's buy PendingIntent is launched with startIntentSenderForResult, which the
        // shadow records together with its request code.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(InappPurchase.BUY_REQUEST_CODE, request.requestCode);
        Intent buy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StoreBuyActivity.class.getName(), buy.getComponent().getClassName());
        // Building the buy screen runs its onCreate, which sets a cancel result and finishes.
        // Robolectric does not pass that result back, so the next lines feed it to the game by
        // hand.
        Activity screen = Robolectric.buildActivity(StoreBuyActivity.class, buy).setup().get();
        activity.onActivityResult(request.requestCode, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        GameTestSupport.settle();
        assertEquals(Arrays.asList("failed 1"), calls);
    }

    @Test
    public void purchaseResultsThatAreNotVerifiedFail() {
        startWithStore();
        iap.setNativeInit();
        iap.addProduct("noads", 0);
        // A successful result with no data is the first failure.
        activity.onActivityResult(InappPurchase.BUY_REQUEST_CODE, Activity.RESULT_OK, null);
        // The JSON names a product the game knows, but the signature is an arbitrary value that
        // must not pass verification, so this is the second failure.
        Intent signed = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"noads\",\"purchaseToken\":\"t\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
        activity.onActivityResult(InappPurchase.BUY_REQUEST_CODE, Activity.RESULT_OK, signed);
        GameTestSupport.settle();
        assertEquals(Arrays.asList("failed 2", "failed 2"), calls);
    }

    @Test
    public void ownedItemCompletesWithoutBuyScreen() {
        // Because the item is both listed and already owned, getBuyIntent answers 7 instead of a
        // buy intent, and the game reports completion without opening a buy screen.
        store.listProduct("inapp", "noads", "$1.99");
        store.own("inapp", "noads", 1000L, "t");
        startWithStore();
        iap.addProduct("noads", 0);
        iap.startPurchase("noads", "inapp");
        GameTestSupport.settle();
        assertEquals(Arrays.asList("complete noads"), calls);
    }

    @Test
    public void restorePurchasesListsOwnedNonConsumables() {
        startWithStore();
        iap.addProduct("gold", 1);
        iap.addProduct("noads", 0);
        // The first restore runs with nothing owned and reports an empty list with its own status.
        // The second restore, run after both items are owned, lists only noads.
        iap.restorePurchases();
        GameTestSupport.settle();
        store.own("inapp", "gold", 1000L, "t1");
        store.own("inapp", "noads", 1000L, "t2");
        iap.restorePurchases();
        GameTestSupport.settle();
        assertEquals(Arrays.asList("restore [] 2", "restore [noads] 0"), calls);
    }
}
