package com.eldetix.rt.entities;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.maps.MapLayer;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.eldetix.rt.controllers.CameraController;
import com.eldetix.rt.controllers.StoryController;

import java.util.ArrayList;
import java.util.List;

import org.xguzm.pathfinding.gdxbridge.NavigationTiledMapLayer;
import org.xguzm.pathfinding.grid.GridCell;
import org.xguzm.pathfinding.grid.finders.ThetaStarGridFinder;

/**
 * The base class for our movable entities(the player and the non-player objects). This class extends
 * the Sprite class so that it can be drawn in the map. The basic movement is performed by the movable object
 * by calling it's update() method; the entities move straight towards each waypoint of their path
 */
public class Movable extends Sprite {

	/**
	 * Instances
	 */
	ThetaStarGridFinder<GridCell> finder;
	NavigationTiledMapLayer nav;

	/**
	 * Basic movement variables
	 */
	private Vector2 velocity = new Vector2();
	/**
	 * increment is never assigned here, so it stays 0 unless set elsewhere.
	 */
	private float speed = 120f, gravity = 60f * 1.8f, increment, animationTime = 0f;
	private Texture standTexture;
	private String blockedKey = "blocked";
	private Vector2 waypointPath = null;
	private List<GridCell> path = null;

	/**
	 * Animation variables and code
	 */
	public static final int
			STILL = 1,
			UP = 2,
			DOWN = 3,
			LEFT = 4,
			RIGHT = 5;

	private int currentDirection = STILL;
	private boolean calculateDirection = true;
	private Animation currentAnimation, left, right, up, down, still;

	/**
	 * Animation Action related objects
	 */
	private boolean animatingAct = false, animationActSet = false;
	private String animationAct = null;
	private Animation actAnimation = null;
	private TextureAtlas animationAtlas = null;

	/**
	 * Map related variables
	 */
	private TiledMapTileLayer collisionLayer = (TiledMapTileLayer)(StoryController.getInstance().getMap().getLayers().get("collision"));

	/**
	 * Camera related variables
	 */
	private OrthographicCamera camera = CameraController.getInstance().getCamera();

	public Movable(TextureAtlas atlas) {
		// The atlas must contain regions named still, left, right, up and down.
		super(new Sprite(atlas.findRegion("still")));

		// Movement animations
		this.still = new Animation(1f / 2f, atlas.findRegions("still"));
		this.left = new Animation(1f / 6f, atlas.findRegions("left"));
		this.right = new Animation(1f / 6f, atlas.findRegions("right"));
		this.up = new Animation(1f / 6f, atlas.findRegions("up"));
		this.down = new Animation(1f / 6f, atlas.findRegions("down"));

		// Set animation loops for movement
		this.still.setPlayMode(Animation.PlayMode.LOOP);
		this.left.setPlayMode(Animation.PlayMode.LOOP);
		this.right.setPlayMode(Animation.PlayMode.LOOP);
		this.up.setPlayMode(Animation.PlayMode.LOOP);
		this.down.setPlayMode(Animation.PlayMode.LOOP);
		// Until the first walk, the entity stands on the still animation it is drawn with.
		this.currentAnimation = still;
	}

	public void setNav(MapLayer navLayer) {
		// Throws ClassCastException unless the layer really is a NavigationTiledMapLayer.
		nav = (NavigationTiledMapLayer) navLayer;
	}

	/**
	 * re-initialize algorithm finder and nav
	 */
	public void resetMap(){
		finder = StoryController.getInstance().getFinder();
		nav = StoryController.getInstance().getNav();
	}

	public NavigationTiledMapLayer getNav(){
		return  nav;
	}

	/**
	 * Updates the object with a delta capped at one 60 fps frame, then draws it
	 */
	@Override
	public void draw (Batch batch) {
		float delta = Gdx.graphics.getDeltaTime();
		// Capping delta at 1/60 s keeps a long frame from moving the sprite past its waypoint in
		// one step.
		update(Math.min(delta, 1 / 60f));
		super.draw(batch);
	}

	/**
	 * Picks the animation from whichever axis dominates; ties go horizontal, and zero counts as
	 * right or up. Needs a non-null waypoint.
	 */
	public float calculateDirection() {
		float angle = (float) Math.atan2(waypointPath.y - getY(), waypointPath.x - getX());
		float angleX = (float) Math.cos(angle);
		float angleY = (float) Math.sin(angle);

		// Determines the best direction for our player
		if (Math.abs(angleX) >= Math.abs(angleY)) {
			if (angleX >= 0) {
				currentAnimation = right;
			} else {
				currentAnimation = left;
			}
		} else {
			if (angleY >= 0) {
				currentAnimation = up;
			} else {
				currentAnimation = down;
			}
		}

		return 0f;
	}

	/**
	 * This method will be our run method for the players and the objects in the
	 * map. It either plays a pending action animation, or moves the object towards
	 * its current waypoint, taking the next waypoint from the path when needed.
	 */
	public void update (float delta) {
		float oldX, oldY;

		// Set the action animation of our character here
		if(animatingAct) {
			if( actAnimation == null ){
				// The act atlas is loaded once per act name and kept in actAnimation; the atlas of
				// the act it replaces is disposed.
				if (animationAtlas != null) {
					animationAtlas.dispose();
				}
				animationAtlas = new TextureAtlas("img/characters/" + animationAct + ".pack");
				actAnimation = new Animation(1f / 12f, animationAtlas.findRegions(animationAct));
			}

			actAnimation.setPlayMode(Animation.PlayMode.NORMAL);
			animationTime += delta;
			// Played once without looping; the flag clears when the last frame time is passed.
			setRegion(actAnimation.getKeyFrame(animationTime));

			if( actAnimation.isAnimationFinished(animationTime) ) {
				animatingAct = false;
			}
		} else {
			if (this.getWaypointPath() == null) {
				if (isPathEmpty()) {
					return;
				} else {
					// Path cells are converted to world units at 15 per cell, e.g. cell (4, 2)
					// becomes (60, 30).
					this.setWaypointPath( new Vector2( path.get(0).getX() * 15, path.get(0).getY() * 15 ) );
					path.remove(0);

					if( isPathEmpty() ) {
						// An emptied path is nulled so isPathEmpty short-circuits next frame.
						path = null;
					}
				}
			}

			oldX = getX();
			oldY = getY();

			// Exit if there are no waypoint paths to take
			if (this.waypointPath == null) {
				calculateDirection = true;
				this.setX(getX());
				this.setY(getY());
			} else { // Used to start the movements of our characters
				float angle = (float) Math.atan2(waypointPath.y - getY(), waypointPath.x - getX());

				// Apply velocity based on angle
				velocity.x = (float) (Math.cos(angle) * speed);
				velocity.y = (float) (Math.sin(angle) * speed);

				setPosition(getX() + (velocity.x * delta), getY() + (velocity.y * delta));

				// Determines if an x, y movable object has hit it's destination
				if (isWaypointReached(delta)) {
					// Set out Movable object to the last waypoint
					setPosition(waypointPath.x, waypointPath.y);

					// Reset the velocity of the Movable
					velocity.x = 0;
					velocity.y = 0;

					// Reset our waypoint and tell the update function to redo's it's listening
					waypointPath = null;
					setRegion(currentAnimation.getKeyFrame(0));
					// Stopping freezes on frame 0 and switches to NORMAL play so the walk cycle
					// does not continue.
					currentAnimation.setPlayMode(Animation.PlayMode.NORMAL);
					calculateDirection = true;
				} else {
					// The Movable object will calculate the want way to go
					// based on the angle of the given path
					if (calculateDirection) {
						calculateDirection();
						currentAnimation.setPlayMode(Animation.PlayMode.LOOP);
						calculateDirection = false;
					}

					// If we're already walking down the path, we continue our current path
					animationTime += delta;
					setRegion(currentAnimation.getKeyFrame(animationTime));
				}

				// Determines if two moving objects collide
				if (doesCollide()) {
					// The player character runs into a non-player character
					setPosition(oldX, oldY);
					velocity.x = 0;
					velocity.y = 0;

					// Reset our waypoint and tell the update function to redo's it's listening
					waypointPath = null;
					setRegion(currentAnimation.getKeyFrame(0));
					currentAnimation.setPlayMode(Animation.PlayMode.NORMAL);
					calculateDirection = true;
				}
			}
		}
	}

	/**
	 * Determines if the x, y position of the Movable object has reached it's destination.
	 * The distance covered in one step (speed * delta) is used as the tolerance, so the
	 * sprite does not overshoot and stutter around the waypoint
	 */
	public boolean isWaypointReached (float delta) {
		// Tolerance is one step length; at speed 120 and delta 1/60 that is 2 units on each axis.
		return Math.abs(waypointPath.x - this.getX()) <= speed * delta && Math.abs(waypointPath.y - this.getY()) <= speed * delta;
	}

	/**
	 * This method will get the x, y cell location within the collision layer and
	 * determine whether a tile occupies it.
	 */
	private boolean isCellBlocked (float x, float y) {
		// Converts world position to tile indices by truncation; the cell is blocked when a tile
		// is present there.
		TiledMapTileLayer.Cell cell = collisionLayer.getCell((int)(x / collisionLayer.getTileWidth()), (int)(y / collisionLayer.getTileHeight()));

		return cell != null && cell.getTile() != null;
	}

	public boolean doesCollide() {
		return false;
	}

	public boolean collidesRight () {
		// Samples the edge every increment units; with increment at 0 this loop never ends.
		for (float step = 0; step <= getHeight(); step += increment)
			if (isCellBlocked(getX() + getWidth(), getY() + step))
				return true;
		return false;
	}

	public boolean collidesLeft () {
		for (float step = 0; step <= getHeight(); step += increment)
			if (isCellBlocked(getX(), getY() + step))
				return true;
		return false;
	}

	public boolean collidesTop () {
		for (float step = 0; step <= getWidth(); step += increment)
			if (isCellBlocked(getX() + step, getY() + getHeight()))
				return true;
		return false;
	}

	public boolean collidesBottom () {
		for (float step = 0; step <= getWidth(); step += increment)
			if (isCellBlocked(getX() + step, getY()))
				return true;
		return false;
	}

	public Vector2 getVelocity() {
		return velocity;
	}

	public void setVelocity(Vector2 velocity) {
		this.velocity = velocity;
	}

	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public float getGravity() {
		return gravity;
	}

	public void setGravity(float gravity) {
		this.gravity = gravity;
	}

	public TiledMapTileLayer getCollisionLayer() {
		return collisionLayer;
	}

	public void setCollisionLayer(TiledMapTileLayer collisionLayer) {
		this.collisionLayer = collisionLayer;
	}

	public Vector2 calculateWayPoint (int screenX, int screenY, int pointer, int button) {
		// x, y vector map coordinates
		int pickedTileX, pickedTileY;

		// If we're traveling in a direction and we tap
		// the map once more, we need to stop and then travel elsewhere
		velocity.x = 0;
		velocity.y = 0;
		Vector3 touch = new Vector3(screenX, screenY, 0);

		// Returns an (x,y) vector for our map
		camera.unproject(touch);

		// Multiply by an identity matrix
		touch.mul(new Matrix4());
		pickedTileX = (int) touch.x;
		pickedTileY = (int) touch.y;

		// Assign the Movable object their waypoint path to start traveling
		setWaypointPath( new Vector2(pickedTileX, pickedTileY) );

		// Return the new waypoint path
		return waypointPath;
	}

	public void setWaypointPath (Vector2 wayPointPath) {
		this.waypointPath = wayPointPath;
	}

	public Vector2 getWaypointPath() {
		return waypointPath;
	}

	public boolean isPathEmpty() {
		return path == null || path.size() == 0;
	}

	public synchronized void calculatePath(int startX, int startY, int endX, int endY) {
		try {
			// Calculate our path from one part of our map to the next
			List<GridCell> foundPath = finder.findPath(startX, startY, endX, endY, nav);

			// A fresh list replaces the old path, so the caller's finder result is not changed by
			// removals in update.
			path = new ArrayList<GridCell>(16);
			for( GridCell cell : foundPath ) {
				path.add(cell);
			}
		} catch (Exception ignored) { }
	}

	public void setPath(Vector2 wayPointPath) {
		if( wayPointPath == null ) {
			this.path = null;
		} else {
			// Start and goal are converted to cells at 15 units per cell, e.g. x 95 becomes cell
			// 6.
			calculatePath( (int)(getX() / 15f), (int)(getY()/ 15f), (int)(wayPointPath.x / 15f), (int)(wayPointPath.y / 15f) );
		}
	}

	public List<GridCell> getPath() {
		return path;
	}

	public void setCalculatedPath(List<GridCell> path) {
		this.path = path;
	}

	public Animation getCurrentAnimation() {
		return currentAnimation;
	}

	public void setCurrentAnimation(String currentAnimation) {
		// Unknown names keep the previous animation, at first the still one.
		if( "left".equalsIgnoreCase(currentAnimation) )
			this.currentAnimation = left;
		else if( "right".equalsIgnoreCase(currentAnimation) )
			this.currentAnimation = right;
		else if( "up".equalsIgnoreCase(currentAnimation) )
			this.currentAnimation = up;
		else if( "down".equalsIgnoreCase(currentAnimation) )
			this.currentAnimation = down;

		setRegion(this.currentAnimation.getKeyFrame(0));
	}

	public void setAnimationAct(String act) {
		// The act runs from its first frame on the next update and pauses path movement until it
		// finishes; a new act name loads its own animation.
		if (!act.equals(this.animationAct)) {
			this.actAnimation = null;
		}
		this.animatingAct = true;
		this.animationAct = act;
		this.animationTime = 0f;
	}

	public boolean isAnimatingAct() {
		return animatingAct;
	}

	public void setAnimatingAct(boolean animatingAct) {
		this.animatingAct = animatingAct;
	}
}
