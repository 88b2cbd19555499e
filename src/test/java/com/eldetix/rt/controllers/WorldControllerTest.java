/*
 * Checks how WorldController turns a map object's string properties into button offsets and a
 * stand position, which grid cells it gathers around a cell, and how a static object's action verb
 * follows the story's dynamic rules. Each test starts from fresh singletons built in the order
 * harness, profile, story, camera, world, and the object helper always hands the controller the
 * same 30 by 45 rectangle at (90, 45).
 */
package com.eldetix.rt.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.maps.objects.RectangleMapObject;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.utils.JsonReader;
import com.eldetix.rt.GdxTestHarness;
import com.eldetix.rt.entities.InteractOffset;
import com.eldetix.rt.entities.StaticNonPlayerObject;

import org.junit.Before;
import org.junit.Test;

/** How map objects' properties become button and stand positions, cells and action verbs. */
public class WorldControllerTest {

	private WorldController world;

	@Before
	public void setUp() {
		GdxTestHarness.start();
		ProfileController.getInstance().retrieveProfile();
		StoryController.getInstance().initialize();
		CameraController.setInstance(new OrthographicCamera());
		WorldController.setInstance();
		world = WorldController.getInstance();
	}

	/**
	 * Takes alternating key and value strings, so an odd count throws on properties[i + 1]; values
	 * stay strings, so every number the controller reads from them has to be parsed.
	 */
	private RectangleMapObject object(String... properties) {
		RectangleMapObject object = new RectangleMapObject(90, 45, 30, 45);
		for (int i = 0; i < properties.length; i += 2) {
			object.getProperties().put(properties[i], properties[i + 1]);
		}
		return object;
	}

	@Test
	public void buttonOffsetsDefaultAndKeepThoseParsedBeforeAMissingOne() {
		InteractOffset defaults = world.calculateActionButtonPosition(object());
		assertEquals(-30, defaults.getButtonX1Offset());
		assertEquals(-30, defaults.getButtonX2Offset());
		assertEquals(50, defaults.getButtonY1Offset());
		assertEquals(-40, defaults.getButtonY2Offset());

		InteractOffset parsed = world.calculateActionButtonPosition(object("buttonX1Offset", "5", "buttonX2Offset", "6",
				"buttonY1Offset", "7", "buttonY2Offset", "8"));
		assertEquals(5, parsed.getButtonX1Offset());
		assertEquals(8, parsed.getButtonY2Offset());

		// Only X1 and Y1 are given: X1 keeps its 5, but with X2 missing the parsing stops there,
		// so Y1 falls back to 50 although 7 was given.
		InteractOffset partly = world.calculateActionButtonPosition(object("buttonX1Offset", "5", "buttonY1Offset", "7"));
		assertEquals(5, partly.getButtonX1Offset());
		assertEquals(-30, partly.getButtonX2Offset());
		assertEquals(50, partly.getButtonY1Offset());
	}

	@Test
	public void standPositionIsTheCornerPlusItsParsedOffsets() {
		assertEquals(new Vector2(90, 45), world.calculateInteractPosition(object()));
		// Offsets add to the rectangle's corner: 90 + 10 = 100 and 45 - 15 = 30.
		assertEquals(new Vector2(100, 30), world.calculateInteractPosition(object("interactPositionX", "10", "interactPositionY", "-15")));
	}

	@Test
	public void cellsOffTheGridAreLeftOutAtItsEdges() {
		// At the corner cell (0, 0) the call returns 12 cells, at the opposite corner (39, 29)
		// only 4, and with the last argument 0 instead of 1 the count drops to 6.
		assertEquals(12, world.getCellAndNeighbors(StoryController.getInstance().getNav(), 0, 0, 30, 45, 1).size());
		assertEquals(4, world.getCellAndNeighbors(StoryController.getInstance().getNav(), 39, 29, 30, 45, 1).size());
		assertEquals(6, world.getCellAndNeighbors(StoryController.getInstance().getNav(), 0, 0, 30, 45, 0).size());
	}

	@Test
	public void dynamicVerbIsTheFirstPassingBranchAndStaysWhenNoneDoes() {
		StaticNonPlayerObject door = new StaticNonPlayerObject("door", new Rectangle(270, 405, 45, 30));
		door.setActionVerb("dynamic");
		// No rules are set in this test yet, so the rules the story loaded in setup turn the verb
		// to locked.
		door.processDynamicAction();
		assertEquals("locked", door.getActionVerb());

		// The branch listed first passes and its name becomes the verb.
		StoryController.getInstance().setDynamicActionButtonRules(new JsonReader().parse(
				"{door: {first: [{name: door, value: LOCKED}], second: [{name: door, value: locked}]}}"));
		door.processDynamicAction();
		assertEquals("first", door.getActionVerb());

		// With the door's state gone no branch passes, and the verb keeps first rather than going
		// back to dynamic.
		ConvoController.getInstance().getPlayerState().remove("door");
		door.processDynamicAction();
		assertEquals("first", door.getActionVerb());
	}

	@Test
	public void staticObjectsLabelTheirNamesInTheStagesSkin() {
		StaticNonPlayerObject door = new StaticNonPlayerObject("door", new Rectangle(270, 405, 45, 30));
		assertSame(StageController.getInstance().getSkin().get(LabelStyle.class), door.getNameLabel().getStyle());
	}
}
