package com.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * Polls input devices every 2000 ms after a 50 ms start delay and keeps a list of joystick
 * controllers. Their connects, disconnects, axes and keys are forwarded to native code on the GL
 * thread.
 */
public class GameControllerInput {
	public Activity activity = null;
	private static final int PERIOD = 2000;  //mS
	private static final int START_SCHEDULE_DELAY = 50;
	private ArrayList<GameController> mControllers = new ArrayList<GameController>();
	/**
	 * A single scheduler thread, so polls of updateDevices never overlap each other.
	 */
	private ScheduledExecutorService mScheduler = Executors.newScheduledThreadPool(1);
	private static boolean mDebug = false;
	private static void _log(String message) {if(mDebug){Log.i("xgame", "GameControllerInput - "+message);}}
	private static GameControllerInput _instance = null;
	public static GameControllerInput getInstance()
	{ 
		if(_instance == null)_instance = new GameControllerInput();
		return _instance; 
	} 	
	
	private static native void nativeGamepadAxisValueChanged(int deviceId, int ctrlerType, int axis, float value);
    private static native void nativeGamepadButtonUp(int deviceId, int ctrlerType, int keyCode);
    private static native void nativeGamepadButtonDown(int deviceId, int ctrlerType, int keyCode);
    private static native void nativeGamepadConnected(int deviceId, int ctrlerType);
    private static native void nativeGamepadDisconnected(int deviceId, int ctrlerType);
	
    /*
     * Forwards joystick axis movements of known game controllers to native code
     */
    public void dispatchGenericMotionEvent(MotionEvent event) 
    {	
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) 
		{
	    	/*
	    	 * Check that the event came from a game controller
	    	 */
	        if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0 && event.getAction() == MotionEvent.ACTION_MOVE) 
	        {
	        	Iterator<InputDevice.MotionRange> iterator = null;
	            GameController controller = null;

	            /*
	             * Get game controller information
	             */
	            controller = this.getController(event.getDeviceId());

	            if (controller != null) 
	            {
	            	/*
	            	 * Query all of the device event axis
	            	 */
	                iterator = event.getDevice().getMotionRanges().iterator();
	                while (iterator.hasNext()) 
	                {
	                    InputDevice.MotionRange range = iterator.next();
	                    final int axis = range.getAxis();
	                    if (range != null) 
	                    {
	                        float axisValue = event.getAxisValue(axis);
	                        // Readings inside the axis's flat zone are snapped to zero. For
	                        // example, with flat 0.1 a reading of -0.05 is sent as 0.
	                        if (Math.abs(axisValue) <= range.getFlat())
	                        {
	                            axisValue = 0.0f;
	                        }
	                       
	                        
	                        // Values are copied into finals because the runnable runs later on the
	                        // GL thread, through queueEvent.
	                        final int connID = controller.getId();
	                        final int connType = controller.mType;
	                        final float axisVal = axisValue;
	                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() 
	                        {
								public void run() 
								{
									GameControllerInput.nativeGamepadAxisValueChanged(connID, connType, axis, axisVal);
								}
	                        });
	                    }
	                }
	            }
	        }
	    }
	}
    
	/*
	 * Forwards non-system key presses and releases of known game controllers to native code
	 */    
	public boolean dispatchKeyEvent(KeyEvent event) {
		_log("issystem1: "+event.isSystem()+" "+event.getKeyCode()+" "+event.getScanCode());
		
		if (!event.isSystem())
    	{
	        int keyCode = 0;
	        GameController controller = null;
	
	        /*
	         * Get game controller information
	         */
	        controller = this.getController(event.getDeviceId());
	        
	        if (controller != null) 
	        {
	            keyCode = event.getKeyCode();
	            
	            _log("dispatchKeyEvent deviceName: " + controller.getName());
	            
	            final int connID = controller.getId();
                final int connType = controller.mType;
                final int kc = keyCode;
                
	            // Every path returns false, so the key event still reaches normal handling after
	            // it is forwarded.
	            switch(event.getAction()) 
	            {
		            case KeyEvent.ACTION_DOWN:
		                // Negative key codes are not forwarded.
		                if (keyCode < 0)
		                    return false;
		                
		                 Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() 
		                 {
								public void run() 
								{
									GameControllerInput.nativeGamepadButtonDown(connID, connType, kc);
								}
			             });
		                
		                return false;
		                
		            case KeyEvent.ACTION_UP:
		                if (keyCode < 0)
		                    return false;
		                
		                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() 
			            {
			            	public void run() 
			            	{
			            		GameControllerInput.nativeGamepadButtonUp(connID, connType, kc);
			            	}
			            });
		                
		                return false;
		                
		            default:
		                return false;
	            }
	        }
    	}
    	
        return false;
    }
	 
	/**
	 * Linear search by device id. It returns null for devices the poll has not registered yet, so
	 * their events are dropped. Synchronized with updateDevices, which changes the list on the
	 * scheduler thread while events look it up on the UI thread.
	 */
	synchronized GameController getController(int deviceID) 
	{
	    for (int i = 0 ; i < mControllers.size() ; ++i) 
	    {
	        if (mControllers.get(i).getId() == deviceID)
	        {
	            return mControllers.get(i);
	        }
	    }
	    return null;
	}
	
	public void init()
	{
		_log("GameControllerInput is inited activity"+activity);
		if (activity != null) 
		{
			activity.runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					try 
					{	
						final Runnable runnable = new Runnable() {
					    public void run() 
					    {
					    	updateDevices();
					    }
					};
					
					// Scheduling happens on the UI thread. An executor that destroy() shut down is
					// replaced, so a new activity polls again.
					if (mScheduler.isShutdown()) mScheduler = Executors.newScheduledThreadPool(1);
					mScheduler.scheduleAtFixedRate(runnable, START_SCHEDULE_DELAY, PERIOD, TimeUnit.MILLISECONDS);
					} 
					catch (Exception ex) 
					{
					}
				}
			});
		}
	}
	
	 /*
	 * Stops polling for game controller changes
	 */
	public void destroy()
	{
		if(mScheduler != null){
			// shutdown cannot be undone; a later init() starts a new scheduler.
			mScheduler.shutdown();
		}
	}
	
	public synchronized void updateDevices()
	{
		// Below API 9, controllers are neither detected nor removed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) 
		{
			try 
			{
				int[] deviceIds = InputDevice.getDeviceIds();
	
				for (int i = 0 ; ( deviceIds != null && i < deviceIds.length ) ; ++i) 
				{
					InputDevice device = InputDevice.getDevice(deviceIds[i]);
					// A device is added only if all of its SOURCE_JOYSTICK bits are set and it is
					// not already known. The connected event is therefore sent once per device. A
					// device gone since the ID list was read is null and skipped.
					if (device != null && InputDevice.SOURCE_JOYSTICK == (device.getSources() & InputDevice.SOURCE_JOYSTICK) && getController(deviceIds[i]) == null) 
					{
						final GameController controller = new GameController(device);
						mControllers.add(controller);	
						
						final int connID = deviceIds[i];
						final int connType = controller.mType;
						Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() 
				        {
				       		public void run() 
				       		{
				       			GameControllerInput.nativeGamepadConnected(connID, connType);
				       		}
				        });
						
						_log("Device added: " + controller.mDevice.getName() + " "+connID+" "+connType+" sources = "+device.getSources() );
					}
				}
				
				/*
				 * Remove the first known controller whose device is no longer connected
				 */
				for (int i = 0 ; i < mControllers.size() ; ++i) 
				{
					GameController controller = mControllers.get(i);
					if(controller == null) continue;
					
					boolean found = false;
					
					for (int j = 0 ; ( deviceIds != null && j < deviceIds.length ) ; ++j) 
					{
						if(controller.getId() == deviceIds[j])
						{
							found = true;
							break;
						}
					}
					
					if( !found )
					{
						final int connID = controller.getId();
						final int connType = controller.mType;
						Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() 
				        {
				       		public void run() 
				       		{
				       			GameControllerInput.nativeGamepadDisconnected(connID, connType);
				       		}
				        });
						_log("Device removed: " + controller.getName());
						// Returning right after one removal avoids index shifting in this loop. If
						// two devices vanish, the second is reported on a later poll, about 2000
						// ms afterwards.
						mControllers.remove(i);
						return;
					}
				}
			} 
			catch (Exception ex) 
			{
			}
		}
	}

	
	public void setContext(Context pContext){
		// The context must be an Activity, otherwise the cast throws.
		activity = (Activity)pContext;
	}
	
	
	
}
