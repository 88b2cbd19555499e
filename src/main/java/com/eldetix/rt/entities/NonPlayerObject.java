package com.eldetix.rt.entities;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.eldetix.rt.controllers.StoryController;
import com.eldetix.rt.controllers.WorldController;

import java.util.HashMap;

/**
 *  **NON-PLAYER-OBJECT CLASS**
 *
 *  This class has the job of encapsulating the data from rectangles that are 
 *  defined as NPO's within a TMX file for our map. Each object keeps named
 *  locations, interact positions and button offsets, and can be moved between them.
 * 
 */
public class NonPlayerObject extends Movable {

	/**
	 *  Positional Non-Player Object (NPO) variables
	 */
	private float positionX;
	private float positionY;
	private float scaleX;
	private float scaleY;

	/**
	 * Other Non-Player Object (NPO) variables
	 */
	private boolean showName;
	private boolean asleep;
	private Label nameLabel;
	private Image sleepLabel;
	private String tag;
	/**
	 * Basic movement variables
	 */
	private Vector2 velocity = new Vector2();
	private float speed = 120f;
	private float gravity = 60f * 1.8f;
	private float increment;
	private float animationTime = 0f;
	private boolean dynamic = false, unInteractable = false;
	private boolean collideActive = false;
	private Rectangle rectangle;
	private boolean interactPositionDynamic = false;

	/**
	 *  Hashmap of TMX Rectangle names defined for waypoints in the game map
	 */
	private HashMap<String, Rectangle> locations = new HashMap<>();
	private HashMap<String, Vector2> interactPositions = new HashMap<>();
	private HashMap<String, InteractOffset> interactOffsets = new HashMap<String, InteractOffset>();

	// directional Vector2 for the button position(keeps track of nearest button position from NPO)
	private Vector2 interactPosition;
	// InteractOffset for button positions (based on location getting nearest and offset coordinates)
	private InteractOffset interactOffset;

	// X,Y button offset values
	private int buttonX1Offset;  //X offset for Interact position 1
	private int buttonY1Offset;  //Y offset for Interact position 1
	private int buttonX2Offset;  //X offset for Interact position 2
	private int buttonY2Offset;  //Y offset for Interact position 2


	public NonPlayerObject(String tag, Rectangle rectangle) {

		// Each tag needs its own atlas file under img/characters with that name.
		super(new TextureAtlas("img/characters/" + tag + ".pack"));
		this.unInteractable = false;
		this.tag = tag;
		//Direct size rather than relying on PNG/IMG size
		StoryController.getInstance();
		// Size is forced to 4 by 6 tiles, overriding the atlas region's pixel size.
		setSize(StoryController.getTILE_WIDTH() * 4f, StoryController.getTILE_HEIGHT() * 6f);
		resetMap();

	}


	/**
	 * This overload does not set size, and scaleX, scaleY and rectangle are ignored.
	 */
	public NonPlayerObject(String tag, Rectangle rectangle, float scaleX, float scaleY) {
		super(new TextureAtlas("img/characters/" + tag + ".pack"));
		this.tag = tag;

		this.unInteractable = false;
		finder = StoryController.getInstance().getFinder();
		nav = StoryController.getInstance().getNav();
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public float getPositionX() {
		return positionX;
	}

	public void setPositionX(float positionX) {
		this.positionX = positionX;
	}

	public float getPositionY() {
		return positionY;
	}

	public void setPositionY(float positionY) {
		this.positionY = positionY;
	}

	public Label getNameLabel() {
		return nameLabel;
	}

	public void setNameLabel(Label nameLabel) {
		this.nameLabel = nameLabel;
	}

	public Image getSleepLabel() {
		return sleepLabel;
	}

	public void setSleepLabel(Image sleepLabel) {
		this.sleepLabel = sleepLabel;
	}

	public boolean isShowName() {
		return showName;
	}

	public void setShowName(boolean showName) {
		this.showName = showName;
	}

	public boolean isAsleep() {
		return asleep;
	}

	public void setAsleep(boolean asleep) {
		this.asleep = asleep;
	}

	public HashMap<String, Rectangle> getLocations() {
		return locations;
	}

	public HashMap<String, Vector2> getInteractPositions() {
		return interactPositions;
	}

	public HashMap<String, InteractOffset> getInteractOffsets() {
		return interactOffsets;
	}

	public void setWaypointTarget(String destination) {
		// Throws NullPointerException when destination is not a key in locations.
		Rectangle rect = locations.get(destination);
		// The path goes to the rectangle's lower-left corner, not its centre.
		setPath(new Vector2(rect.x, rect.y));
	}

	public void setLocation(String location) {
		Rectangle rect = locations.get(location);
		// Missing keys store null interact position or offset; the rectangle itself must exist.
		setInteractPosition(interactPositions.get(location));
		setInteractOffset(interactOffsets.get(location));
		setPosition(rect.x, rect.y);
		// Registers a physics body on every call, so calling it twice for one object adds two
		// bodies.
		WorldController.getInstance().createBodyInWorld(getTag(), rect, "movable");
	}

	@Override
	public void update(float delta) {
		super.update(delta);
	}

	public boolean isUnInteractable() {
		return unInteractable;
	}

	public void setUnInteractable(boolean unInteractable) {
		this.unInteractable = unInteractable;
	}

	/**
	 * Collision checks between movables are disabled; always returns false
	 */
	@Override
	public boolean doesCollide() {
		return false;
	}

	public boolean isCollideActive() {
		return collideActive;
	}

	public void setCollideActive(boolean collideActive) {
		this.collideActive = collideActive;
	}

	public Vector2 getInteractPosition() {
		return interactPosition;
	}

	public void setInteractPosition(Vector2 interactPosition) {
		this.interactPosition = interactPosition;
	}

	public void setInteractOffset(InteractOffset interactOffset) {
		this.interactOffset = interactOffset;
	}

	public InteractOffset getInteractOffset() {
		return interactOffset;
	}

	public void setActionButtonPosition(int buttonX1Offset, int buttonX2Offset,
										int buttonY1Offset, int buttonY2Offset) {
		this.buttonX1Offset = buttonX1Offset;
		this.buttonX2Offset = buttonX2Offset;
		this.buttonY1Offset = buttonY1Offset;
		this.buttonY2Offset = buttonY2Offset;
	}

	public void setActionButtonPosition(InteractOffset interactOffset) {
		// Copies values, so later changes to the InteractOffset do not reach this object.
		this.buttonX1Offset = interactOffset.getButtonX1Offset();
		this.buttonX2Offset = interactOffset.getButtonX2Offset();
		this.buttonY1Offset = interactOffset.getButtonY1Offset();
		this.buttonY2Offset = interactOffset.getButtonY2Offset();
	}

	public int getButtonX1Offset() {
		return buttonX1Offset;
	}

	public int getButtonX2Offset() {
		return buttonX2Offset;
	}

	public int getButtonY1Offset() {
		return buttonY1Offset;
	}

	public int getButtonY2Offset() {
		return buttonY2Offset;
	}

	public void setDynamic(boolean dynamic) {
		this.dynamic = dynamic;
	}

	public boolean isDynamic(){
		return dynamic;
	}

	public boolean isInteractPositionDynamic() {
		return interactPositionDynamic;
	}

	public void setInteractPositionDynamic(boolean interactPositionDynamic) {
		this.interactPositionDynamic = interactPositionDynamic;
	}

}
