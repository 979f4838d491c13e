package com.utils;

import android.content.Context;
import android.media.AudioManager;

/**
 * Pauses and resumes the game's audio with the activity: onPause gives up the music audio focus,
 * onResume takes it again.
 */
public class AudioHelper implements AudioManager.OnAudioFocusChangeListener {
	private static AudioHelper _instance = null;
	private Context mContext = null;

	public static AudioHelper getInstance() {
		if (_instance == null) {
			_instance = new AudioHelper();
		}
		return _instance;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public void onPause() {
		getAudioManager().abandonAudioFocus(this);
	}

	public void onResume() {
		getAudioManager().requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
	}

	private AudioManager getAudioManager() {
		return (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
	}
}
