package com.eldetix.rt.entities;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.math.Vector2;

/**
 * Singleton player object. Movement is handled by Movable; this class adds
 * pausing during interactions, the player's tag and collision bookkeeping.
 */
public class Player extends Movable {
	/**
	 * Singleton instance
	 */
	private static Player instance;

	/**
	 *  Player texture
	 */
	private static TextureAtlas playerAtlas;

	/**
	 * Camera related variables
	 */
	private OrthographicCamera camera;

	/**
	 * Dialog Selection Boolean value
	 */
	private boolean pauseForInteraction = false;

	/**
	 * Player Sprite Variables
	 */
	private String tag = "player";
	private String checkCollideWith = null;

	/**
	 * Player animation variables
	 */
	private float animationTime = 0f;

	/**
	 * Map related variables
	 */
	private TiledMapTileLayer collisionLayer;

	/**
	 * Must run before getInstance, which otherwise returns null; each call builds a new player and
	 * atlas.
	 */
	public static synchronized void setInstance () {
		// Player sprite creation code
		playerAtlas = new TextureAtlas("img/characters/player.pack");
		instance = new Player();
	}

	public static Player getInstance () {
		return instance;
	}

	private Player() {
		super(playerAtlas);
		// Sets the size to its current value, taken from the still region.
		setSize(getWidth(), getHeight());
		resetMap();
	}


	//Determine if player interacting
	public boolean getPauseForInteraction(){
		return pauseForInteraction;
	}

	public void setPauseForInteraction(boolean pauseForInteraction){
		this.pauseForInteraction = pauseForInteraction;
	}

	public void update (float delta) {
		// While paused for an interaction, neither movement nor action animations advance.
		if(!pauseForInteraction) {
			super.update(delta);
		}
	}

	/**
	 * Collision checks between movables are disabled; always returns false
	 */
	@Override
	public boolean doesCollide() {
		return false;
	}

	public String getTag(){
		return tag;
	}

	public void setTag(String tag){ this.tag = tag; }

	/**
	 * Calculates the player's path towards the given waypoint
	 */
	@Override
	public void setPath(Vector2 wayPointPath) {
		super.setPath(wayPointPath);
	}

	public String getCheckCollideWith() {
		return checkCollideWith;
	}

	public void setCheckCollideWith(String checkCollideWith) {
		this.checkCollideWith = checkCollideWith;
	}
}
