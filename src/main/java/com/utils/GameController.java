/*
 * Wraps an input device and classifies it once, at construction. A device name containing
 * PLAYSTATION(R)3, compared case-insensitively, gives CONTROLLER_ID_PS3; any other device gives
 * CONTROLLER_ID_JOYSTICK. A null device is accepted: it keeps the joystick type, and the getters
 * then return -1 and Unknown.
 */
package com.utils;

import android.os.Build;
import android.util.Log;
import android.view.InputDevice;

class GameController {
	
	// Unknown controller
    public static final int CONTROLLER_ID_UNKNOWN = 0;
    
    // Our controllers
    public static final int CONTROLLER_ID_PS3 = 1;

    // Joystick controller
    public static final int CONTROLLER_ID_JOYSTICK = 6;   
    
    // PS3 Controller
    public static final String KEYPAD_PS3_CONTROLLER = "PLAYSTATION(R)3";
    
    public InputDevice mDevice;
    public int mType;

    public GameController(InputDevice device) {
    	mDevice = device;
    	mType = CONTROLLER_ID_JOYSTICK;
    	// The name check runs only on API 9 and later and only for a non-null device; otherwise
    	// mType stays at the joystick type.
    	if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) && (mDevice != null))
    	{
    		if (device.getName().toLowerCase().contains(KEYPAD_PS3_CONTROLLER.toLowerCase())) {
        		Log.i("xgame", "java - controller found - KEYPAD_PS3_CONTROLLER");
        		mType = CONTROLLER_ID_PS3;
    		}
    	}
    }
    
    public int getId() {
        if (mDevice != null) {
        	return mDevice.getId();
        }
        else {
        	return -1;
        }
    }

    public String getName() {
        if (mDevice != null) {
        	return mDevice.getName();
        }
        else {
        	return "Unknown";
        }
    }    
}
