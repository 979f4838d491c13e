/*
 * Tests Admob's interstitial and banner calls, with the native interstitialFinishedCallback
 * replaced by a shadow that counts calls. Before each test the counter, the Admob singleton and
 * the Unity Ads SDK's stored game id are cleared, so every launch starts with a fresh init.
 */
package com.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.robolectric.RuntimeEnvironment;

import com.belrelio.blocky_roads.BlockyRoads;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdmobTest.ShadowAdmob.class)
public class AdmobTest {
    @Implements(Admob.class)
    public static class ShadowAdmob {
        /**
         * Static because Robolectric creates the shadow instances itself; resetSingletons sets it
         * back to zero.
         */
        static final AtomicInteger finished = new AtomicInteger();

        @Implementation
        protected void interstitialFinishedCallback() {
            finished.incrementAndGet();
        }
    }

    @Before
    public void resetSingletons() {
        ShadowAdmob.finished.set(0);
        ReflectionHelpers.setStaticField(Admob.class, "instance", null);
        ReflectionHelpers.setStaticField(com.unity3d.ads.UnityAds.class, "sGameId", null);
    }

    @Test
    public void shownInterstitialReportsItsEndAndTheNextIsRequestedAtOnce() {
        GameTestSupport.launch();
        Admob admob = Admob.getInstance();

        // One interstitial is ready after launch. Showing it starts the next load, so a second
        // show right away answers false.
        assertTrue(admob.ShowInterstitial());
        // the next one is loading, so there is nothing to show yet
        assertFalse(admob.ShowInterstitial());
        GameTestSupport.settle();

        // After settling, the shown ad has ended, so the finish callback has run once, and the
        // next ad is ready.
        assertEquals(1, ShadowAdmob.finished.get());
        assertTrue(admob.ShowInterstitial());
    }

    @Test
    public void failedLoadIsRequestedAgainByTheNextShow() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network at launch the first load fails; the network returns before the
        // first show.
        shadowOf(cm).setActiveNetworkInfo(null);
        GameTestSupport.launch();
        Admob admob = Admob.getInstance();

        shadowOf(cm).setActiveNetworkInfo(online);
        // This show finds nothing loaded and answers false, but it requests a new load, which is
        // ready by the next show.
        assertFalse(admob.ShowInterstitial());
        GameTestSupport.settle();

        assertTrue(admob.ShowInterstitial());
    }

    @Test
    public void withoutBannerIdTheBannerCallsAnswerForNoBanner() {
        BlockyRoads activity = GameTestSupport.launch();
        int children = activity.getMainFrameLayout().getChildCount();

        Admob.getInstance().SetBannerVisible(true);
        GameTestSupport.settle();

        // With no banner id, the height is 0, the ratio is 1 and no banner view is added to the
        // main layout.
        assertEquals(0f, Admob.getBannerHeight(), 0f);
        assertEquals(1f, Admob.getBannerHeightRatio(), 0f);
        assertEquals(children, activity.getMainFrameLayout().getChildCount());
    }

    @Test
    public void startInitializesUnityAdsWithTheGameId() {
        GameTestSupport.launch();

        assertTrue(com.unity3d.ads.UnityAds.isInitialized());
        // The SDK keeps the game id in a private static field, read here by reflection.
        assertEquals("YOUR_UNITYADS_APP_ID", ReflectionHelpers.getStaticField(com.unity3d.ads.UnityAds.class, "sGameId"));
    }
}
