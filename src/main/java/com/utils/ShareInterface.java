package com.utils;

import android.app.Activity;

/**
 * Keeps what sharing needs: the activity, the share helper and the file-provider authority.
 */
public class ShareInterface {
	private static ShareInterface _instance = null;
	private Activity mActivity = null;
	private IShareHelper mShareHelper = null;
	private String mFileProviderAuthority = "";

	public static ShareInterface getInstance() {
		if (_instance == null) {
			_instance = new ShareInterface();
		}
		return _instance;
	}

	/**
	 * fileProviderResId names the string resource that holds the file-provider authority.
	 */
	public void Init(Activity activity, IShareHelper shareHelper, int fileProviderResId) {
		mActivity = activity;
		mShareHelper = shareHelper;
		mFileProviderAuthority = activity.getResources().getString(fileProviderResId);
	}
}
