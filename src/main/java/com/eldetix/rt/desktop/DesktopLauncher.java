package com.eldetix.rt.desktop;

import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;
import com.eldetix.rt.RTGame;

/**
 * Starts the game in a desktop window of the 600 by 450 size the rooms are laid out for.
 */
public class DesktopLauncher {

	public static void main(String[] args) {
		LwjglApplicationConfiguration config = new LwjglApplicationConfiguration();
		config.title = "RT";
		config.width = 600;
		config.height = 450;
		new LwjglApplication(new RTGame(), config);
	}
}
