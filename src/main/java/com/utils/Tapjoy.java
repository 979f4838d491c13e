/*
 * Keeps one shared wrapper around the Tapjoy SDK that the game calls to connect, pause and resume,
 * show offers and ads, and get, spend or award tap points. init() must come before connect(),
 * since the connect request uses the stored activity. The connected flag is set only when the SDK
 * instance exists right after that request, and it is never cleared. Until then every SDK call
 * except the connect request does nothing. Point totals arrive later through the notifier methods
 * and reach the game through native callbacks. The int return values carry no result; they are
 * always 0.
 */
package com.utils;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.tapjoy.TapjoyAwardPointsNotifier;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyDailyRewardAdNotifier;
import com.tapjoy.TapjoyDisplayAdNotifier;
import com.tapjoy.TapjoyFullScreenAdNotifier;
import com.tapjoy.TapjoyLog;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;
import com.tapjoy.TapjoyVideoNotifier;

import java.util.Hashtable;

public class Tapjoy implements TapjoyAwardPointsNotifier, TapjoyNotifier, TapjoySpendPointsNotifier, TapjoyDisplayAdNotifier, TapjoyVideoNotifier {
	/**
	 * Created on the first getInstance() call and shared afterwards.
	 */
	private static Tapjoy instance = null;
	/**
	 * Guards the extra debug logs; starts false.
	 */
	private boolean mDebugEnabled = false;
	private Activity mActivity;
	private boolean mConnected = false;
	/**
	 * Read when a full-screen ad response arrives, not when it is requested; changed through
	 * TapjoySetFullScreenEnabled.
	 */
	private boolean mCanShowFullScreenAd = true;

	public static Tapjoy getInstance() {
		if (instance == null) {
			instance = new Tapjoy();
		}
		return instance;
	}

	public void init(Activity activity) {
		mActivity = activity;
		Log.i("game", "Tapjoy->init");
	}
	
	public void connect( String appID, String secretKey )
	{
		Log.i("game", "TapjoyRequestConnect");
		
		TapjoyRequestConnect( appID, secretKey );
	}
	
	/**
	 * Like every wrapper below, this checks the connected flag and then checks the SDK instance
	 * for null before each call.
	 */
	public void appPause()
	{
		if (mConnected)
		{
			if ( TapjoyConnect.getTapjoyConnectInstance() != null ) 
			{
				TapjoyConnect.getTapjoyConnectInstance().appPause();
			}
		}
	}
	
	public void appResume()
	{
		if (mConnected)
		{
			if ( TapjoyConnect.getTapjoyConnectInstance() != null ) 
			{
				TapjoyConnect.getTapjoyConnectInstance().appResume();
			}
		}
	}
	
	/**
	 * Requests the connection with SDK logging enabled. Only if the SDK instance is available
	 * right away does it mark the wrapper connected and register itself as video notifier.
	 * mActivity is whatever init() stored.
	 */
	public int TapjoyRequestConnect( String appID, String secretKey )
	{		
		Log.i("game", "TapjoyRequestConnect - " + appID);
		
		Hashtable<String, String> flags = new Hashtable<String, String>();
	    flags.put("enable_logging","true");
		
		TapjoyConnect.requestTapjoyConnect( mActivity, appID, secretKey, flags );
 		
		
		if ( TapjoyConnect.getTapjoyConnectInstance() != null ) 
		{
			mConnected = true;
			TapjoyConnect.getTapjoyConnectInstance().setVideoNotifier(this);
		}
		
		return 0;
	}
	
	/**
	 * Does nothing before a successful connect and returns 0 in every case.
	 */
	public int TapjoyActionComplete( String actionID )
	{
		if (mConnected)
		{
			if ( TapjoyConnect.getTapjoyConnectInstance() != null ) 
			{
				TapjoyConnect.getTapjoyConnectInstance().actionComplete( actionID );
			}
		}
		return 0;
	}
		
	public int TapjoySetUserID( String userID )
	{
		if (mConnected)
		{
			if ( TapjoyConnect.getTapjoyConnectInstance() != null ) 
			{
				TapjoyConnect.getTapjoyConnectInstance().setUserID( userID );
			}
		}
		return 0;
	}
	
	public int TapjoyShowOffers()
	{
		if (mDebugEnabled)	
			Log.i("tapjoy", "TapjoyShowOffers");
		
		if (mConnected)
		{
			if ( TapjoyConnect.getTapjoyConnectInstance() != null ) 
			{
				TapjoyConnect.getTapjoyConnectInstance().showOffers();
			}
		}
		return 0;
	}
	
	public int TapjoyShowOffersWithCurrenyID( String currencyID, boolean enableCurrencySelector )
	{
		if (mConnected)
		{
			if ( TapjoyConnect.getTapjoyConnectInstance() != null ) 
			{
				TapjoyConnect.getTapjoyConnectInstance().showOffersWithCurrencyID( currencyID, enableCurrencySelector );
			}
		}
		return 0;
	}
	
	/**
	 * The total comes back later in getUpdatePoints, which forwards it to native code; a failure
	 * is only logged.
	 */
	public int TapjoyGetTapPoints()
	{
		if (mConnected)
		{
			if ( TapjoyConnect.getTapjoyConnectInstance() != null ) 
			{
				TapjoyConnect.getTapjoyConnectInstance().getTapPoints( this );
			}
		}
		return 0;
	}
	
	/**
	 * The new total arrives in getSpendPointsResponse and goes to native code; the failure handler
	 * is empty.
	 */
	public int TapjoySpendTapPoints( int points )
	{
		if (mConnected)
		{
			if ( TapjoyConnect.getTapjoyConnectInstance() != null ) 
			{
				TapjoyConnect.getTapjoyConnectInstance().spendTapPoints( points, this );
			}
		}
		return 0;
	}
	
	/**
	 * The new total arrives in getAwardPointsResponse and goes to native code; the failure handler
	 * is empty.
	 */
	public int TapjoyAwardTapPoints( int points )
	{
		if (mConnected)
		{
			if ( TapjoyConnect.getTapjoyConnectInstance() != null ) 
			{
				TapjoyConnect.getTapjoyConnectInstance().awardTapPoints( points, this );
			}
		}
		return 0;
	}
	
	/**
	 * Builds a new notifier for each request. A null currency asks for a plain full-screen ad;
	 * otherwise it asks for one with that currency ID. The ad is shown only if full-screen ads are
	 * enabled when the response arrives, so disabling them between request and response suppresses
	 * it.
	 */
	public int TapjoyShowFullScreenAd( String currency )
	{
		if (mDebugEnabled)
			Log.i("game", "TapjoyShowFullScreenAd - " + currency );
		
		if (mConnected)
		{
			if ( TapjoyConnect.getTapjoyConnectInstance() != null ) 
			{
				TapjoyFullScreenAdNotifier flsNotifier = new TapjoyFullScreenAdNotifier(){
				    @Override
				    public void getFullScreenAdResponse() 
				    {   	
				    	if (mDebugEnabled)
				    	{
				    		Log.i("game", "Displaying Full Screen Ad..");
				    	}
				    	
				        if ( mCanShowFullScreenAd )
				        	TapjoyConnect.getTapjoyConnectInstance().showFullScreenAd();
				    }
				  
				    @Override
				    public void getFullScreenAdResponseFailed (int error)
				    {
				    	if (mDebugEnabled)
				    	{
				    		Log.i("game", "getFullScreenAdResponseFailed: " + error);
				    	}

				        // Codes 1 to 3 each get an error log; any other code is logged only when
				        // debug logging is on.
				        switch (error)
				        {
				            case 1:
				                Log.e("tapjoy", "No Daily Reward ads available");
				            break;
				                
				            case 2: 
				            	Log.e("tapjoy", "Daily Reward ad network error.");
				            break;
				                
				            case 3:
				                Log.e("tapjoy", "Daily Reward ad server error");
				            break;
				        }
				    }
				};
				
				if (currency == null)
					TapjoyConnect.getTapjoyConnectInstance().getFullScreenAd(flsNotifier);
				else
					TapjoyConnect.getTapjoyConnectInstance().getFullScreenAdWithCurrencyID( currency, flsNotifier);
			}
		}
		return 0;
	}
	
	public void TapjoySetFullScreenEnabled( boolean enabled )
	{
		if (mDebugEnabled)
			Log.i("game", "TapjoySetFullScreenEnabled - " + enabled);
		
		mCanShowFullScreenAd = enabled;
	}
	
	/**
	 * Shows the daily reward ad as soon as it loads, regardless of the full-screen flag. Failure
	 * codes outside 1 to 3 are ignored.
	 */
	public int TapjoyShowDailyRewardAd()
	{
		if (mConnected)
		{
			if ( TapjoyConnect.getTapjoyConnectInstance() != null ) 
			{
				if (mDebugEnabled)
					Log.i("game", "TapjoyShowDailyRewardAd..");
				
				TapjoyConnect.getTapjoyConnectInstance().getDailyRewardAd(new TapjoyDailyRewardAdNotifier()
				{
				    @Override
				    public void getDailyRewardAdResponse() 
				    {   	
				        TapjoyConnect.getTapjoyConnectInstance().showDailyRewardAd();
				    }
				   
				    @Override
				    public void getDailyRewardAdResponseFailed (int error)
				    {
				        switch (error)
				        {
				            case 1:
				                Log.e("tapjoy", "No Daily Reward ads available");
				            break;
				                    
				            case 2: 
				                Log.e("tapjoy", "Daily Reward ad network error.");
				            break;
				                    
				            case 3:
				                Log.e("tapjoy", "Daily Reward ad server error");
				            break;
				        }
				    }
				});
			}
		}
		
		return 0;
	}
	
	/**
	 * Answers TapjoyGetTapPoints; only the total reaches native code and the currency name is
	 * dropped.
	 */
	@Override
	public void getUpdatePoints( String currencyName, int pointTotal ) 
	{
		Log.i("tapjoy", "getUpdatePoints: " + pointTotal);
		
		GetTapPointsCallback( pointTotal );
	}
	
	@Override
	public void getUpdatePointsFailed( String error ) 
	{
		Log.i("tapjoy", "getUpdatePoints failed: " + error );
	}
	
	@Override
	public void getSpendPointsResponse( String currencyName , int pointTotal ) 
	{
		TapjoyLog.i("TAPJOY", "getSpendPointsResponse: " + pointTotal);
		
		SpendTapPointsCallback( pointTotal );
	}
	
	@Override
	public void getSpendPointsResponseFailed( String error ) {
	}
	
	/**
	 * The display ad and video notifier methods only log.
	 */
	@Override
	public void getDisplayAdResponse( View view ) {
		TapjoyLog.i("TAPJOY", "getDisplayAdResponse");
	}
	
	@Override
	public void getDisplayAdResponseFailed( String error ) {
	}
	
	@Override
	public void getAwardPointsResponse( String currencyName , int pointTotal )
	{
		TapjoyLog.i("TAPJOY", "getAwardPointsResponse: " + pointTotal );
		
		AwardTapPointsCallback( pointTotal );
	}
	
	@Override
	public void getAwardPointsResponseFailed( String error ) {
	}

	@Override
	public void videoStart() {
		TapjoyLog.i("TAPJOY", "videoStart");
	}

	@Override
	public void videoError( int statusCode ) {
		TapjoyLog.i("TAPJOY", "videoError:" + statusCode);
	}

	@Override
	public void videoComplete() {
		TapjoyLog.i("TAPJOY", "videoComplete");
	}
	
	/**
	 * Implemented in native code and called from the point response notifiers with the new total.
	 */
	public native void SpendTapPointsCallback( int points );
	public native void AwardTapPointsCallback( int points );
	public native void GetTapPointsCallback( int points );
}
