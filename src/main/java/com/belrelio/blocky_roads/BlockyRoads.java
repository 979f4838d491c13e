/*
 * Loads a native library and hosts it in a Cocos2d-x activity, then connects the shared helper
 * singletons to this activity. onCreate sets fullscreen, starts immersive mode and initializes the
 * file, audio, device, share, ad, rating, purchase, play-services, cloud-storage and controller
 * helpers; several of them receive mGLSurfaceView, which is read only after super.onCreate.
 * Lifecycle callbacks are forwarded to those helpers. The hasFocus and resumeOnWindowFocusChanged
 * flags together decide whether audio restarts in onResume or waits for the window to regain
 * focus. Activity results are routed by request code, and the IShareHelper methods expose the
 * current GL context and surface size.
 */
package com.belrelio.blocky_roads;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.utils.Admob;
import com.utils.AppRater;
import com.utils.AudioHelper;
import com.utils.DeviceAndSystem;
import com.utils.DropboxInterface;
import com.utils.FileHelper;
import com.utils.GPlayService;
import com.utils.GameControllerInput;
import com.utils.IShareHelper;
import com.utils.InappPurchase;
import com.utils.ShareInterface;
import com.utils.UnityAds;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxRenderer;

public class BlockyRoads extends Cocos2dxActivity implements IShareHelper {
	static {
		// Runs once when the class is loaded, so the native library named game is bound before any
		// instance of this activity is created.
		System.loadLibrary("game");
	}

	/**
	 * Gates every _log call; while it is false, the only output this class sends to logcat is the
	 * unconditional Log.i in onActivityResult.
	 */
	static public boolean mDebugMode = false;
	static public boolean mCloudSyncDisabled = false;
	
	private BlockyRoads _instance = null;
	private final String APP_NAME = "Blocky Roads";
	private final String APP_PACKAGE_NAME = "com.belrelio.blocky_roads";
	private final String ADMOB_APP_ID = "YOUR_ADMOB_APP_ID";
	private final String ADMOB_INTERSTITIAL_ID = "YOUR_ADMOB_INTERSTITIAL_ID";
	private final String ADMOB_REWARDED_ID = "YOUR_ADMOB_REWARDED_ID";

	private final String CODE_PART_1 = "YOUR_LICENSE_KEY_PART_1";
	private final String CODE_PART_3 = "YOUR_LICENSE_KEY_PART_3";
	private final String CODE_PART_2 = "YOUR_LICENSE_KEY_PART_2";
	private final String CODE_PART_4 = "YOUR_LICENSE_KEY_PART_4";

    private final String DROPBOX_CONFIG_NAME = "blocky_roads_v2";
	private final String UNITYADS_APP_ID = "YOUR_UNITYADS_APP_ID";
	/**
	 * resumeOnWindowFocusChanged records that onResume held audio back, so it must be resumed when
	 * focus returns; hasFocus mirrors the last onWindowFocusChanged value.
	 */
	boolean resumeOnWindowFocusChanged = true;
	boolean hasFocus = true;
	
    @Override
    public void onCreate(Bundle savedInstanceState){
    	_log("onCreate");
        // Sets the fullscreen window flag before super.onCreate runs; on devices below KitKat this
        // flag is the only bar hiding applied.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    	_instance = this;
        super.onCreate(savedInstanceState);

		// Immersive mode is applied here, reapplied by the listener whenever the bars come back,
		// and applied again on each focus gain.
		setImmersiveMode();
		setSystemUiVisibilityChangeListener();

        FileHelper.getInstance().setContext(this);
        AudioHelper.getInstance().setContext(this);
        DeviceAndSystem.getInstance().Init(this, BlockyRoads.class, R.drawable.icon);
		ShareInterface.getInstance().Init(this, this, R.string.app_share_file_provider);
		UnityAds.getInstance().init(this, mGLSurfaceView, this.UNITYADS_APP_ID);
		Admob.getInstance().Init(this, mGLSurfaceView, getMainFrameLayout(), null, ADMOB_INTERSTITIAL_ID, ADMOB_REWARDED_ID);
		AppRater.getInstance().init(this, getResources().getString(R.string.app_name));

		initIAPBillingInterface();

		GPlayService.getInstance().init(this, mGLSurfaceView);
        DropboxInterface.getInstance().init(this, mGLSurfaceView, DROPBOX_CONFIG_NAME);
        GameControllerInput.getInstance().setContext(this);
        GameControllerInput.getInstance().init();
    }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Controllers see every key first; normal handling goes on after them.
		GameControllerInput.getInstance().dispatchKeyEvent(event);
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		// Same pattern as dispatchKeyEvent: the controller helper sees each generic motion event
		// first, then the base class handles it.
		GameControllerInput.getInstance().dispatchGenericMotionEvent(event);
		return super.dispatchGenericMotionEvent(event);
	}

    private void _log(String log) {
    	if (mDebugMode) {
	    	Log.i("game", "BlockyRoads - " + log);
    	}
    }

	private void setSystemUiVisibilityChangeListener() {
		// Only on KitKat (API 19) and later, matching the immersive flags set in setImmersiveMode.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int state) {
						BlockyRoads.this._log("onSystemUiVisibilityChanged - " + state);
						// The system clears SYSTEM_UI_FLAG_FULLSCREEN when the bars are shown, for
						// example after a swipe from the screen edge, so a zero bit means they are
						// visible and immersive mode must be set again.
						if ((state & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
							setImmersiveMode();
						}
					}
				});
			}
			catch (Exception e) {
				_log("setSystemUiVisibilityChangeListener - exp: " + e.toString());
			}
		}
	}

	private void setImmersiveMode() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				if ((getActivity().getWindow() != null) && (getActivity().getWindow().getDecorView() != null)) {
					_log("setImmersiveMode");
					// Starts from the current flags and ORs the immersive ones in, so flags set
					// elsewhere are kept. HIDE_NAVIGATION and FULLSCREEN hide the bars,
					// IMMERSIVE_STICKY lets bars revealed by a swipe hide again by themselves, and
					// the three LAYOUT flags keep the content laid out as if the bars were absent,
					// so it does not resize when they appear.
					int imm_flags = getActivity().getWindow().getDecorView().getSystemUiVisibility();
					imm_flags |= android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
					imm_flags |= android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
					imm_flags |= android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
					imm_flags |= android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
					imm_flags |= android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
					imm_flags |= android.view.View.SYSTEM_UI_FLAG_FULLSCREEN;
					getActivity().getWindow().getDecorView().setSystemUiVisibility(imm_flags);
				}
			}
			catch (Exception e) {
				_log("setImmersiveMode - exp: " + e.toString());
			}
		}
	}

	@Override
    protected void onPause() {
    	_log("onPause");
    	try {
	        super.onPause();
	        AudioHelper.getInstance().onPause();
			// On API 14 and 15 only, pausing also marks the window as unfocused, so the next
			// onResume defers audio to onWindowFocusChanged instead of resuming it at once.
			if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH) || (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)) {
				hasFocus = false;
			}
    	} catch (Exception e) {
    		_log("Blocky onPause - " + e.toString());
    	}
    }

    @Override
    protected void onResume() {
    	_log("onResume - " + hasFocus + " " + resumeOnWindowFocusChanged);
    	try {
            super.onResume();
			// Example: on API 15, onPause sets hasFocus to false, so this branch is skipped and
			// the flag is set; audio then waits until onWindowFocusChanged(true) resumes it and
			// clears the flag.
			if (hasFocus) {
				AudioHelper.getInstance().onResume();
				resumeOnWindowFocusChanged = false;
			}
			else
			{
				// Audio resumes once the window regains focus
				resumeOnWindowFocusChanged = true;
			}
			DropboxInterface.getInstance().onResume();
    	} catch (Exception e) {
    		_log("Blocky onResume - " + e.toString());
    	}
    }

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Stores the state that the next onResume reads; on any API level, losing focus before a
		// pause therefore also defers audio at the following resume.
		this.hasFocus = hasFocus;
		_log("onWindowFocusChanged - " + this.hasFocus + " " + resumeOnWindowFocusChanged);
		if (hasFocus)
			setImmersiveMode();
		// Resumes audio at most once per deferral, because the flag is cleared right after.
		if ((hasFocus) && (resumeOnWindowFocusChanged)) {
			AudioHelper.getInstance().onResume();
			resumeOnWindowFocusChanged = false;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// onStart and onStop forward to the same two helpers, each after the base call.
		DeviceAndSystem.getInstance().onStop();
		DropboxInterface.getInstance().onStop();
	}

	@Override
	protected void onStart() {
		_log("onStart()");
		super.onStart();
		DeviceAndSystem.getInstance().onStart();
		DropboxInterface.getInstance().onStart();
	}

	@Override
	protected void onDestroy() {
		_log("onDestroy()");
		super.onDestroy();
		GameControllerInput.getInstance().destroy();
		DropboxInterface.getInstance().onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		super.onActivityResult(requestCode, responseCode, intent);
		switch (requestCode) {
			// GPlayService's request codes go to it and BUY_REQUEST_CODE to InappPurchase. Any other
			// code is only logged.
			case GPlayService.SIGN_IN_CODE:
			case GPlayService.LEADERBOARD_UI_CODE:
			case GPlayService.ACHIEVEMENTS_UI_CODE:
			case GPlayService.SETTINGS_UI_CODE:
			case GPlayService.TURNBASED_SELECT_OPPONENTS_UI_CODE:
			case GPlayService.TURNBASED_INBOX_UI_CODE:
				GPlayService.getInstance().onActivityResult(requestCode, responseCode, intent);
				break;
			case InappPurchase.BUY_REQUEST_CODE:
				InappPurchase.getInstance().onActivityResult(requestCode, responseCode, intent);
				break;
		}
        // Logged for every result, whatever mDebugMode is.
        Log.i("game", "BlockyRoads-onActivityResult: " + responseCode + " " + requestCode);
	}

	private void initIAPBillingInterface() {
		InappPurchase.CODE_1 = CODE_PART_1;
		InappPurchase.CODE_2 = CODE_PART_3;
		InappPurchase.CODE_3 = CODE_PART_2;
		InappPurchase.CODE_4 = CODE_PART_4;
		InappPurchase.getInstance().init(this, mGLSurfaceView, APP_PACKAGE_NAME);
	}

	@Override
	public GL10 getCurrentGL() {
		return Cocos2dxRenderer.getCurrentGL();
	}

	/**
	 * Width and height are read from the renderer held by mGLSurfaceView, so both depend on
	 * onCreate having run.
	 */
	@Override
	public int getGLSurfaceWidth() {
		return mGLSurfaceView.mCocos2dxRenderer.mScreenWidth;
	}

	@Override
	public int getGLSurfaceHeight() {
		return mGLSurfaceView.mCocos2dxRenderer.mScreenHeight;
	}
}
