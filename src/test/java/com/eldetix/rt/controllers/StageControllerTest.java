/*
 * Drives StageController.processDecision with small JSON decisions in room 1. It checks their
 * effects on the profile, the navigation layer, the player, the characters, and the labels and
 * buttons of the stage. setUp saves a profile with met-guard set to yes, then starts the game
 * through the main menu's Play button, so the real room, stage and singletons exist. decide parses
 * libGDX's relaxed JSON, which allows the unquoted keys and values used throughout.
 */
package com.eldetix.rt.controllers;

import static com.eldetix.rt.GdxTestHarness.button;
import static com.eldetix.rt.GdxTestHarness.click;
import static com.eldetix.rt.GdxTestHarness.labels;
import static com.eldetix.rt.GdxTestHarness.play;
import static com.eldetix.rt.GdxTestHarness.saveProfile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.eldetix.rt.GdxTestHarness;
import com.eldetix.rt.entities.Player;
import com.eldetix.rt.entities.Profile;
import com.eldetix.rt.entities.Stat;
import com.eldetix.rt.entities.StaticNonPlayerObject;

import org.junit.Before;
import org.junit.Test;
import org.xguzm.pathfinding.gdxbridge.NavigationTiledMapLayer;

/** The decisions that conversations and the story hand to StageController, in room 1. */
public class StageControllerTest {

	private StageController stageController;
	private Profile profile;

	@Before
	public void setUp() {
		GdxTestHarness.start();
		saveProfile("met-guard", "yes");
		play();
		stageController = StageController.getInstance();
		profile = ProfileController.getInstance().getProfile();
	}

	private void decide(String json) {
		stageController.processDecision(new JsonReader().parse(json));
	}

	@Test
	public void playerStatAddsAndSubtracts() {
		// Starts dollars at 1. The decision values arrive as strings: 1 + 5 gives 6, then 6 - 2
		// gives 4.
		Stat stat = new Stat();
		stat.setKey("dollars");
		stat.setValue(1);
		profile.addStat(stat);

		decide("{type: player-stat, params: {target: dollars, operation: add, value: \"5\"}}");
		assertEquals(6, profile.getStats().get("dollars").getValue());
		decide("{type: player-stat, params: {target: dollars, operation: subtract, value: \"2\"}}");
		assertEquals(4, profile.getStats().get("dollars").getValue());
	}

	@Test
	public void staticObjectIsMadeWalkableOrBlockedByItsStateFlag() {
		// Finds the door's navigation cell by dividing its world position by 15 units per cell.
		// The cell starts blocked.
		NavigationTiledMapLayer nav = StoryController.getInstance().getNav();
		StaticNonPlayerObject door = WorldController.getInstance().getStaticObjects().get("door");
		int x = (int) (door.getPositionX() / 15);
		int y = (int) (door.getPositionY() / 15);
		assertFalse(nav.isWalkable(x, y));

		// State true also opens the cell two columns right and one row up, not only the door's
		// origin cell. A decision with no state flag blocks the origin cell again.
		decide("{type: make-static-object-walkable, params: {target: door, state: true}}");
		assertTrue(nav.isWalkable(x, y));
		assertTrue(nav.isWalkable(x + 2, y + 1));
		decide("{type: make-static-object-walkable, params: {target: door}}");
		assertFalse(nav.isWalkable(x, y));
	}

	@Test
	public void positionAndAnimationDecisionsMoveAndTurnTheirTargets() {
		// Two decisions in one array: the player is placed at 120, 60, and the guard is turned
		// left, which the test reads as animation region x 30.
		decide("[{type: force-player-position, params: {position-x: 120, position-y: 60}},"
				+ " {type: switch-animation, params: {target: guard, value: left}}]");

		assertEquals(120f, Player.getInstance().getX(), 0f);
		assertEquals(60f, Player.getInstance().getY(), 0f);
		assertEquals(30, WorldController.getInstance().getNonPlayerObjects().get("guard").getRegionX());
	}

	@Test
	public void conversationDecisionsSetStateAndOpenTheirTalk() {
		// change-global-state only stores the state. continue-global-convo stores it and shows
		// that state's line. load-common-convo, whose target sits at the top level rather than in
		// params, shows the guard's common line.
		decide("{type: change-global-state, params: {target: door, state: open}}");
		assertEquals("open", profile.getGlobalConvoState().get("door"));

		decide("{type: continue-global-convo, params: {target: door, state: locked}}");
		assertEquals("locked", profile.getGlobalConvoState().get("door"));
		assertTrue(labels(stageController.getStage()).contains("It is locked. The guard must have the key."));

		decide("{type: load-common-convo, target: guard}");
		assertTrue(labels(stageController.getStage()).contains("Hello again, Miguel."));
	}

	@Test
	public void anArrayOfDecisionsIsAppliedInOrderAndASingleOneAlone() {
		// The decisions run in order, so the second change-state wins with rules. The
		// no-external-check variant saves hobby as a player state.
		decide("[{type: change-state, params: {target: guard, state: who}},"
				+ " {type: change-state, params: {target: guard, state: rules}},"
				+ " {type: save-player-state-no-external-check, params: {target: hobby, state: puzzles}}]");
		assertEquals("rules", profile.getState().get("guard"));
		assertEquals("puzzles", profile.getPlayerState().get("hobby"));

		// A single object, not wrapped in an array, is applied the same way.
		JsonValue single = new JsonReader().parse("{type: change-state, params: {target: guard, state: who}}");
		stageController.processDecision(single);
		assertEquals("who", profile.getState().get("guard"));
	}

	@Test
	public void aReplyWithAnActionButNoEndLeavesItsNoticeOpen() {
		// A modal notice whose follow-up continues the guard's conversation.
		String notice = "{type: show-modal-notice, name: guard-rules, follow-up: {type: continue-convo, target: guard}}";

		// First as a reply carrying the notice as its action. The button with empty text is the
		// dialogue box, and clicking it brings up the replies.
		stageController.addReplyActors("guard", new JsonReader().parse("{rules: {reply: Rules?, action: " + notice + "}, bye: Bye.}"));
		click(button(stageController.getStage(), ""));
		click(button(stageController.getStage(), "Rules?"));
		assertTrue(labels(stageController.getStage()).contains("Rule one: nobody passes the door."));
		// The reply has no end, so the notice stays up with its continue button.
		assertNotNull(button(stageController.getStage(), "continue"));

		stageController.clearActors();
		// Then as an entry marked continue with no reply text, where clicking the dialogue box
		// alone runs the action.
		stageController.addReplyActors("guard", new JsonReader().parse("{rules: {continue: true, action: " + notice + "}}"));
		click(button(stageController.getStage(), ""));
		assertTrue(labels(stageController.getStage()).contains("Rule one: nobody passes the door."));
		assertNotNull(button(stageController.getStage(), "continue"));
	}
}
