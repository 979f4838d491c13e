/*
 * Wraps the Lanviren SDK so the game can start a session, set a Facebook app ID and report events.
 * A startSession overload must run first, because it stores the activity that event() uses to open
 * the "lanviren" SharedPreferences file. event() passes most event names straight to the SDK. It
 * throttles the two launch events with a launch counter and a last-send timestamp kept in those
 * preferences.
 */
package com.lanviren;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lanviren.sdk.Lanviren;
import com.utils.DeviceAndSystem;

public class LanviRenTracking {

	/**
	 * Only these two names are throttled in event(); each uses its own counter and timestamp keys,
	 * so the 24 and 48 hour schedules advance independently.
	 */
	public static final String EVENT_COMMON_START_GAME_24 = "LAUNCH_GAME_24";
	public static final String EVENT_COMMON_START_GAME_48 = "LAUNCH_GAME_48";
	
	private static final String API_KEY = "YOUR_API_KEY";
	private static final String APP_SECRET = "YOUR_APP_SECRET";
	
	private static boolean debugMode = true;
	/**
	 * Set by either startSession overload; event() sends nothing while it is still null.
	 */
	public static Activity mActivity = null;
	
	/**
	 * Uses the class constants as key and secret; any exception is dropped without a log, unlike
	 * the three-argument overload.
	 */
	public static void startSession( Activity activity )
	{	
		try
		{
			mActivity = activity;
			Lanviren.startSession( activity.getApplicationContext(), API_KEY, APP_SECRET );
		}
		catch( Exception e )
		{}
	}
	
	public static void startSession( Activity activity, String apiKey, String secretKey )
	{
		try
		{
			mActivity = activity;
			Lanviren.startSession( activity.getApplicationContext(), apiKey, secretKey );
		}
		catch( Exception e )
		{
			Log.i("Game", "LanviRen - startSession - Exception - " + e.toString() );
		}
	}
	
	public static void setFBAppID( String ID )
	{
		try
		{
			Lanviren.setFBAppId( ID ); 
			Log.i("Game", "LanviRen - setFBAppID" );
		}
		catch( Exception e )
		{}
	}
		
	// Launch events are sent from the second launch on, only with a network
	// connection and once their 24 or 48 hour interval has passed.
	public static void event( String ev )
	{
		try
		{
			if (mActivity != null)
			{
				SharedPreferences prefs = mActivity.getSharedPreferences("lanviren", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				
				if (debugMode)
					Log.i("game", "try to send " + ev);
				
				// Any other event name leaves this true and is sent on every call.
				boolean canSend = true;
				if( ev.equals(EVENT_COMMON_START_GAME_24) )
				{
					Long date_firstLaunch = prefs.getLong("lanviren_date_first_launch_24", 0);
					int launchCounter = prefs.getInt("lanviren_lch_cc_24", 0);
					
					// A zero timestamp means no launch event has been sent yet. On the first call
					// the counter goes from 0 to 1, is stored, and the method returns. On the
					// second call with a network, the counter resets to 0, the time is stored and
					// the event is sent. Without a network the counter stays at 2, so a later call
					// retries.
					if (date_firstLaunch == 0)
					{
						date_firstLaunch = System.currentTimeMillis();
						launchCounter++;
						if (launchCounter >= 2 && DeviceAndSystem.getInstance().isActiveNetworkConnection())
						{
							launchCounter = 0;
							editor.putLong("lanviren_date_first_launch_24", date_firstLaunch);
						}

						editor.putInt("lanviren_lch_cc_24", launchCounter);
						editor.commit();
						
						if (launchCounter == 1 || !DeviceAndSystem.getInstance().isActiveNetworkConnection())
							return;
					}
					else
					{
						// After a send the counter restarts at 0, so a send needs at least one
						// more launch (counter 2) and 86,400,000 ms since the stored time. Failed
						// checks keep the incremented counter.
						launchCounter++;
						if (launchCounter >= 2)
						{
							if (DeviceAndSystem.getInstance().isActiveNetworkConnection() && (System.currentTimeMillis()-date_firstLaunch >=  24*60*60*1000))
							{
								launchCounter = 0;
								editor.putLong("lanviren_date_first_launch_24", System.currentTimeMillis());

								if (debugMode)
									Log.i("game", "send EVENT_COMMON_START_GAME_24");
							}
							else
								canSend = false;
						}
						else
							canSend = false;

						editor.putInt("lanviren_lch_cc_24", launchCounter);
						editor.commit();
					}

				}
				else if( ev.equals(EVENT_COMMON_START_GAME_48) )
				{
					Long date_firstLaunch = prefs.getLong("lanviren_date_first_launch_48", 0);
					int launchCounter = prefs.getInt("lanviren_lch_cc_48", 0);
					
					if (date_firstLaunch == 0)
					{
						date_firstLaunch = System.currentTimeMillis();
						launchCounter++;
						if (launchCounter >= 2 && DeviceAndSystem.getInstance().isActiveNetworkConnection())
						{
							launchCounter = 0;
							editor.putLong("lanviren_date_first_launch_48", date_firstLaunch);
						}
						editor.putInt("lanviren_lch_cc_48", launchCounter);
						editor.commit();
						
						if (launchCounter == 1 || !DeviceAndSystem.getInstance().isActiveNetworkConnection())
							return;
					}
					else
					{
						launchCounter++;
						if (launchCounter >= 2)
						{
							// 2*24*60*60*1000 = 172,800,000, still within int range before it is
							// compared with the long difference.
							if (DeviceAndSystem.getInstance().isActiveNetworkConnection() && (System.currentTimeMillis()-date_firstLaunch >=  2*24*60*60*1000))
							{
								launchCounter = 0;
								editor.putLong("lanviren_date_first_launch_48", System.currentTimeMillis());			
								if (debugMode)
									Log.i("game", "send EVENT_COMMON_START_GAME_48");
							}
							else
								canSend = false;
						}
						else
							canSend = false;

						editor.putInt("lanviren_lch_cc_48", launchCounter);
						editor.commit();
					}
				}
			
				// The SDK call sits inside the try, so its exceptions are dropped too.
				if (canSend)
					Lanviren.event( ev );
			}			
		}
		catch( Exception e )
		{}
	}
}
