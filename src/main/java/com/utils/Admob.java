/*
 * Manages one banner ad and one pre-cached interstitial ad for an activity that draws through a GL
 * surface view, reached through a lazily created singleton. Init stores the activity and view,
 * builds the banner hidden inside the given frame layout, and starts loading the first
 * interstitial. SetBannerVisible shows the banner on the UI thread only while its share of the
 * screen height stays under maxBannerRatio. ShowInterstitial hands a loaded interstitial to the UI
 * thread, clears the cached reference and starts caching the next one, and closing the ad queues
 * the native callback on the GL thread. The static banner getters read the banner through the
 * instance held by getInstance.
 */
package com.utils;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class Admob {
	// Debug mode
	private static boolean mDebug = false;

	// Test mode
	private static boolean mTestMode = false;

	// Instance
	private static Admob instance = null;

	private final int PosBottom = 0;
	private final int PosTop = 1;
	// activity
	public static Activity mActivity = null;

	// view
	private GLSurfaceView mGLSurfaceView;

	// ad view
	private AdView mBannerView = null;
	/**
	 * Container that receives the banner view and its bottom-aligned layout params.
	 */
	private FrameLayout mBannerParentView;
	// interstitial ad (pre-cached)
	private volatile InterstitialAd interstitial = null;
	// if true, the interstitial has been loaded and is ready for display
	private volatile boolean interstitialLoaded = false;
	// ad codes
	private String mBannerID;
	private String mInterstitialID;

	/**
	 * Fraction of the screen height the banner may take, here one eighth; SetBannerVisible refuses
	 * to show a banner at or above it.
	 */
	private static float maxBannerRatio = 0.125f;

	//--------------------------------------------------------------------------
	private static void _log(String log)
	{
		// Output appears only while mDebug is true.
		if (mDebug) Log.i("game", "AdMob Java - " + log);
	}
	
	/**
	 * In test mode, registers a fixed set of device hashes as test devices; otherwise returns the
	 * builder unchanged.
	 */
	private static AdRequest.Builder addTestDevices(AdRequest.Builder builder)
	{
		if (mTestMode) {
			builder = builder
				.addTestDevice("1374A3481B1B3861657D2371865A16E2")
				.addTestDevice("116564C92E7FCB2DB8528411AD47819D")
				.addTestDevice("11C9E0A72ED7A3299CA7E24D3A3EBBE9")
				.addTestDevice("7A3911DC8BE2E086CFD9DC29D8A9B31A")
				.addTestDevice("FD054643BB7DA66A4E5B1B3738689127")
				.addTestDevice("43E7984ED2578448F7C26A002E77D3A6")
				.addTestDevice("3C65C39187387B23C036DF15F8A7D56A")
				.addTestDevice("48D18A4418B5D05DF079791AF17120BC")
				.addTestDevice("BF5C6A277F9FA66B196C079240638101");
		}
		
		return builder;
	}
	
	public static float dpFromPx(final Context context, final float px)
	{
		// Converts pixels to density-independent pixels, e.g. 150 px at density 3.0 gives 50 dp.
		return px / context.getResources().getDisplayMetrics().density;
	}
	public static float getBannerHeight() {
		// Stays 0 when there is no activity or banner; otherwise the ad size's pixel height is
		// converted to dp.
		float h = 0; 
		if(mActivity!=null && instance.mBannerView!=null) {
			float px = instance.mBannerView.getAdSize().getHeightInPixels(mActivity);
			h = dpFromPx(mActivity, px);
		}
		return h;
	}
	public static float getBannerHeightRatio()
	{
		// Defaults to 1.0 with no banner, which is above maxBannerRatio, so SetBannerVisible(true)
		// then shows nothing. Example: a 150 px banner on a 1920 px tall screen gives about 0.078,
		// under 0.125.
		float ratio = 1.0f;
		if (mActivity != null && instance.mBannerView != null) {
			int bannerHeight = instance.mBannerView.getAdSize().getHeightInPixels(mActivity);
			int heightWindow = mActivity.getResources().getDisplayMetrics().heightPixels;
			ratio = (float) bannerHeight / heightWindow;
		}
		
		return ratio;
	}
	public static Admob getInstance() {
		// Created on the first call and reused afterwards.
		if (instance == null) {
			instance = new Admob();
		}
		return instance;
	}

	//--------------------------------------------------------------------------
	public Admob() {
	}

	public void Init(Activity activity, GLSurfaceView view,FrameLayout fl_bannerParentLayout, String banner_id, String interstitial_id, String rewarded_id) {
		// Ads are turned off only when the API level equals KITKAT exactly; the activity and view
		// are still stored below so the getters and runOnGLThread keep working.
		boolean disabled = (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT);
		_log("admob disabled: " + disabled);

		mActivity = activity;
		mGLSurfaceView = view;

		if (!disabled) {
			try {
				mBannerID = banner_id;
				mBannerParentView = fl_bannerParentLayout;
				// A banner needs both an ad unit id and a parent layout; either one null skips
				// banner setup.
				if (mBannerID != null && mBannerParentView != null) {
					InitBanner();
				}
				mInterstitialID = interstitial_id;
				if (mInterstitialID != null) {
					CacheInterstitial();
				}
			} catch (Exception e) {
				// no big deal
			}
		}
	}
	//--------------------------------------------------------------------------
	public void onPause() {
		// Forwards the activity lifecycle to the banner; does nothing while no banner exists.
		_log("onPause()");
		if (mBannerView != null) {
			mBannerView.pause();
		}
	}

	public void onResume() {
		_log("onResume()");
		if (mBannerView != null) {
			mBannerView.resume();
		}
	}

	public void onDestroy() {
		_log("onDestroy()");
		if (mBannerView != null) {
			mBannerView.destroy();
		}
	}

	//--------------------------------------------------------------------------
	// AdMob Banner ad
	//--------------------------------------------------------------------------
	public void InitBanner() {
		try {
			// make AdView
			mBannerView = new AdView(mActivity);

			// SMART_BANNER is the default size.
			AdSize bannerSize = AdSize.SMART_BANNER;
			float screenDensity = mActivity.getResources().getDisplayMetrics().density;
			int screenHeight = mActivity.getResources().getDisplayMetrics().heightPixels;
			int screenWidth = mActivity.getResources().getDisplayMetrics().widthPixels;
			_log("density = " + screenDensity + " screen width = " + screenWidth + " height = " + screenHeight);
			// Example: 1920 px at density 3.0 gives 640 dp.
			float screenHeightDp = screenHeight / screenDensity;
			_log(" screen width = " + screenWidth / screenDensity + "dp height = " + screenHeightDp + "dp");
            if (screenHeightDp > 720 && 90.0f / screenHeightDp > maxBannerRatio) {
            	_log("AdSize is BANNER");
            	bannerSize = AdSize.BANNER;
            }
            else{
        	    _log("AdSize is SMART_BANNER");
        	}
		 
			mBannerView.setAdSize(bannerSize);
			// Test mode swaps in a fixed test ad unit id in place of mBannerID.
			if (mTestMode) {
				mBannerView.setAdUnitId("ca-app-pub-3940256099942544/6300978111");
			} else {
				mBannerView.setAdUnitId(mBannerID);
			}
		
			// params
			FrameLayout.LayoutParams params;
			// Full width, height wrapped to the ad, pinned to the bottom of the parent.
			params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM);

			mBannerParentView.addView(mBannerView, params);
			// Hidden at creation while loading still proceeds; only SetBannerVisible(true) makes
			// it visible.
			mBannerView.setVisibility(View.GONE);

			// set the ad listener
			mBannerView.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(int errorCode) {
					_log("banner failed to load ad - " + errorCode);
				}

				@Override
				public void onAdLoaded() {				
					// Only logs; the banner's visibility is not changed when an ad arrives.
					_log("banner onAdLoaded height= " + getBannerHeight() + "dp ratio= " + getBannerHeightRatio());
				}
			});
			_log("banner ad request");
			mBannerView.loadAd(addTestDevices(new AdRequest.Builder()).build());
		} catch (Exception e) {
			_log("banner ad request exception" + e);
		}
	}

	public void SetBannerPosition(int position) {
	}

	public void SetBannerVisible(final boolean fVisible) {
		// Callable from any thread, since the view change is posted to the UI thread.
		_log("SetVisible:  " + fVisible);
		if (mBannerView != null) {
			try {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							// show on UI thread
							if (mBannerView != null) {
								if (fVisible) {
									float bannerHeight = getBannerHeight();
									float bannerHeightRatio = getBannerHeightRatio();
									_log("admob banner height " + bannerHeight + "dp");
									// A show request is ignored when the banner would take
									// maxBannerRatio or more of the screen, leaving its current
									// visibility as it was; hiding is unconditional.
									if (bannerHeightRatio < maxBannerRatio) {
										mBannerView.setVisibility(View.VISIBLE);
									}
								} else {
									mBannerView.setVisibility(View.GONE);
								}
							}
						} catch (Exception e) {
							_log("Ad::SetVisible ex: " + e);
						}
					}
				});
			} catch (Exception e) {
				_log("Ad::SetVisible ex: " + e);
			}
		}
	}

	//--------------------------------------------------------------------------
	// AdMob interstitial ad
	//--------------------------------------------------------------------------
	public void CacheInterstitial() {
		// don't do this if the interstitial is already available
		if (interstitial == null && mInterstitialID != null) {
			// Runs only when no interstitial object exists, so a load already in flight or an ad
			// already loaded is never replaced.
			interstitialLoaded = false;

			interstitial = new InterstitialAd(mActivity);
			if(mTestMode) {
				interstitial.setAdUnitId("ca-app-pub-3940256099942544/1033173712");
			} else {
				interstitial.setAdUnitId(mInterstitialID);
			}
			_log("CacheInterstitial: " + interstitial);

			interstitial.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(int errorCode) {
					// Clearing the reference lets the next ShowInterstitial or CacheInterstitial
					// start a fresh load.
					interstitial = null;
					_log("interstitial failed to load ad - " + errorCode);
				}

				@Override
				public void onAdLoaded() {
					interstitialLoaded = true;
					_log("interstitial onAdLoaded");
				}
			});

			// Final local copy for the runnable, since the field can be cleared before the
			// runnable runs.
			final InterstitialAd _interstitial = interstitial;

			// load the ad on UI thread
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						// request
						final AdRequest adRequest = addTestDevices(new AdRequest.Builder()).build();
						_interstitial.loadAd(adRequest);
					} catch (Exception e) {
						// Both exceptions and errors from the load clear the reference so caching
						// can be retried.
						interstitial = null;
						_log("loadAd" + e);
					} catch (Error e) {
						interstitial = null;
						_log("loadAd" + e);
					}
				}
			});
		}
	}

	/**
	 * Returns true once a loaded ad is posted to the UI thread, not when it is actually displayed.
	 * An ad that is still loading gives false and is left alone; with nothing cached, a new load
	 * starts.
	 */
	public boolean ShowInterstitial() {
		_log("ShowInterstitial - @1");
		boolean shown = false;
		if (interstitial == null) {
		} else if (interstitialLoaded) {
			_log("ShowInterstitial - has cached ad");

			final InterstitialAd _interstitial = interstitial;
			// Cleared before showing so the check below can start caching the next ad straight
			// away.
			interstitial = null;

			// show the ad on UI thread
			mActivity.runOnUiThread(new Runnable(){
				public void run()
				{
					// show
					_log("ShowInterstitial - show on UI thread");
					try {
						// set the ad listener
						_interstitial.setAdListener(new AdListener() {
							public void onAdClosed()
							{
								// notify native code on GL thread
								runOnGLThread(new Runnable(){
									public void run()
									{
										interstitialFinishedCallback();
									}
								});
							}
						});

						_interstitial.show();
					} catch (Exception e) {
					}
				}
			});

			// Set as soon as the show is scheduled; a failure inside the runnable does not change
			// this result.
			shown = true;
		}
		// pre-cache the next interstitial ad
		if (interstitial == null) {
			CacheInterstitial();
		}

		return shown;
	}

	//--------------------------------------------------------------------------
	// callbacks to native
	//--------------------------------------------------------------------------
	public native void interstitialFinishedCallback();

	public void runOnGLThread(Runnable runnable) {
		// With no view stored, the runnable is dropped and never run.
		if (mGLSurfaceView != null) {
			mGLSurfaceView.queueEvent(runnable);
		}
	}

}
