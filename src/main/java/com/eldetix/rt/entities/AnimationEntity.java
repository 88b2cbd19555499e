package com.eldetix.rt.entities;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * This class creates animation items from a sprite sheet, splitting it
 * into frames and playing them back as a looping animation.
 *
 */
public class AnimationEntity {

	private Texture sheet;
	private TextureRegion[] frames;
	private Animation animation;
	private float stateTime;
	private String tag;

	/**
	 * Constructor
	 *
	 * Storing animation spreadsheet and applying to the
	 * member variables of this class.
	 *
	 * @param animationSourcePath file location where image spreadsheet is located
	 */
	public AnimationEntity(String animationSourcePath, int numberOfFrameRows, int numberOfFrameColumns, float fps) {
		sheet = new Texture(Gdx.files.internal(animationSourcePath));
		// Integer division drops any remainder, so a sheet whose size is not a multiple of the
		// grid loses its right and bottom edge pixels.
		TextureRegion[][] tmp = TextureRegion.split(sheet, sheet.getWidth()
						/ numberOfFrameColumns, sheet.getHeight() / numberOfFrameRows);
		frames = new TextureRegion[numberOfFrameColumns * numberOfFrameRows];
		int index = 0;

		// Frames are flattened row by row, left to right, which fixes the playback order; fps is
		// passed as the frame duration in seconds.
		for (int i = 0; i < numberOfFrameRows; i++) {
			for (int j = 0; j < numberOfFrameColumns; j++) {
				frames[index++] = tmp[i][j];
			}
		}

		animation = new Animation(fps, frames);
	}

	public TextureRegion getCurrentFrame() {
		// Looping playback: once stateTime passes the last frame it wraps back to the first.
		return animation.getKeyFrame(stateTime, true);
	}

	public void incrementStateTime() {
		// Advances by the real frame delta, so call it once per rendered frame or playback speeds
		// up.
		stateTime += Gdx.graphics.getDeltaTime();
	}

	public String getTag() {
		return tag;
	}

	public Texture getSheet() {
		return sheet;
	}

	public void setSheet(Texture sheet) {
		this.sheet = sheet;
	}

	public TextureRegion[] getFrames() {
		return frames;
	}

	public void setFrames(TextureRegion[] frames) {
		this.frames = frames;
	}
}
