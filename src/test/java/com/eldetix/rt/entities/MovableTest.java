/*
 * Steps characters frame by frame at a fixed 1/60 s after starting the game through the harness,
 * to check that an act begins at its own first frame after a walk and that a waypoint one pixel
 * away is reached in a single render.
 */
package com.eldetix.rt.entities;

import static com.eldetix.rt.GdxTestHarness.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.math.Vector2;
import com.eldetix.rt.GdxTestHarness;
import com.eldetix.rt.controllers.ProfileController;
import com.eldetix.rt.controllers.WorldController;
import com.eldetix.rt.screens.Play;

import org.junit.Before;
import org.junit.Test;

/** Walking and acts of the rooms' characters, frame by frame. */
public class MovableTest {

	@Before
	public void setUp() {
		GdxTestHarness.start();
	}

	@Test
	public void anActAfterAWalkPlaysFromItsFirstFrameAndANewActShowsItsOwnFrames() {
		play();
		NonPlayerObject guard = WorldController.getInstance().getNonPlayerObjects().get("guard");
		guard.setWaypointPath(new Vector2(guard.getX() - 60, guard.getY()));
		// Forty frames of walking come before the act, so it starts while the guard is on the
		// move.
		for (int frame = 0; frame < 40; frame++) {
			guard.update(1 / 60f);
		}

		guard.setAnimationAct("guard-wave");
		guard.update(1 / 60f);
		assertTrue(guard.isAnimatingAct());
		assertEquals(0, guard.getRegionX());
		// At most 30 more frames, stopping as soon as the act ends; the act must finish within
		// them.
		for (int frame = 0; frame < 30 && guard.isAnimatingAct(); frame++) {
			guard.update(1 / 60f);
		}
		assertFalse(guard.isAnimatingAct());

		// the bow's one frame (test data) lies at x 15 of the wave's sheet
		guard.setAnimationAct("guard-bow");
		guard.update(1 / 60f);
		assertEquals(15, guard.getRegionX());
	}

	@Test
	public void aFirstWaypointWithinOneStepIsReachedBeforeAnyWalk() {
		// room 2 gives the player no animation before the first walk
		Profile inRoomTwo = new Profile();
		inRoomTwo.setMap("room2");
		ProfileController.getInstance().saveProfile(inRoomTwo);
		Play play = play();
		Player player = Player.getInstance();
		player.setPosition(314, 45);
		// One pixel short of the waypoint: a single render must land exactly on x 315 and clear
		// the waypoint path to null.
		player.setWaypointPath(new Vector2(315, 45));

		play.render(1 / 60f);

		assertEquals(315f, player.getX(), 0f);
		assertEquals(null, player.getWaypointPath());
	}
}
