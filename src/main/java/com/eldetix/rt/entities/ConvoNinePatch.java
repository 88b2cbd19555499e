package com.eldetix.rt.entities;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;

/**
 *
 *  Singleton class that is a 9Patch object for Conversation elements
 */
public class ConvoNinePatch extends NinePatch {
	
	private static ConvoNinePatch instance;

	/**
	 * Borders are 8 pixels on each side; only the middle region stretches.
	 */
	private ConvoNinePatch() {
		super(new Texture("img/convo-skin.png"), 8, 8, 8, 8);
	}

	/**
	 * Lazily created on first call and not synchronized, so call it from the render thread only.
	 */
	public static ConvoNinePatch getInstance() {
		if (instance == null)
			instance = new ConvoNinePatch();
		return instance;
	}

} // end class ConvoNinePatch
