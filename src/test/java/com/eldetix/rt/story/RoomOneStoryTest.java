/*
 * Plays room 1 through its interface: a tap on the guard or the door shows one action button, a
 * click on it walks the player to the object's stand point and opens its talk, replies lead
 * through conversation nodes, a notice shows conditional lines in a modal box, and one reply sends
 * the guard aside and moves the story stage to open. Tests that save met-guard as yes skip the
 * guard's greeting on arrival; the others settle once to let it appear.
 */
package com.eldetix.rt.story;

import static com.eldetix.rt.GdxTestHarness.answer;
import static com.eldetix.rt.GdxTestHarness.button;
import static com.eldetix.rt.GdxTestHarness.buttons;
import static com.eldetix.rt.GdxTestHarness.click;
import static com.eldetix.rt.GdxTestHarness.labels;
import static com.eldetix.rt.GdxTestHarness.play;
import static com.eldetix.rt.GdxTestHarness.saveProfile;
import static com.eldetix.rt.GdxTestHarness.settle;
import static com.eldetix.rt.GdxTestHarness.stage;
import static com.eldetix.rt.GdxTestHarness.talkTo;
import static com.eldetix.rt.GdxTestHarness.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.eldetix.rt.GdxTestHarness;
import com.eldetix.rt.controllers.ProfileController;
import com.eldetix.rt.controllers.StageController;
import com.eldetix.rt.controllers.StoryController;
import com.eldetix.rt.controllers.WorldController;
import com.eldetix.rt.entities.NonPlayerObject;
import com.eldetix.rt.entities.Player;
import com.eldetix.rt.entities.Profile;
import com.eldetix.rt.screens.Play;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** Room 1 as a player meets it: the guard, his conversation, the door and the guard stepping aside. */
public class RoomOneStoryTest {

	private Play play;

	@Before
	public void setUp() {
		GdxTestHarness.start();
	}

	@Test
	public void tappingTheGuardShowsHisButtonAndItsClickWalksUpAndOpensTheTalk() {
		saveProfile("met-guard", "yes");
		play = play();

		tap(405, 352);

		List<TextButton> buttons = buttons(stage());
		assertEquals(1, buttons.size());
		// The one button is the guard's, placed higher than y 375.
		assertTrue(buttons.get(0).getY() > 330 + 45);
		click(buttons.get(0));
		settle(play);
		// The click walks the player to the guard's stand point (345, 330) before the talk opens.
		assertEquals(345f, Player.getInstance().getX(), 0f);
		assertEquals(330f, Player.getInstance().getY(), 0f);
		assertTrue(labels(stage()).contains("Guard"));
		assertTrue(labels(stage()).contains("Hello again, Miguel."));
		// While the talk is open the first stage actor is shown and world input is locked.
		assertTrue(stage().getActors().get(0).isVisible());
		assertTrue(WorldController.getInstance().isLockInput());
	}

	@Test
	public void repliesLeadToTheirNodesAndAnEndingReplyGivesBackWalking() {
		play = play();
		settle(play);
		assertTrue(labels(stage()).contains("Halt! Nobody passes this door."));
		// The button with empty text moves the talk past a line to its replies.
		click(button(stage(), ""));
		assertTrue(button(stage(), "Who are you?") != null);
		assertTrue(button(stage(), "I am Miguel.") != null);

		click(button(stage(), "Who are you?"));
		settle(play);
		assertTrue(labels(stage()).contains("I guard this door. That is all I do."));
		// Bye. ends the talk: input unlocks and the guard's state in the profile becomes bye.
		answer(play, "Bye.");

		assertFalse(WorldController.getInstance().isLockInput());
		assertEquals("bye", ProfileController.getInstance().getProfile().getState().get("guard"));
	}

	@Test
	public void aSavedPlayerStateReroutesTheNextTalk() {
		play = play();
		settle(play);
		// Giving the name saves met-guard as yes in the player state, which reroutes the next talk
		// to the Hello again greeting.
		answer(play, "I am Miguel.");
		assertEquals("yes", ProfileController.getInstance().getProfile().getPlayerState().get("met-guard"));
		assertTrue(labels(stage()).contains("Miguel, is it? Nice to meet you."));
		click(button(stage(), ""));
		assertTrue(labels(stage()).contains("Nice to meet you too."));
		click(button(stage(), ""));
		settle(play);
		answer(play, "See you.");

		talkTo(play, 405, 352);

		assertTrue(labels(stage()).contains("Hello again, Miguel."));
	}

	@Test
	public void theNoticeShowsTheLinesWhoseConditionsHoldAndContinueReturnsToTheTalk() {
		play = play();
		settle(play);
		answer(play, "Who are you?");
		answer(play, "What are the rules here?");

		List<String> lines = labels(stage());
		assertTrue(lines.contains("Rule one: nobody passes the door."));
		assertTrue(lines.contains("Rule two: the guard only lets friends through."));
		// No name was given in this test, so that line's condition fails and it is left out, while
		// the already-talked line is shown.
		assertFalse(lines.contains("You told the guard your name. He may let you through."));
		assertTrue(lines.contains("You have already talked to him today."));
		assertTrue(StageController.getInstance().isShowModalBox());

		// continue closes the modal box and brings back the talk at its next node.
		click(button(stage(), "continue"));
		settle(play);

		assertFalse(StageController.getInstance().isShowModalBox());
		assertTrue(labels(stage()).contains("Anything else?"));
	}

	@Test
	public void theDoorShowsTheButtonOfItsStateAndOpensItsOwnTalk() {
		saveProfile("met-guard", "yes");
		play = play();

		tap(292, 420);

		TextButton doorButton = buttons(stage()).get(0);
		// The door's button image is the atlas region named after its state, here locked.
		assertEquals("locked", ((AtlasRegion) ((TextureRegionDrawable) doorButton.getStyle().up).getRegion()).name);
		click(doorButton);
		settle(play);
		// The player stops at the door's stand point (285, 360) and the talk opens under the
		// player's own name.
		assertEquals(285f, Player.getInstance().getX(), 0f);
		assertEquals(360f, Player.getInstance().getY(), 0f);
		assertTrue(labels(stage()).contains("Miguel"));
		assertTrue(labels(stage()).contains("It is locked. The guard must have the key."));
	}

	@Test
	public void theGuardStepsAsideAndTheStoryMovesToTheOpenStage() {
		saveProfile("met-guard", "yes");
		play = play();
		assertFalse(StoryController.getInstance().getMap().getLayers().get("door-open").isVisible());
		talkTo(play, 405, 352);
		click(button(stage(), ""));
		NonPlayerObject guard = WorldController.getInstance().getNonPlayerObjects().get("guard");

		// The reply acts at once, before any frame: the guard starts an act and a path, and the
		// profile's stage is already open.
		click(button(stage(), "Could you let me through?"));

		assertTrue(guard.isAnimatingAct());
		assertFalse(guard.isPathEmpty());
		assertEquals("open", ProfileController.getInstance().getProfile().getStage());
		// Input stays locked while the guard is still on the move.
		play.render(1 / 60f);
		assertTrue(WorldController.getInstance().isLockInput());
		settle(play);
		guard = WorldController.getInstance().getNonPlayerObjects().get("guard");
		assertEquals(510f, guard.getX(), 0f);
		assertTrue(StoryController.getInstance().getMap().getLayers().get("door-open").isVisible());
		assertEquals("open", ProfileController.getInstance().getProfile().getPlayerState().get("door"));

		// After a restart the saved stage and the guard's place at x 510 come back.
		GdxTestHarness.restart();
		play = play();
		Profile profile = ProfileController.getInstance().getProfile();
		assertEquals("open", profile.getStage());
		assertEquals(510f, WorldController.getInstance().getNonPlayerObjects().get("guard").getX(), 0f);
	}
}
