package com.eldetix.rt.screens;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Shown when the story fades out at its end; a click anywhere leads back to the main menu.
 */
public class Credits extends StageScreen {

	@Override
	protected void build(Table table) {
		table.add(new Label("Made with libGDX", skin, "default")).row();
		table.add(new Label("Thank you for playing", skin, "default")).padBottom(30).row();
		table.add(new Label("Click to return to the menu", skin, "default"));
		getStage().addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				((Game) Gdx.app.getApplicationListener()).setScreen(new MainMenu());
			}
		});
	}
}
