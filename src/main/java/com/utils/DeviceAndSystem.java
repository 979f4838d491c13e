/*
 * Gives the game one shared object, reached through getInstance, for device queries, opening
 * links, vibration, keeping the screen on and scheduling local notifications. Init must run first,
 * because nearly every method reaches system services through the static activity it stores. The
 * wake lock is created by SetAutoPowerSave and then taken and released again by onStart and
 * onStop. addLocalNotification builds the notification and has AlarmManager hand it later to a
 * NotificationPublisher broadcast. cancelLocalNotifications removes that alarm by rebuilding a
 * matching PendingIntent from the same string id.
 */
package com.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Locale;

public class DeviceAndSystem {
	/**
	 * Static, so every method that needs a Context uses whatever Init stored here last.
	 */
	public static Activity activity=null;
	/**
	 * Activity class opened when the user taps a local notification.
	 */
	private static Class<?> mainClass=null;
	
	/**
	 * Constant false, so _log writes nothing and only the Log.i calls elsewhere reach logcat.
	 */
	private final boolean mDebugMode = false;
	private void _log(String message) {
		if(mDebugMode) Log.i("game", "DeviceAndSysetem - "+message);
	}
		
	/**
	 * True means the screen may dim as usual; SetAutoPowerSave(false) holds the wake lock instead.
	 */
	private boolean autoPowerSave = true;
	/**
	 * Resource id for the notification small icon, set by Init.
	 */
	private int icon = 0;
	
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Guards createNotificationChannel so the channel is registered at most once per instance.
	 */
	private boolean createdNotificationChannel = false;
	private String NOTIFICATION_CHANNEL_ID = "DEFAULT_CHANNEL_ID";
	private String NOTIFICATION_CHANNEL_NAME = "Default Category";
	
	private static DeviceAndSystem instance = null;
	public static DeviceAndSystem getInstance()
	{
		if (instance == null)
		{
			instance = new DeviceAndSystem();
		}
		return instance;
	}
	
	private void createNotificationChannel() 
	{
		if(!createdNotificationChannel)
		{			
			// The flag is set before the version check, so on older systems, which need no
			// channel, the check is also skipped on later calls.
			createdNotificationChannel = true;
			
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
			{
				int importance = NotificationManager.IMPORTANCE_DEFAULT;

				NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, importance);
				NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
				notificationManager.createNotificationChannel(channel);
			}
		}
	}
	
	/**
	 * Must be called before any method that uses activity, mainClass or icon.
	 */
	public void Init(Activity mainActivity, Class<?> mainAct, int applicationIcon) 
	{
		activity = mainActivity;
		icon = applicationIcon;
		mainClass = mainAct;
		
		Log.i("game", "DeviceAndSysetem - Init/icon: "+icon);
	}
	
	/**
	 * Tries the telephony device id first, prefixed "IMEI", then the hardware serial, prefixed
	 * "SER", and otherwise returns "invalid id". Every result is lowercased, so a serial "AB12"
	 * gives "serab12".
	 */
	public String GetDeviceID()
	{
		String id = null;
		
		try
		{
			TelephonyManager telephonyManager = (TelephonyManager)activity.getSystemService(Activity.TELEPHONY_SERVICE);
			if (telephonyManager != null)
			{
				id = telephonyManager.getDeviceId();
				if ((id != null && id.length() == 0) || id.equals("000000000000000") || id.equals("0"))
				{
					id = null;
				}
				else{
					id = "IMEI"+id;
				}
			}
		}
		catch(Exception ex)
		{
			Log.i("game", "TelephonyManager error ex: " + ex);
		}
		
		if (id == null)
		{
			// fall back to the hardware serial number
			if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD)
			{
				id = Build.SERIAL;
				if ((id != null && id.length() == 0) || id.equals("000000000000000") || id.equals("0") || id.equals("unknown"))
				{
					id = null;
				}
				else{
					id="SER"+id;
				}
			}
		}
		
		if (id==null){
			id="invalid id";
		}
		
		id = id.toLowerCase();
		
		return id;
	}
	
	public String GetDeviceType()
    {
        return Build.DEVICE + " " +Build.MODEL;
    }
	
	public String GetOSName()
	{
        return "android";
    }

	public String GetOSVersion()
	{
        return "unknown";
    }
	
	
	public boolean HasVibrator() 
	{
		// hasVibrator only exists from Honeycomb on, so older devices are assumed to have one.
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB){
			return true;
		}
		
		Vibrator v = (Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE);
		return v.hasVibrator();
	}
	
	public boolean OpenURL(String url)
	{
		boolean success = false;
		
		// Returns true once the view intent has started, false when startActivity throws. When
		// offline it returns false and shows a toast.
		if (this.isActiveNetworkConnection() == true)
		{
			try
			{
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				activity.startActivity(browserIntent);
				success = true;
			}catch (Exception ex){
			}
		}else{
			success = false;
			activity.runOnUiThread(new Runnable() {
			    public void run() {
			    	Toast.makeText(activity, "Unfortunately, the requested url is not available. Please, check your internet connection!", Toast.LENGTH_LONG).show();
			    }
			});
		}
		
		return success;
	}
	
	public void Vibrate() 
	{
		Vibrator v = (Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE);
		// One fixed 250 ms pulse.
		v.vibrate(250);
	}
	
	/**
	 * Takes the lock again when the app returns, but only when power saving is off, pairing with
	 * onStop.
	 */
	public void onStart() 
	{
		if(wakeLock!=null && autoPowerSave==false)
		{
			wakeLock.acquire();
		}
	}
	public void onStop() 
	{
		if(wakeLock!=null && autoPowerSave==false)
		{
			wakeLock.release();
		}
	}
	public String getClipBoardText() 
	{
		if (activity == null){
			return null;
		}
		
		return null;
	}
	
	public String getCountryCode() 
	{
		return Locale.getDefault().getCountry();
	}
	
	public boolean isActiveNetworkConnection()
	{
		ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}
	
	public void SetAutoPowerSave(boolean value)
	{
		if (autoPowerSave != value)
		{
			autoPowerSave = value;
			
			try
			{
				if ( wakeLock == null )
				{
					PowerManager mgr = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
					wakeLock = mgr.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My WakeLock");
				}
				if (autoPowerSave == false)
				{
					wakeLock.acquire();
				}
				else
				{
					activity.runOnUiThread(new Runnable() {
						public void run() {
							try
							{
								Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									@Override
									public void run() 
									{
										try
										{
											wakeLock.release();
										}
										catch (Exception ex)
										{
											Log.i("game", "SetAutoPowerSave - excep - " + ex.toString());
										}
									}
							    
								}, 15000);
							} 
							catch (Exception ex) 
							{
								Log.i("game", "SetAutoPowerSave - excep - " + ex.toString());
							}
						}
					});
				}
			} 
			catch (Exception ex) 
			{
				Log.i("game", "SetAutoPowerSave - excep - " + ex.toString());
			}
		}
	}
	
	/**
	 * Schedules the notification timeSec seconds from now. Example: timeSec 3600 fires an hour
	 * later by wall clock, and RTC_WAKEUP wakes the device for it.
	 */
	public void addLocalNotification(String idStr, int timeSec, String title, String message)
	{
		createNotificationChannel();
		
		// The hash of idStr is the broadcast request code. Calling again with the same idStr
		// yields an equal PendingIntent, so FLAG_UPDATE_CURRENT swaps in the new extras and the
		// new alarm replaces the old one.
		int id = idStr.hashCode();
			
		_log("addLocalNotification id="+idStr+"  time = "+timeSec+ " title = "+ title+ " message = "+ message);
			
		Intent notificationIntent = new Intent(activity,mainClass);
	    // Request code 0 here, so every notification opens the same main activity intent.
	    PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
		NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(activity,NOTIFICATION_CHANNEL_ID).
				 setSmallIcon(icon).setContentTitle(title).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_DEFAULT).setContentIntent(contentIntent).setContentText(message);
		
		Notification notification = notBuilder.build();
		
	    // Adds the default sound on top of whatever the builder set.
	    notification.defaults |= Notification.DEFAULT_SOUND;
	    
	    Intent notificationIntentBrodcast = new Intent(activity, NotificationPublisher.class);
	    
	    notificationIntentBrodcast.putExtra(NotificationPublisher.NOTIFICATION_ID, idStr);
	    notificationIntentBrodcast.putExtra(NotificationPublisher.NOTIFICATION, notification);
	    
	    _log("addLocalNotification intent="+notificationIntentBrodcast.toUri(0));
	    
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, id, notificationIntentBrodcast, PendingIntent.FLAG_UPDATE_CURRENT);
		 
	    Calendar calendar = Calendar.getInstance();
	    calendar.add(Calendar.SECOND, timeSec);
	    
	    AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
	    // From KitKat on, plain set may deliver late because alarms are batched, so setExact is
	    // used there.
	    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
	    {
	    	alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
	    }else{
	    	alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
	    }
	}

	public void cancelLocalNotifications(String idStr)
	{
		int id = idStr.hashCode();
		
		_log("cancelLocalNotifications id="+idStr);
		
		// No extras are needed, because PendingIntent matching ignores extras. The component and
		// the idStr hash request code alone find the alarm added by addLocalNotification.
		Intent notificationIntentBrodcast = new Intent(activity, NotificationPublisher.class);
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, id, notificationIntentBrodcast, PendingIntent.FLAG_UPDATE_CURRENT);
	    
	    AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}
}
