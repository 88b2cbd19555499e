/*
 * Android entry point: when the activity is created, it runs the shared RTGame on libGDX's Android
 * backend with a default configuration and no settings changed.
 */
package com.eldetix.rt.android;

import android.os.Bundle;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.eldetix.rt.RTGame;

/**
 * Starts the game on Android.
 */
public class AndroidLauncher extends AndroidApplication {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
		initialize(new RTGame(), config);
	}
}
