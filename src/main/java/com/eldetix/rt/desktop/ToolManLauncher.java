package com.eldetix.rt.desktop;

import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;
import com.eldetix.rt.toolman.ToolMan;

/**
 * Starts ToolMan, the console profile editor, in the desktop backend (its presets load the
 * profile's map, which needs OpenGL). It reads its menu choices from standard input.
 */
public class ToolManLauncher {

	public static void main(String[] args) {
		LwjglApplicationConfiguration config = new LwjglApplicationConfiguration();
		config.title = "ToolMan";
		config.width = 600;
		config.height = 450;
		new LwjglApplication(new ToolMan(), config);
	}
}
