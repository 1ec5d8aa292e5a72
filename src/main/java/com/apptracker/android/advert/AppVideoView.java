/*
 * A VideoView tied to one ad that remembers where playback paused, so onPause and onResume carry
 * on from that point. It also holds a MediaPlayer handed in from outside and reads the skip delay
 * from the ad.
 */
package com.apptracker.android.advert;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

import com.apptracker.android.module.AppAd;

public class AppVideoView extends VideoView {
	private final AppAd ad;
	private MediaPlayer mediaPlayer;
	private int lastPausedPosition; // ms

	public AppVideoView(Context context, AppAd ad) {
		super(context);
		this.ad = ad;
	}

	public MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	public void setMediaPlayer(MediaPlayer mediaPlayer) {
		this.mediaPlayer = mediaPlayer;
	}

	public int getLastPausedPosition() {
		return lastPausedPosition;
	}

	public void setLastPausedPosition(int position) {
		lastPausedPosition = position;
	}

	// seconds after which the ad lets the viewer skip
	public int getSkipAllowTime() {
		return ad.getAllowSkip();
	}

	public void onPause() {
		lastPausedPosition = getCurrentPosition();
		pause();
	}

	/**
	 * Seeks before starting, so a view that was never paused starts again at 0 ms.
	 */
	public void onResume() {
		seekTo(lastPausedPosition);
		start();
	}
}
