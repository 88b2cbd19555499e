/*
 * Follows the story from the open door in room 1 into room 2 and on to its end: the map change,
 * the cat that moves against the player, the night that ends a scene on the branch the player's
 * answers pick, and the goodbye that fades to the credits and back to the menu. Each test saves a
 * prepared profile first and, where the result must last, reads it again after a restart.
 */
package com.eldetix.rt.story;

import static com.eldetix.rt.GdxTestHarness.answer;
import static com.eldetix.rt.GdxTestHarness.button;
import static com.eldetix.rt.GdxTestHarness.click;
import static com.eldetix.rt.GdxTestHarness.labels;
import static com.eldetix.rt.GdxTestHarness.play;
import static com.eldetix.rt.GdxTestHarness.settle;
import static com.eldetix.rt.GdxTestHarness.stage;
import static com.eldetix.rt.GdxTestHarness.talkTo;
import static com.eldetix.rt.GdxTestHarness.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Game;
import com.eldetix.rt.GdxTestHarness;
import com.eldetix.rt.controllers.ProfileController;
import com.eldetix.rt.controllers.StoryController;
import com.eldetix.rt.controllers.WorldController;
import com.eldetix.rt.entities.Player;
import com.eldetix.rt.entities.Profile;
import com.eldetix.rt.screens.Credits;
import com.eldetix.rt.screens.MainMenu;
import com.eldetix.rt.screens.Play;

import org.junit.Before;
import org.junit.Test;

/** Through the door to room 2: the cat that mirrors the player, the night, and the ending. */
public class RoomTwoStoryTest {

	private Play play;

	@Before
	public void setUp() {
		GdxTestHarness.start();
	}

	/** A new profile on this map and stage, holding these player states. */
	private Profile profile(String map, String stage, String... playerStates) {
		Profile profile = GdxTestHarness.newProfile(playerStates);
		profile.setMap(map);
		profile.setStage(stage);
		return profile;
	}

	private void save(Profile profile) {
		ProfileController.getInstance().saveProfile(profile);
	}

	@Test
	public void theOpenDoorLeadsToRoomTwoWhichARestartKeeps() {
		// A profile already at room 1's open stage, so the door's talk offers Go through.
		save(profile("room1", "open", "met-guard", "yes"));
		play = play();
		talkTo(play, 292, 420);
		click(button(stage(), ""));
		click(button(stage(), "Go through."));

		// The first frame after the reply starts the map transition; settling finishes it.
		play.render(1 / 60f);
		assertTrue(StoryController.getInstance().isInMapTransition());
		settle(play);

		Profile profile = ProfileController.getInstance().getProfile();
		assertEquals("room2", profile.getMap());
		assertEquals("origin", profile.getStage());
		assertEquals(300f, Player.getInstance().getX(), 0f);
		assertEquals(45f, Player.getInstance().getY(), 0f);
		// Room 2 begins at its origin stage with the player at (300, 45); met-guard from room 1 is
		// gone and cat-mood starts as playful.
		assertNull(profile.getPlayerState().get("met-guard"));
		assertEquals("playful", profile.getPlayerState().get("cat-mood"));
		assertTrue(WorldController.getInstance().getNonPlayerObjects().containsKey("cat"));

		GdxTestHarness.restart();
		play();
		assertEquals("room2", ProfileController.getInstance().getProfile().getMap());
	}

	@Test
	public void theCatMirrorsThePlayerAndItsCornerDecisionFires() {
		save(profile("room2", "origin"));
		play = play();
		settle(play);
		assertEquals(300f, WorldController.getInstance().getNonPlayerObjects().get("cat").getX(), 0f);

		// Walking right to (500, 250) moves the cat left of its start at x 300, which does not yet
		// fire the corner decision.
		tap(500, 250);
		settle(play);
		assertTrue(WorldController.getInstance().getNonPlayerObjects().get("cat").getX() < 300);
		assertNull(ProfileController.getInstance().getProfile().getPlayerState().get("cat-corner"));

		// After the walk to (555, 360) the cat's corner decision has saved cat-corner as yes.
		tap(555, 360);
		settle(play);
		assertEquals("yes", ProfileController.getInstance().getProfile().getPlayerState().get("cat-corner"));
	}

	@Test
	public void sleepingEndsTheSceneWithTheBranchOfThePlayersAnswers() {
		// These answers together pick the coin_man branch checked below.
		save(profile("room2", "origin", "hobby", "fighting", "idol", "Bruce Wayne", "random-fact", "play-it-cool",
				"favorite-genre", "Action adventure", "major", "Business"));
		play = play();
		talkTo(play, 75, 360);
		answer(play, "Sleep until morning.");
		assertTrue(labels(stage()).contains("Night falls. A new day begins."));

		// continue after the night replaces the Play screen with a new one for the next scene.
		click(button(stage(), "continue"));

		Play next = (Play) ((Game) GdxTestHarness.listener).getScreen();
		assertNotSame(play, next);
		GdxTestHarness.restart();
		Profile saved = ProfileController.getInstance().retrieveProfile();
		// The saved profile is on scene 2 of act 1, with 10 coins and slept set.
		assertEquals("coin_man", saved.getBranch());
		assertEquals(1, saved.getAct());
		assertEquals(2, saved.getScene());
		assertEquals(10, saved.getStats().get("coins").getValue());
		assertEquals("yes", saved.getPlayerState().get("slept"));
	}

	@Test
	public void theGoodbyeFadesToTheCreditsWhichLeadBackToTheMenu() {
		Profile profile = profile("room2", "origin", "slept", "yes");
		// slept plus the last_dollar branch gives the morning talk with that branch's line.
		profile.setBranch("last_dollar");
		save(profile);
		play = play();
		talkTo(play, 495, 322);
		assertTrue(labels(stage()).contains("Good morning! Ready to go?"));
		answer(play, "How did I do?");
		assertTrue(labels(stage()).contains("You spent your last dollar wisely."));
		click(button(stage(), ""));
		click(button(stage(), ""));

		assertTrue(StoryController.getInstance().isFadeToMenu());
		Game game = (Game) GdxTestHarness.listener;
		// Seventy frames of 1/60 s let the fade run out before the screen is checked.
		for (int frame = 0; frame < 70; frame++) {
			game.getScreen().render(1 / 60f);
		}

		assertTrue(game.getScreen() instanceof Credits);
		// A click anywhere on the credits stage returns to the main menu.
		click(((Credits) game.getScreen()).getStage().getRoot());
		assertTrue(game.getScreen() instanceof MainMenu);

		click(button(((MainMenu) game.getScreen()).getStage(), "Play"));
		for (int frame = 0; frame < 70; frame++) {
			game.getScreen().render(1 / 60f);
		}
		assertTrue(game.getScreen() instanceof Play);
		// Play from the menu then opens the room holding the keeper.
		assertTrue(WorldController.getInstance().getNonPlayerObjects().containsKey("keeper"));
	}
}
