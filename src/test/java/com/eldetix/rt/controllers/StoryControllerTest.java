/*
 * Checks StoryController in room 2. It covers where dynamic movement rules send the cat as the
 * player walks, when a waypoint decision fires, the dynamic state at start, spawn handling and
 * story progress. setUp saves a profile on room2, plays and settles the game, then puts a Mockito
 * spy of the cat back in the room's map under the same key, so every setPath call is recorded. The
 * tests set story JSON directly and call the calculation methods without rendering frames.
 */
package com.eldetix.rt.controllers;

import static com.eldetix.rt.GdxTestHarness.play;
import static com.eldetix.rt.GdxTestHarness.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.JsonReader;
import com.eldetix.rt.GdxTestHarness;
import com.eldetix.rt.entities.NonPlayerObject;
import com.eldetix.rt.entities.Player;
import com.eldetix.rt.entities.Profile;

import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

/** Room 2's scripted movement of the cat, the player's spawn and story progress. */
public class StoryControllerTest {

	private StoryController story;
	private Profile profile;
	private NonPlayerObject cat;
	/** Rules of other characters, listed before the cat's. */
	private String otherRules = "";

	@Before
	public void setUp() {
		GdxTestHarness.start();
		Profile saved = new Profile();
		saved.setMap("room2");
		ProfileController.getInstance().saveProfile(saved);
		settle(play());
		story = StoryController.getInstance();
		profile = ProfileController.getInstance().getProfile();
		cat = spy(WorldController.getInstance().getNonPlayerObjects().get("cat"));
		WorldController.getInstance().getNonPlayerObjects().put("cat", cat);
	}

	/** Where the cat is sent under these rules when the player walks from one point to another. */
	private Vector2 catTarget(String rules, float playerX, float playerY, float waypointX, float waypointY) {
		// Builds one playful rule for the cat after any otherRules, places the player and its
		// waypoint, and clears the cat's path, waypoint and recorded calls. It then runs one
		// movement calculation.
		story.setStoryJSON(new JsonReader().parse("{dynamic-movement-rules: [" + otherRules + "{name: cat, states: {playful: {" + rules + "}}}]}"));
		Player.getInstance().setPosition(playerX, playerY);
		Player.getInstance().setWaypointPath(new Vector2(waypointX, waypointY));
		cat.setPath(null);
		cat.setWaypointPath(null);
		clearInvocations(cat);
		story.calculateDynamicMovements(false);
		ArgumentCaptor<Vector2> target = ArgumentCaptor.forClass(Vector2.class);
		// verify throws when setPath was not called since the clear; that case means nothing was
		// sent, and null is returned.
		try {
			verify(cat).setPath(target.capture());
		} catch (AssertionError notSent) {
			return null;
		}
		return target.getValue();
	}

	/**
	 * The rules test the waypoint the player walks to, and the x target is the waypoint mirrored
	 * about the equalizer: 2 × 150 − 100 gives 200.
	 */
	private static final String SMALLER = "player-x: {condition: smaller, boundary: 300}, player-y: {condition: smaller, boundary: 200},"
			+ " npc-x: {offset: 0, equalizer: 150}, npc-y: {offset: 0, equalizer: 0}";
	private static final String BIGGER_Y = "player-x: {condition: smaller, boundary: 300}, player-y: {condition: bigger, boundary: 60},"
			+ " npc-x: {offset: 0, equalizer: 150}, npc-y: {offset: 0, equalizer: 150}";
	/**
	 * Inside the band the mirror is taken about 300: waypoint x 500 gives 100. Outside it, x 20
	 * under boundary-lesser gives 555 near the greater edge, and x 580 over boundary-greater gives
	 * 45 near the lesser edge.
	 */
	private static final String BETWEEN = "player-x: {condition: between, boundary: 300, boundary-lesser: 30, boundary-greater: 570},"
			+ " player-y: {condition: bigger, boundary: 60}, npc-x: {offset: 0, equalizer: 300}, npc-y: {offset: 0, equalizer: 150}";

	@Test
	public void smallerMirrorsBelowTheBoundaryAndUsesTheBoundaryAboveIt() {
		assertEquals(new Vector2(200, 390), catTarget(SMALLER, 100, 100, 100, 100));
		// past the boundary the x is the boundary's mirror, here 0, which the clamp raises to 15
		assertEquals(new Vector2(15, 390), catTarget(SMALLER, 100, 100, 400, 100));
	}

	@Test
	public void biggerMirrorsYAboveTheBoundaryAndBothAxesOutOfRangeSendNothing() {
		assertEquals(new Vector2(200, 170), catTarget(BIGGER_Y, 100, 100, 100, 250));
		// A waypoint at 400, 50 fails both the x test (not under 300) and the y test (not over
		// 60), so setPath is never called.
		assertNull(catTarget(BIGGER_Y, 400, 100, 400, 50));
	}

	@Test
	public void betweenMirrorsInsideTheBandAndJumpsToTheOtherEdgeOutsideIt() {
		assertEquals(new Vector2(100, 170), catTarget(BETWEEN, 500, 250, 500, 250));
		assertEquals(new Vector2(555, 170), catTarget(BETWEEN, 100, 250, 20, 250));
		assertEquals(new Vector2(45, 170), catTarget(BETWEEN, 100, 250, 580, 250));
	}

	@Test
	public void aRuleForACharacterNotInTheRoomIsPassedOver() {
		// The dog has no object in room 2; its rule comes first yet does not stop the cat's rule
		// from sending the cat.
		otherRules = "{name: dog, states: {playful: {" + BETWEEN + "}}}, ";
		assertEquals(new Vector2(100, 170), catTarget(BETWEEN, 500, 250, 500, 250));
	}

	@Test
	public void theTargetIsClampedToTheRoomsWidth() {
		// The mirror 2 × 400 − 100 gives 700, which is clamped to 585, 15 inside the 600-wide
		// room, just as the lower clamp gives 15.
		assertEquals(585f, catTarget("player-x: {condition: smaller, boundary: 300}, player-y: {condition: smaller, boundary: 200},"
				+ " npc-x: {offset: 0, equalizer: 400}, npc-y: {offset: 0, equalizer: 0}", 100, 100, 100, 100).x, 0f);
	}

	@Test
	public void theWaypointDecisionWatchesThePlayerOrTheCat() {
		String decision = ", waypoint-decision: {is-player: %s, x: %d, y: %d, decision: {type: change-state, params: {target: keeper, state: cat}}}";
		// Watching the player, the decision fires only when the player passes both thresholds:
		// 500, 350 passes 450, 300, but 500, 250 fails on y.
		catTarget(BETWEEN + String.format(decision, "true", 450, 300), 500, 250, 500, 250);
		assertNull(profile.getState().get("keeper"));
		catTarget(BETWEEN + String.format(decision, "true", 450, 300), 500, 350, 500, 350);
		assertEquals("cat", profile.getState().get("keeper"));

		profile.getState().clear();
		// Watching the cat, the same walk fires at threshold 50, 100 but not at 150, 100.
		catTarget(BETWEEN + String.format(decision, "false", 150, 100), 500, 250, 500, 250);
		assertNull(profile.getState().get("keeper"));
		catTarget(BETWEEN + String.format(decision, "false", 50, 100), 500, 250, 500, 250);
		assertEquals("cat", profile.getState().get("keeper"));
	}

	@Test
	public void noPassingDynamicStateSendsNoCatToItsStart() {
		// Without cat-mood no state passes, so the cat is not sent and the flag stays false. With
		// playful, the cat is sent to 300, 200 and the flag is set.
		profile.getPlayerState().remove("cat-mood");
		clearInvocations(cat);
		story.calculateDynamicState();
		verify(cat, never()).setPath(any());
		assertFalse(story.isCalculateDynamicPositionAfterInit());

		profile.putPlayerState("cat-mood", "playful");
		story.calculateDynamicState();
		verify(cat).setPath(new Vector2(300, 200));
		assertTrue(story.isCalculateDynamicPositionAfterInit());
	}

	@Test
	public void spawnIsForcedOnceOrTakenFromTheMapForTheResetMarker() {
		// The forced position is parsed from strings, 120.5 included, and used once: the flag is
		// reset to no, so the next call keeps a saved 10, 20.
		profile.putPlayerState("force-player-position", "yes");
		profile.putPlayerState("force-player-position-x", "120.5");
		profile.putPlayerState("force-player-position-y", "60");
		story.handlePlayerPosition();
		assertEquals(120.5f, profile.getPlayerLocationX(), 0f);
		assertEquals(60f, profile.getPlayerLocationY(), 0f);
		assertEquals("no", profile.getPlayerState().get("force-player-position"));

		profile.setPlayerLocation(10, 20);
		story.handlePlayerPosition();
		assertEquals(10f, profile.getPlayerLocationX(), 0f);

		// The location -1, -1 makes the spawn come from the map instead, which gives 300, 45 here.
		profile.setPlayerLocation(-1, -1);
		story.handlePlayerPosition();
		assertEquals(300f, profile.getPlayerLocationX(), 0f);
		assertEquals(45f, profile.getPlayerLocationY(), 0f);
	}

	@Test
	public void aTargetMissingFromTheStageIsTakenFromTheMapsProgress() {
		// Progressing to the-end starts a fade to the menu within a map transition, and the
		// profile's map stays room2.
		story.progressStory("the-end");

		assertTrue(story.isFadeToMenu());
		assertTrue(story.isInMapTransition());
		assertEquals("room2", profile.getMap());

		// a stage without a progress section of its own
		story.setFadeToMenu(false);
		story.setStoryJSON(new JsonReader().parse("{}"));
		story.progressStory("the-end");
		assertTrue(story.isFadeToMenu());
	}
}
