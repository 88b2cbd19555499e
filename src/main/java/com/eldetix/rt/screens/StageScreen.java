package com.eldetix.rt.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

/**
 * A screen that is only a centred table of widgets on a stage of its own, in the skin
 * data/uiskin.json; the stage takes the input while the screen shows.
 */
abstract class StageScreen implements Screen {

	private Stage stage;
	protected Skin skin;

	/** Fills the centred table. */
	protected abstract void build(Table table);

	@Override
	public void show() {
		stage = new Stage();
		skin = new Skin(Gdx.files.internal("data/uiskin.json"));
		Table table = new Table();
		table.setFillParent(true);
		table.add(new Label("RT", skin, "default")).padBottom(30).row();
		build(table);
		stage.addActor(table);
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
