/*
 * Loads one sound resource into a SoundPool at construction and plays it on demand.
 */
package com.elronix.sdkdemo.notification;

import android.content.Context;
import android.media.SoundPool;

public class SoundManager {

	private final SoundPool soundPool = new SoundPool.Builder().build();
	private final int sound;

	public SoundManager(Context context, int soundResId) {
		sound = soundPool.load(context, soundResId, 0);
	}

	public void play() {
		// Plays at full volume on both channels, with priority 0, no loop and normal rate.
		soundPool.play(sound, 1, 1, 0, 0, 1);
	}
}
