package com.eldetix.rt;

import com.badlogic.gdx.Game;
import com.eldetix.rt.controllers.ProfileController;
import com.eldetix.rt.screens.MainMenu;

/**
 * The game: loads the saved profile, which the story controllers read, and opens the main menu.
 */
public class RTGame extends Game {

	@Override
	public void create() {
		ProfileController.getInstance().retrieveProfile();
		setScreen(new MainMenu());
	}
}
