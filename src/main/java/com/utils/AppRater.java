/*
 * Decides when to show a rate-the-app dialog by counting launches and the time since a stored
 * start date, both kept in the private "apprater" preferences. init sets the activity and title,
 * appLaunched also sets the store link, and either appLaunched or eventRaise counts one launch and
 * prompts once at least three launches and three days have passed. The dialog's buttons open the
 * link and restart the wait, opt out for good, or reset both counters. rateNow opens the link
 * directly when a network is connected.
 */
package com.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppRater { 
    /**
     * Converted to milliseconds in the check: 3*24*60*60*1000 = 259,200,000, which fits in an int.
     */
    private final static int DAYS_UNTIL_PROMPT = 3;//Min number of days
    private final static int LAUNCHES_UNTIL_PROMPT = 3;//Min number of launches
    private static AppRater _instance=null;
    public Activity activity = null;
    private String APP_TITLE = "";
    private String APP_LINK="";
    /**
     * Keeps to one dialog at a time; set by showRateDialog and cleared by the buttons and by
     * cancelling.
     */
    private boolean isOpened=false;
    
    public static AppRater getInstance(){
    	if(_instance==null){
    		_instance=new AppRater();	
    	}
    	return _instance;
    }

    public void init(Activity appActivity,String appTitle){
    	Log.i("game","AppRater.java inited");
    	activity = appActivity;
    	// Must run before eventRaise, which reads activity without checking it.
    	APP_TITLE=appTitle;
    }
    
    public void eventRaise(){
    	
    	Log.i("game","eventRaise - 1");
    	
        SharedPreferences prefs = activity.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // Once the user chooses "No, thanks" this returns before counting anything.
        if(prefs.getBoolean("dontshowagain", false)) { return ; }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        // Each call counts as one launch.
        editor.putLong("launch_count", launch_count);
        
        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // 0 means no date is stored yet, so the first counted launch records the current time.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }
        
        // Committed before prompting, so the count is kept whether or not the dialog appears.
        editor.commit();
        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // Example: first launch at time T; the third launch at T+2 days shows nothing, and a
            // fourth at T+3 days opens the dialog.
            if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                showRateDialog(activity, editor);
            }
        }

    }
    
    public void appLaunched(String app_link) {
    	
    	// Does nothing until init has set the activity; it also stores the link that the dialog's
    	// rate button and rateNow open.
    	if(activity!=null){
    	APP_LINK=app_link;
    	
        SharedPreferences prefs = activity.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagain", false)) { return ; }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            if (System.currentTimeMillis() >= date_firstLaunch + 
                    (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                showRateDialog(activity, editor);
            }
        }

        // Commits after showRateDialog returns; the dialog is built later on the UI thread, and
        // its buttons commit further changes through the same editor.
        editor.commit();
    	}
    }   

    private void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
    	
    	Log.i("game","showRateDialog");
    	
    	// Prevents stacked dialogs. The flag is cleared by the three buttons and when the dialog is
    	// cancelled with the back key or a tap outside it.
    	if(isOpened){return ;}
    	// Set before posting to the UI thread, so a second call arriving before the dialog is
    	// built also returns.
    	isOpened=true;
    	
    	try{
    	activity.runOnUiThread(new Runnable() {
            public void run() {
            	try {
	                final Dialog dialog = new Dialog(mContext);
	                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                    public void onCancel(DialogInterface d) {
	                        isOpened=false;
	                    }
	                });
	                dialog.setTitle("Rate " + APP_TITLE);
	
	                LinearLayout ll = new LinearLayout(mContext);
	                ll.setOrientation(LinearLayout.VERTICAL);
	                ll.setGravity(Gravity.CENTER);
	                
	
	                TextView tv = new TextView(mContext);
	                tv.setText("If you enjoy using " + APP_TITLE + ", please take a moment to rate it. Thanks for your support!");
	                tv.setPadding(10, 10, 10, 10);
	                // Fixed width of 450 px, shared by the three buttons.
	                tv.setLayoutParams(new ViewGroup.LayoutParams(450,ViewGroup.LayoutParams.WRAP_CONTENT));
	                ll.addView(tv);
	
	                Button b1 = new Button(mContext);
	                b1.setText("Rate " + APP_TITLE);
	                b1.setOnClickListener(new View.OnClickListener() {
	                    public void onClick(View v) {
	                    	try {
		                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, 
		                        		Uri.parse(APP_LINK)));
		                        dialog.dismiss();
		                        isOpened=false;
		                        // restart the waiting period
		                        if(editor!=null){
		                        	// Restarts the waiting period only; launch_count keeps its
		                        	// value, so the dialog can return three days later without new
		                        	// launches.
		                        	editor.putLong("date_firstlaunch", System.currentTimeMillis());
			                        editor.commit();
		                        }
	                        
	                    	} catch (Exception e) {
	                    	}
	                    }
	                });
	                b1.setLayoutParams(new ViewGroup.LayoutParams(450,ViewGroup.LayoutParams.WRAP_CONTENT));
	                ll.addView(b1);
	                
	                Button b2 = new Button(mContext);
	                b2.setText("No, thanks");
	                b2.setOnClickListener(new View.OnClickListener() {
	                    public void onClick(View v) {
	                    	try {
		                        if (editor != null) {
		                            // Permanent opt-out, checked at the start of both counting
		                            // methods.
		                            editor.putBoolean("dontshowagain", true);
		                            editor.commit();
		                        }
		                        isOpened=false;
		                        dialog.dismiss();
		                        
	                    	} catch (Exception e) {
	                    	}
	                    }
	                });
	                b2.setLayoutParams(new ViewGroup.LayoutParams(450,ViewGroup.LayoutParams.WRAP_CONTENT));
	                ll.addView(b2);
	                
	                Button b3 = new Button(mContext);
	                b3.setText("Remind me later");
	                b3.setOnClickListener(new View.OnClickListener() {
	                    public void onClick(View v) {
	                    	try {
		                        editor.putLong("date_firstlaunch", System.currentTimeMillis());
		                        // Resets both counters, so three more launches and three more days
		                        // are needed before the next prompt.
		                        editor.putLong("launch_count", 0);
		                        editor.commit();
		                        isOpened=false;
		                        dialog.dismiss();
	                    	} catch (Exception e) {
	                    	}
	                    }
	                });
	                b3.setLayoutParams(new ViewGroup.LayoutParams(450,ViewGroup.LayoutParams.WRAP_CONTENT));
	                ll.addView(b3);
	
	                dialog.setContentView(ll);        
	                dialog.show();
	                
            	} catch (Exception e) {
            	}
	        }
		});
    	} catch (Exception e) {
    	}
    }
    //--------------------------------------------------------------------------
	// interface
	//--------------------------------------------------------------------------
    public boolean isActiveNetworkConnection()
	{
	    // True only when an active network exists and reports itself as connected.
	    ConnectivityManager connManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
	    if (networkInfo != null && networkInfo.isConnected())
	    	return true;
	    return false;	
	}
    	
    public boolean rateNow(){
    	boolean canRate=false;
    	// With no network, returns false without touching the UI.
    	if(!isActiveNetworkConnection()){
    		return canRate;
    	}
    	
    	try {
            activity.runOnUiThread(new Runnable() {
                public void run() {                
                	try {
                		activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(APP_LINK)));
                		
                	} catch (Exception e) {
                	}
                }
    		});
    		// True once the intent is posted; if startActivity fails inside the runnable, the
    		// exception is swallowed and the result stays true.
    		canRate=true;
    	} catch (Exception e) {
    		canRate=false;
    	}   
    	
    	return canRate;
    }
}
