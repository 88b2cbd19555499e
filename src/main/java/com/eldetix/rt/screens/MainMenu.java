package com.eldetix.rt.screens;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Title screen: the game's name and a button that opens the room of the saved profile.
 */
public class MainMenu extends StageScreen {

	@Override
	protected void build(Table table) {
		TextButton playButton = new TextButton("Play", skin, "default");
		playButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				((Game) Gdx.app.getApplicationListener()).setScreen(new Play());
			}
		});
		table.add(playButton).width(160).height(40);
	}
}
