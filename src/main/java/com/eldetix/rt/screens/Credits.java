package com.eldetix.rt.screens;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Shown when the story fades out at its end; a click anywhere leads back to the main menu.
 */
public class Credits implements Screen {

	private Stage stage;
	private Skin skin;

	@Override
	public void show() {
		stage = new Stage();
		skin = new Skin(Gdx.files.internal("data/uiskin.json"));
		Table table = new Table();
		table.setFillParent(true);
		table.add(new Label("RT", skin, "default")).padBottom(30).row();
		table.add(new Label("Made with libGDX", skin, "default")).row();
		table.add(new Label("Thank you for playing", skin, "default")).padBottom(30).row();
		table.add(new Label("Click to return to the menu", skin, "default"));
		stage.addActor(table);
		stage.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				((Game) Gdx.app.getApplicationListener()).setScreen(new MainMenu());
			}
		});
		Gdx.input.setInputProcessor(stage);
	}

	@Override
	public void render(float delta) {
		Gdx.gl.glClearColor(0, 0, 0, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		stage.act(delta);
		stage.draw();
	}

	@Override
	public void resize(int width, int height) {
		stage.getViewport().update(width, height, true);
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void hide() {
		dispose();
	}

	@Override
	public void dispose() {
		stage.dispose();
		skin.dispose();
	}

	public Stage getStage() {
		return stage;
	}
}
