/*
 * Describes a fixed interactive object in the scene: its bounds, a name label built from its tag,
 * sleep and display flags, and the offsets used to place its action button. Per-location tables
 * map a location name to a rectangle, an interact position and an interact offset; setLocation
 * reads all three for one name, moves the object there and registers a body under its tag with the
 * world controller. processDynamicAction picks the action verb by matching story rules for this
 * tag against the conversation controller's player state.
 */
package com.eldetix.rt.entities;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.JsonValue;
import com.eldetix.rt.controllers.ConvoController;
import com.eldetix.rt.controllers.StageController;
import com.eldetix.rt.controllers.StoryController;
import com.eldetix.rt.controllers.WorldController;

import java.util.HashMap;
import java.util.Map;

public class StaticNonPlayerObject {
	private Texture texture;
	private String tag;
	private float positionX;
	private float positionY;	
	private float width;
	private float height;
	private Label nameLabel;
	private Image sleepLabel;
	private boolean showName;
	private boolean asleep;
	private Rectangle rectangle;
	private Vector2 velocity = new Vector2();
	private float speed = 120.0f;
	private float gravity = 12 * 9.0f;
	private float animationTime = 0f;
	private String actionVerb;
	private int buttonX1Offset;
	private int buttonX2Offset;
	private int buttonY1Offset;
	private int buttonY2Offset;
	private float scaleX;
	private float scaleY;
	private float increment;
	private boolean collideActive = false;
	private boolean active;
	private boolean dynamicActionVerb = false;
	private boolean interactPositionDynamic = false;
	private Vector2 interactPosition;
	private HashMap<String, Rectangle> locations;
	private HashMap<String, Vector2> interactPositions;
	private HashMap<String, InteractOffset> interactOffsets;
	private InteractOffset interactOffset;
	
	public StaticNonPlayerObject(String tag, Rectangle rect){
		this.tag = tag;
		// Position and size are copied out of rect while rectangle keeps the object itself, so the
		// copied fields and rectangle are not linked afterwards and updating one leaves the other
		// as it was.
		positionX = rect.x;
		positionY = rect.y;
		width = rect.width;
		height = rect.height;
		rectangle = rect;
		locations = new HashMap<String, Rectangle>();
		interactPositions = new HashMap<String, Vector2>();
		interactOffsets = new HashMap<String, InteractOffset>();
		// The label takes the stage's shared skin, so no object loads a skin of its own.
		nameLabel = new Label(tag, StageController.getInstance().getSkin(),"default");
		nameLabel.setName("NameLabel");
		nameLabel.setPosition(positionX, positionY);
	}
	
	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public Texture getTexture() {
		return texture;
	}

	public void setTexture(Texture texture) {
		this.texture = texture;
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

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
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

	public Rectangle getRectangle() {
		return rectangle;
	}

	public void setRectangle(Rectangle rectangle) {
		this.rectangle = rectangle;
	}

	public String getActionVerb() {
		return actionVerb;
	}

	public void setActionVerb(String actionVerb) {
		this.actionVerb = actionVerb;
	}

	public void setActionButtonPosition(int buttonX1Offset, int buttonX2Offset, int buttonY1Offset,
			int buttonY2Offset) {
		// Stores the four offsets as given; the InteractOffset overload below copies the same four
		// values out of one object.
		this.buttonX1Offset = buttonX1Offset;
		this.buttonX2Offset = buttonX2Offset;
		this.buttonY1Offset = buttonY1Offset;
		this.buttonY2Offset = buttonY2Offset;
		
	}
	
	public void setActionButtonPosition(InteractOffset interactOffset) {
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

	public boolean isCollideActive() {
		return collideActive;
	}

	public void setCollideActive(boolean collideActive) {
		this.collideActive = collideActive;
	}

	public boolean isDynamicActionVerb() {
		return dynamicActionVerb;
	}

	public void setDynamicActionVerb(boolean dynamicActionVerb) {
		this.dynamicActionVerb = dynamicActionVerb;
	}

	public Vector2 getInteractPosition() {
		return interactPosition;
	}

	public void setInteractPosition(Vector2 interactPosition) {
		this.interactPosition = interactPosition;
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
	
	public void setLocation(String location) {
		// location must be a key of locations: for an unknown name rect is null and reading rect.x
		// throws. A name missing from the interact maps stores a null position or offset.
		Rectangle rect = locations.get(location);
		setInteractPosition(interactPositions.get(location));
		setInteractOffset(interactOffsets.get(location));
		// Only the position moves; width, height and rectangle keep their earlier values, while
		// the body below is built from the full rectangle for this location.
		positionX = rect.x;
		positionY = rect.y;
		WorldController.getInstance().createBodyInWorld(getTag(), rect, "movable");
	}

	public void setInteractOffset(InteractOffset interactOffset) {
		this.interactOffset = interactOffset;
	}
	
	public void processDynamicAction() {
		// The rules hold one child per branch, whose name is a candidate verb and whose children
		// are conditions with a name and a value. A tag with no rules gives null here, and reading
		// size below then throws.
		JsonValue dynamicActionButtonRules = StoryController.getInstance().getDynamicActionButtonRules().get(tag);
		Map<String, String> playerState = ConvoController.getInstance().getPlayerState();
		
		for (int i = 0; i < dynamicActionButtonRules.size; i++) {
			JsonValue branch = dynamicActionButtonRules.get(i);
			boolean passed = true;
			
			for(JsonValue condition : branch) {
				// A condition passes when the player-state value under its name equals its value
				// ignoring case; a name missing from the player state gives null, which never
				// matches, so the branch fails.
				if (!condition.getString("value").equalsIgnoreCase(playerState.get(condition.getString("name")))) {
					passed = false;
				}
			}
			if (passed) {
				// The first branch whose conditions all pass supplies the verb and the loop stops;
				// if none pass, the verb is left unchanged. Example: branches open (door=closed)
				// and close (door=open) with player state door=OPEN give the verb close.
				this.setActionVerb(branch.name);
				break;
			}
		}
	}

	public boolean isInteractPositionDynamic() {
		return interactPositionDynamic;
	}

	public void setInteractPositionDynamic(boolean interactPositionDynamic) {
		this.interactPositionDynamic = interactPositionDynamic;
	}	
}
