package com.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.cocos2dx.lib.Cocos2dxActivity;

public class HttpGet
{
	private static HttpGet _instance = null;
	private void _log(String msg)
	{
		if (mIsDebugMode) 
		{
			Log.i("game", "HttpGet - " + msg);
		}
	}
	public static HttpGet getInstance()
	{
		if(_instance==null)
		{
			_instance = new HttpGet();
		}
		return _instance;
	}
	
	public native void onFileDownloadFinished(int id, byte[] data);
	
	private boolean mIsDebugMode = false;
	
	/**
	 * If there is no activity, the result is silently dropped and the native side never hears
	 * back.
	 */
	private void onFileDownloadedCb(final int _id, final byte[] _data)
	{
		_log("onFileDownloadedCb id= " + _id + "  size= " + (_data == null?0:_data.length));
		// deliver the result on the GL thread
		if(Cocos2dxActivity.getActivity() != null)
		Cocos2dxActivity.getActivity().runOnGLThread(new Runnable() {
			public void run()
            {
				HttpGet.this.onFileDownloadFinished(_id, _data);
            }
		});
	}
	
    public void download(final int _id,final String _link)
    {
    	_log("id = " + _id + " link = " + _link);
    	// A null link fails without starting a thread.
    	if(_link==null)
    	{
    		onFileDownloadedCb(_id, null);
    	}
    	else
    	{
	        new Thread(new Runnable() {
			   @Override			
			   public void run() {
			        URL url = null;
			   		int nSize = -1;
			   		
					BufferedInputStream in = null;
					ByteArrayOutputStream bt = null;

					boolean isDataCallBack = false;
					try
					{   
						url = new URL(_link);

				   		//check size on android
				   		URLConnection urlConn = url.openConnection();
				   		// getContentLength returns -1 when the size is unknown; it is only logged,
				   		// never used to bound the read.
				   		nSize = urlConn.getContentLength();
				   		
				   		if (nSize < 0)
				   		{
				   			_log("Could not get the size");
				   		}
				   		else
				   		{
				   			_log("size: " + nSize);
				   		}
		   		
						in = new BufferedInputStream(urlConn.getInputStream());
						bt = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int len = 0;
						
						while((len = in.read(buffer, 0, buffer.length)) != -1)  
						{
							bt.write(buffer, 0, len);
					    }
					}
					catch(MalformedURLException ex)
					{
						_log("MalformedURLException ex - " + ex.toString());
					}
					catch(IOException ex2)
					{
						_log("IOException ex2 - " + ex2.toString());
						// A read cut short is a failed download, not a shorter file.
						bt = null;
					}
					finally
					{
						if (in != null) 
						{
					       try {
					    	   in.close();
					       }
					       catch(IOException ex3)
					       {
					    	   _log("IOException ex3 - " + ex3.toString());
					       }
						}
						// bt is left only after a whole read, so only complete data is delivered.
						if (bt != null) 
						{
							isDataCallBack = true;
							try {
								onFileDownloadedCb(_id, bt.toByteArray());
								bt.close();
							}
							catch(IOException ex4)
							{
								_log("IOException ex4 - " + ex4.toString());
							}
						}
					}
					// Reached when the URL was malformed, or opening the connection or reading the
					// body failed, so bt is null. The failure is reported under the request's id.
					if (isDataCallBack == false) 
					{
						onFileDownloadedCb(_id, null);
					}

			   }
	        }).start();
    	}
    }
}
