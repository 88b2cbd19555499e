/*
 * Builds and runs the playable world of a tiled map: loadObjects reads the map's "objects" layer
 * into named moveable characters and static objects, gives each static object a Box2D static body,
 * and applies the story's setup entries. The helper methods turn Tiled rectangle properties into
 * button offsets and interaction points, and switch 15-unit navigation cells walkable or blocked
 * under objects. As the input processor, touchDown converts a tap into a walk target for the
 * player, then queries the Box2D world around it. The query callback reads each body's ObjectMeta
 * to find the matching object and hands it to the stage as an interaction. setWorld and setMap
 * must be called before loadObjects, which reads both the world and the map.
 */
package com.eldetix.rt.controllers;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.maps.MapObject;
import com.badlogic.gdx.maps.MapProperties;
import com.badlogic.gdx.maps.objects.RectangleMapObject;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.QueryCallback;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;
import com.eldetix.rt.entities.InteractOffset;
import com.eldetix.rt.entities.NonPlayerObject;
import com.eldetix.rt.entities.ObjectMeta;
import com.eldetix.rt.entities.Player;
import com.eldetix.rt.entities.StaticNonPlayerObject;
import com.eldetix.rt.screens.MainMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xguzm.pathfinding.gdxbridge.NavigationTiledMapLayer;
import org.xguzm.pathfinding.grid.GridCell;

public class WorldController implements InputProcessor {

	/**
	 * Stays null until setInstance runs, so getInstance callers depend on that call having been
	 * made first.
	 */
	private static WorldController	instance;
	private static float TILES_HORIZONTAL = 40;
	private static float TILES_VERTICAL = 30;
	/**
	 * While set, the next tap only ends the pause and clears interaction actors instead of moving
	 * the player.
	 */
	private boolean	pauseInput = false;
	/**
	 * While set, touchDown ignores every tap.
	 */
	private boolean	lockInput = false;
	private int		resumeCounter = 0;

	/**
	 * Keyed by the Tiled "name" property; a later moveable rectangle with an already known name
	 * adds a location to that character rather than creating a new one.
	 */
	private HashMap <String, NonPlayerObject> nonPlayerObjects;
	private HashMap <String, StaticNonPlayerObject> staticObjects;
	private Vector2 latestWayPoint = null;

	private TiledMap map;
	/**
	 * Bounds for accepted walk targets, overwritten in loadObjects as the map size in tiles times
	 * 15, so a 40 by 30 tile map gives 600 by 450, the same as these defaults.
	 */
	private int mapWidth=600; 
	private int mapHeight=450;

	private OrthographicCamera camera = CameraController.getInstance().getCamera();
	private World world;

	private WorldController () {

	}

	public synchronized static WorldController getInstance() {
		return instance;
	}

	public static void setInstance () {
		if (instance == null) {
			instance = new WorldController();
		}
	}

	public void loadStaticObjects () {

	}

	public void loadObjects () {

		// Clears bodies from any previous load so that reloading does not stack duplicate static
		// bodies in the world.
		destroyBodies();

		nonPlayerObjects = new HashMap <String, NonPlayerObject> ();
		staticObjects = new HashMap <String, StaticNonPlayerObject> ();
		ProfileController.getInstance();
		StoryController storyController = StoryController.getInstance();

		MapProperties prop = storyController.getMap().getProperties();

		mapWidth = prop.get("width", Integer.class) * 15;
		mapHeight = prop.get("height", Integer.class) * 15;

		JsonValue setupObjects = storyController.getSetupObjects();

		// With no objects layer both maps stay empty and the setup entries below are never
		// applied.
		if (map.getLayers().get("objects") == null)  {
			return;
		}
		// Load all NPCs and set interaction locations

		for (MapObject object: map.getLayers().get("objects").getObjects()) {
			if (object instanceof RectangleMapObject) {
				RectangleMapObject rectObject = (RectangleMapObject) object;
				Rectangle rect = rectObject.getRectangle();
				if (rectObject.getName() != null && 
						rectObject.getName().equalsIgnoreCase("moveable")) {
					// Several rectangles may share one name, each carrying a different "location"
					// key for the same character.
					String name = (String)rectObject.getProperties().get("name");
					if (nonPlayerObjects.get(name) != null) {
						NonPlayerObject nonPlayerObject = nonPlayerObjects.get(name);
						// do Location and Interaction position objects - can have multiple locations
						nonPlayerObject.getLocations().put((String) rectObject.getProperties().get("location"), rect);
						InteractOffset interactOffset = calculateActionButtonPosition(rectObject);
						nonPlayerObject.setActionButtonPosition(interactOffset);
						nonPlayerObject.getInteractPositions().put((String) rectObject.getProperties().get("location"), calculateInteractPosition(rectObject));
						nonPlayerObject.getInteractOffsets().put((String) rectObject.getProperties().get("location"), interactOffset);
					} else {
						String scaleXString = (String) rectObject.getProperties().get("scalex");
						String scaleYString = (String) rectObject.getProperties().get("scaley");
						// Used when scalex or scaley is absent or cannot be parsed.
						float scaleX = 2f;
						float scaleY = 3f;
						try {
							if (scaleXString != null) {
								scaleX = Float.parseFloat(scaleXString);
							}
							if (scaleYString != null) {
								scaleY = Float.parseFloat(scaleYString);
							}
						} catch (Exception e) {
							
						}
						NonPlayerObject nonPlayerObject = new NonPlayerObject(name, rect, scaleX, scaleY);
						nonPlayerObject.getLocations().put((String) rectObject.getProperties().get("location"), rect);
						nonPlayerObject.resetMap();
						try {
							// Boolean.parseBoolean returns false for a missing property, so
							// characters are interactable by default.
							boolean unInteractable = Boolean.parseBoolean((String)rectObject.getProperties().get("uninteractable"));
							nonPlayerObject.setUnInteractable(unInteractable);
						} catch (Exception e) {
							
						}
						try {
							// A missing or non-numeric speed throws NumberFormatException, which
							// is swallowed, leaving the speed the constructor set.
							int speed = Integer.parseInt((String)rectObject.getProperties().get("speed"));
							nonPlayerObject.setSpeed(speed);
						} catch (Exception e) {
							
						}
						InteractOffset interactOffset = calculateActionButtonPosition(rectObject);
						nonPlayerObject.setActionButtonPosition(interactOffset);
						nonPlayerObject.getInteractPositions().put((String) rectObject.getProperties().get("location"), calculateInteractPosition(rectObject));
						nonPlayerObject.getInteractOffsets().put((String) rectObject.getProperties().get("location"), interactOffset);
						nonPlayerObjects.put(name, nonPlayerObject);
					}
				}

				if (rectObject.getName() != null && 
						rectObject.getName().equalsIgnoreCase("static")) {
					String name = (String)rectObject.getProperties().get("name");
					StaticNonPlayerObject staticObject = new StaticNonPlayerObject(name, rect);
					String actionVerb = (String) rectObject.getProperties().get("action");
					if (actionVerb != null) {
						// An action of "dynamic" both sets the flag and is stored as the verb
						// itself.
						if ("dynamic".equalsIgnoreCase(actionVerb)) {
							staticObject.setDynamicActionVerb(true);
						}
						staticObject.setActionVerb(actionVerb);
					}
					// do Location and Interaction position objects - static only have one position
					staticObject.setInteractPosition(calculateInteractPosition(rectObject));
					staticObject.setInteractPositionDynamic(calculateInteractPositionDynamic(rectObject));
					staticObject.setActionButtonPosition(calculateActionButtonPosition(rectObject));
					staticObjects.put(name, staticObject);
					// Only static objects get Box2D bodies here, so only they can be hit by the
					// touch query from this load.
					createBodyInWorld (name, rect, "static");
				}

			}
		}

		// Initialize all NPCs 
		for (JsonValue setupObject: setupObjects) {
			// The lookups expect each setup name to match a moveable object read above; entries
			// set start location, dynamic flag and animation, default "down".
			nonPlayerObjects.get(setupObject.getString("name")).setLocation(setupObject.getString("location"));
			nonPlayerObjects.get(setupObject.getString("name")).setDynamic(setupObject.getBoolean("dynamic", false));
			nonPlayerObjects.get(setupObject.getString("name")).setCurrentAnimation(setupObject.getString("animation", "down"));
			nonPlayerObjects.get(setupObject.getString("name")).resetMap();
			// Runs after resetMap so the character's cells are blocked for the pathfinding of
			// others.
			setMovableUnwalkable(nonPlayerObjects.get(setupObject.getString("name")));
		}
	}

	public InteractOffset calculateActionButtonPosition(RectangleMapObject rectObject) {

		// Defaults used for any offset that fails to parse.
		int buttonX1Offset = -30;
		int buttonX2Offset = -30;
		int buttonY1Offset =  50;
		int buttonY2Offset = -40;
		// All four parses share one try, so the first failure keeps the defaults for it and every
		// later offset; for example a missing buttonY1Offset keeps the parsed X1 and X2 values but
		// the default Y1 and Y2.
		try {
			buttonX1Offset = Integer.parseInt((String)rectObject.getProperties().get("buttonX1Offset"));
			buttonX2Offset = Integer.parseInt((String)rectObject.getProperties().get("buttonX2Offset"));
			buttonY1Offset = Integer.parseInt((String)rectObject.getProperties().get("buttonY1Offset"));
			buttonY2Offset = Integer.parseInt((String)rectObject.getProperties().get("buttonY2Offset"));
		} catch (Exception e) {
			
		}
		return new InteractOffset(buttonX1Offset, buttonX2Offset, buttonY1Offset, buttonY2Offset);
	}

	/**
	 * Returns the rectangle's corner plus optional offsets; a rectangle at (100, 200) with
	 * interactPositionX "10" and interactPositionY "-5" gives (110, 195).
	 */
	public Vector2 calculateInteractPosition(RectangleMapObject rectObject) {
		float interactPositionX = 0;
		float interactPositionY = 0;
		try {
			interactPositionX = Integer.parseInt((String)rectObject.getProperties().get("interactPositionX"));
			interactPositionY = Integer.parseInt((String)rectObject.getProperties().get("interactPositionY"));
		} catch (Exception e) {
			
		}
		// If either offset fails to parse, the value already read is kept and the rest stay 0, so
		// the corner itself is used.
		interactPositionX += rectObject.getRectangle().x;
		interactPositionY += rectObject.getRectangle().y;

		return new Vector2(interactPositionX, interactPositionY);
	}

	public boolean calculateInteractPositionDynamic (RectangleMapObject rectObject) {
		boolean interactPositionValue = false;

		try {
			// A missing property yields false; a non-string value throws ClassCastException, which
			// is caught and also leaves false.
			interactPositionValue = Boolean.parseBoolean((String)rectObject.getProperties().get("interactPositionDynamic"));
		} catch (Exception e) {
			
		}

		return interactPositionValue;
	}

	/**
	 * Box2D places a body at its centre and setAsBox takes half extents, so a rectangle at (60,
	 * 90) sized 30 by 45 becomes a body at (75, 112.5) with half sizes 15 and 22.5.
	 */
	public void createBodyInWorld (String name, Rectangle r, String type) {
		BodyDef bodyDef = new BodyDef();
		bodyDef.position.set(r.x + r.width / 2, r.y + r.height / 2);
		// Every body is static whatever type is passed; the type only goes into the ObjectMeta
		// that the query callback reads.
		bodyDef.type = BodyDef.BodyType.StaticBody;

		PolygonShape shape = new PolygonShape();
		shape.setAsBox(r.width / 2, r.height / 2);

		Body body = world.createBody(bodyDef);
		body.createFixture(shape, 0.0f);
		body.setUserData(new ObjectMeta(name, type));

		// Box2D copies the shape into the fixture, so the shape can be disposed once the fixture
		// exists.
		shape.dispose();
	}

	public void destroyBodies () {
		// Bodies are copied into a separate array first so destroying them does not alter the
		// world's list while it is being walked.
		Array<Body> bodies = new Array<Body>(); 
		world.getBodies(bodies);

		for (Body body: bodies) {
			world.destroyBody(body);
		}
	}

	/**
	 * Frees the character's cells plus a one-cell border, then reloads the navigation map and
	 * resets the character's own map so paths pick up the change.
	 */
	public void setMovableWalkable (NonPlayerObject nonPlayerObject) {
		NavigationTiledMapLayer navLayer = StoryController.getInstance().getNav();
		// Positions are divided by 15 to get navigation cell indices, the same factor loadObjects
		// uses for the map size.
		int cellX = (int) (nonPlayerObject.getX() / 15);
		int cellY = (int) (nonPlayerObject.getY() / 15);

		int extraLimit = 1;
		List <GridCell>	walkables = getCellAndNeighbors(navLayer, cellX, cellY, nonPlayerObject.getWidth(), nonPlayerObject.getHeight(), extraLimit);
		for (GridCell walkableCell: walkables) {
				walkableCell.setWalkable(true);
		}
		StoryController.getInstance().loadNavigationMap();
		nonPlayerObject.resetMap();
	}

	public void setMovableUnwalkable (NonPlayerObject nonPlayerObject) {
		NavigationTiledMapLayer navLayer = StoryController.getInstance().getNav();
		int cellX = (int) (nonPlayerObject.getX() / 15);
		int cellY = (int) (nonPlayerObject.getY() / 15);

		int extraLimit = 0;
		List <GridCell> unWalkables = getCellAndNeighbors(navLayer, cellX, cellY, nonPlayerObject.getWidth(), nonPlayerObject.getHeight(), extraLimit);
		for (GridCell unWalkableCell: unWalkables) {
			// Dynamic characters leave their cells walkable.
			if (!nonPlayerObject.isDynamic()) {
				unWalkableCell.setWalkable(false);
			}
		}
	}

	public void setStaticUnwalkable (StaticNonPlayerObject staticObject) {
		NavigationTiledMapLayer navLayer = StoryController.getInstance().getNav();
		int cellX = (int) (staticObject.getPositionX() / 15);
		int cellY = (int) (staticObject.getPositionY() / 15);

		int extraLimit = 0;
		List <GridCell> unWalkables = getCellAndNeighbors(navLayer, cellX, cellY, staticObject.getWidth(), staticObject.getHeight(), extraLimit);
		for (GridCell unWalkableCell: unWalkables) {
			unWalkableCell.setWalkable(false);
		}
	}

	public void setStaticWalkable (StaticNonPlayerObject staticObject) {
		NavigationTiledMapLayer navLayer = StoryController.getInstance().getNav();
		int cellX = (int) (staticObject.getPositionX() / 15);
		int cellY = (int) (staticObject.getPositionY() / 15);

		int extraLimit = 0;
		List <GridCell> walkables = getCellAndNeighbors(navLayer, cellX, cellY, staticObject.getWidth(), staticObject.getHeight(), extraLimit);
		for (GridCell walkableCell: walkables) {
			walkableCell.setWalkable(true);
		}
	}

	/**
	 * Collects the cells covered by a width by height area starting at the origin cell, grown by
	 * extraLimit on every side; out-of-layer cells, returned as null, are skipped.
	 */
	public List<GridCell> getCellAndNeighbors(NavigationTiledMapLayer navLayer, int cellXOrigin, int cellYOrigin, float width, float height, int extraLimit) {
		int yStart = cellYOrigin - extraLimit;
		// Example: origin (3, 2), width 30, height 45, extraLimit 0 gives x 3 to 4 and y 2 to 4,
		// six cells; with extraLimit 1 it gives x 2 to 5 and y 1 to 5, twenty cells.
		int xLimit = (int)(width / 15) + cellXOrigin + extraLimit - 1;
		int yLimit = (int) (height / 15) + cellYOrigin + extraLimit - 1;

		List <GridCell> cells = new ArrayList <GridCell>();
		for (int cellX = cellXOrigin - extraLimit; cellX <= xLimit; cellX++) {
			for (int cellY = yStart; cellY <= yLimit; cellY++) {
				if (navLayer.getCell(cellX, cellY) != null) {
					cells.add(navLayer.getCell(cellX, cellY));
				}
			}
		}

		return cells;
	}

	/**
	 * Box2D calls reportFixture for each fixture overlapping the queried box; every branch returns
	 * false, which ends the query, so each tap handles at most one object.
	 */
	static QueryCallback callback = new QueryCallback() {

		@Override
		public boolean reportFixture(Fixture fixture) {
			Body body = fixture.getBody();

			ObjectMeta meta = (ObjectMeta) body.getUserData();
			String objectName = meta.getName();

			if (meta.getType().equalsIgnoreCase("static")) {
				StaticNonPlayerObject staticObject = WorldController.getInstance().getStaticObjects().get(objectName);
				if (staticObject.isDynamicActionVerb()) {
					staticObject.processDynamicAction();
					// A move-to-location action returns before the player's path is cleared, so
					// the player keeps walking to the tapped point.
					if (staticObject.getActionVerb().equalsIgnoreCase("move-to-location")) {
						return false;
					}
				}

			} else {

				NonPlayerObject bodyCharacter = WorldController.getInstance().getNonPlayerObjects().get(objectName);
				bodyCharacter.setCollideActive(true);
				// The character is marked as collided with even when it is then skipped as
				// uninteractable or dynamic.
				if (bodyCharacter.isUnInteractable() || bodyCharacter.isDynamic()) {
					return false;
				}
			}
			// Cancels the walk just started by touchDown so the player stays put while the
			// interaction is shown.
			Player.getInstance().setPath(null);
			Player.getInstance().setWaypointPath(null);
			StageController.getInstance().addBodyInteractionActor(body);
			return false;
		}
	};

	/**
	 * Only moveable characters' textures are disposed; nonPlayerObjects must already have been
	 * built by loadObjects.
	 */
	public void disposeTextures () {
		for (Map.Entry<String, NonPlayerObject> entry : nonPlayerObjects.entrySet()) {
			entry.getValue().getTexture().dispose();
		}
	}

	@Override
	public boolean keyDown(int keycode) {
		// Returning false below leaves the key event unhandled for any other input processors.
		if (keycode == Keys.BACK) {
			((Game)Gdx.app.getApplicationListener()).setScreen(new MainMenu());
		}
		return false;
	}

	@Override
	public boolean keyUp(int keycode) {
		return false;
	}

	@Override
	public boolean keyTyped(char character) {
		return false;
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		if (!lockInput) {

			// A tap while paused ends with the pause off, the counter at zero and interaction
			// actors cleared, without moving the player.
			if (pauseInput) {
				this.resumeCounter++;
				if (this.resumeCounter > 1) {
					this.pauseInput = false;
					this.resumeCounter = 0;
				}

				pauseInput = false;
				resumeCounter = 0;
				StageController.getInstance().clearInteractionActors();
				resumeCounter = 0;
			} else {
				StageController.getInstance().clearInteractionActors();
				resumeCounter = 0;

				CameraController cameraController = CameraController.getInstance();
				Vector2 touch = cameraController.convertScreenToWorld(screenX, screenY);

				// World coordinates are truncated to whole units; a tap at (310.7, 95.2) becomes
				// (310, 95).
				int pickedTileX = (int) touch.x;
				int pickedTileY = (int) touch.y;

				Vector2 wayPoint = new Vector2(pickedTileX, pickedTileY);

				// Bounds are exclusive, so taps on the map's edge or outside it set no walk
				// target.
				if (wayPoint.x > 0 && wayPoint.y > 0 && wayPoint.x < mapWidth && wayPoint.y < mapHeight) {
					latestWayPoint = wayPoint;
					Player.getInstance().setPath(wayPoint);
				}
				// The query runs even for out-of-bounds taps; for (310, 95) it covers (280, 65) to
				// (340, 125).
				world.QueryAABB(callback, wayPoint.x - 30, wayPoint.y - 30, wayPoint.x + 30, wayPoint.y + 30);
			}
		}
		return false;
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		return false;
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		return false;
	}

	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		return false;
	}

	@Override
	public boolean scrolled(int amount) {
		return false;
	}

	public boolean isPauseInput() {
		return pauseInput;
	}

	public void setPauseInput(boolean pauseInput) {
		this.pauseInput = pauseInput;
	}

	public HashMap<String, NonPlayerObject> getNonPlayerObjects() {
		return nonPlayerObjects;
	}

	public void setNonPlayerObjects(HashMap<String, NonPlayerObject> nonPlayerObjects) {
		this.nonPlayerObjects = nonPlayerObjects;
	}

	public HashMap<String, StaticNonPlayerObject> getStaticObjects() {
		return staticObjects;
	}

	public void setStaticObjects(HashMap<String, StaticNonPlayerObject> staticObjects) {
		this.staticObjects = staticObjects;
	}

	public boolean isLockInput() {
		return lockInput;
	}

	public void setLockInput(boolean lockInput) {
		this.lockInput = lockInput;
	}

	/**
	 * Computed from the first layer's tile width times 40, independent of the mapWidth field; a
	 * 15-wide tile gives 600.
	 */
	public float getMapWidth() {
		float width = 600;
		try {
			// assume the first layer is a Tiled Map Tile Layer
			TiledMapTileLayer collisionLayer = (TiledMapTileLayer)map.getLayers().get(0);
			// If the first layer is not a tile layer or the map is unset, the exception is
			// swallowed and 600 is returned.
			width = collisionLayer.getTileWidth() * TILES_HORIZONTAL;
		} catch (Exception e) {
			
		}
		return width;
	}

	public float getMapHeight() {
		float height = 450;
		try {
			// assume the first layer is a Tiled Map Tile Layer
			TiledMapTileLayer collisionLayer = (TiledMapTileLayer)map.getLayers().get(0);
			// Same fallback as getMapWidth: 450 unless the first layer is a tile layer, in which
			// case tile height times 30 is used.
			height = collisionLayer.getTileHeight() * TILES_VERTICAL;
		} catch (Exception e) {
			
		}
		return height;
	}

	public World getWorld() {
		return world;
	}

	public void setWorld(World world) {
		this.world = world;
	}

	public TiledMap getMap() {
		return map;
	}

	public void setMap(TiledMap map) {
		this.map = map;
	}

	public Vector2 getLatestWayPoint() {
		return latestWayPoint;
	}

	public void setLatestWayPoint(Vector2 latestWayPoint) {
		this.latestWayPoint = latestWayPoint;
	}

}
