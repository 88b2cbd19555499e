/*
 * Runs the game end to end through its screens: from the main menu into room 1, tap-to-walk
 * pathfinding on the navigation grid, leaving to the menu and coming back, and the camera after a
 * resize. Input goes through the harness's tap and click, settle is called wherever movement has
 * to finish before a check, and restart makes a following play() read the saved profile as a new
 * run would.
 */
package com.eldetix.rt.screens;

import static com.eldetix.rt.GdxTestHarness.button;
import static com.eldetix.rt.GdxTestHarness.click;
import static com.eldetix.rt.GdxTestHarness.play;
import static com.eldetix.rt.GdxTestHarness.saveProfile;
import static com.eldetix.rt.GdxTestHarness.settle;
import static com.eldetix.rt.GdxTestHarness.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.when;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.eldetix.rt.GdxTestHarness;
import com.eldetix.rt.RTGame;
import com.eldetix.rt.controllers.CameraController;
import com.eldetix.rt.controllers.ProfileController;
import com.eldetix.rt.controllers.StoryController;
import com.eldetix.rt.controllers.WorldController;
import com.eldetix.rt.entities.Player;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.xguzm.pathfinding.grid.GridCell;

public class GameTest {

	@Before
	public void setUp() {
		GdxTestHarness.start();
	}

	@Test
	public void mainMenuOpensRoomOneWithThePlayerAtTheStoryPosition() {
		RTGame game = new RTGame();
		GdxTestHarness.listener = game;
		game.create();
		assertTrue(game.getScreen() instanceof MainMenu);

		click(button(((MainMenu) game.getScreen()).getStage(), "Play"));

		assertTrue(game.getScreen() instanceof Play);
		assertEquals("room1", ProfileController.getInstance().getProfile().getMap());
		assertNotNull(StoryController.getInstance().getMap().getLayers().get("collision"));
		assertTrue(WorldController.getInstance().getNonPlayerObjects().containsKey("guard"));
		// A new profile places the player at the story's start, (300, 45).
		assertEquals(300f, Player.getInstance().getX(), 0f);
		assertEquals(45f, Player.getInstance().getY(), 0f);
	}

	@Test
	public void tapWalksAroundTheObstacleAndATapOutsideTheMapDoesNot() {
		// With met-guard saved as yes the room opens without the guard's greeting talk, which the
		// room 1 story tests show starting when it is absent.
		saveProfile("met-guard", "yes");
		Play play = play();

		tap(150, 300);

		List<GridCell> path = Player.getInstance().getPath();
		assertFalse(path.isEmpty());
		for (GridCell cell : path) {
			assertTrue(StoryController.getInstance().getNav().isWalkable(cell.getX(), cell.getY()));
		}
		GridCell last = path.get(path.size() - 1);
		// With 15-pixel cells the tap at (150, 300) ends in cell (10, 20), and settling brings the
		// player to that point exactly.
		assertEquals(10, last.getX());
		assertEquals(20, last.getY());
		settle(play);
		assertEquals(150f, Player.getInstance().getX(), 0f);
		assertEquals(300f, Player.getInstance().getY(), 0f);

		// x 650 lies past the map's right edge, so the tap leaves no path and no waypoint.
		tap(650, 300);

		assertTrue(Player.getInstance().isPathEmpty());
		assertEquals(null, Player.getInstance().getWaypointPath());
	}

	@Test
	public void leavingSavesWhereThePlayerStandsAndBackLeadsToTheMenu() {
		saveProfile("met-guard", "yes");
		Play play = play();
		tap(150, 300);
		settle(play);

		// BACK goes to the menu and saves where the player stands, so after restart the player is
		// at (150, 300) and not at the story's start.
		WorldController.getInstance().keyDown(Keys.BACK);

		assertTrue(((Game) GdxTestHarness.listener).getScreen() instanceof MainMenu);
		GdxTestHarness.restart();
		play();
		assertEquals(150f, Player.getInstance().getX(), 0f);
		assertEquals(300f, Player.getInstance().getY(), 0f);
	}

	@Test
	public void aWindowOfAnotherSizeShowsTheWholeRoomWhereverThePlayerStands() {
		Play play = play();
		// Gdx.graphics is a Mockito mock here, so the window size is stubbed as well as passed to
		// resize.
		when(Gdx.graphics.getWidth()).thenReturn(300);
		when(Gdx.graphics.getHeight()).thenReturn(225);
		play.resize(300, 225);
		Player.getInstance().setPosition(400, 300);

		play.render(1 / 60f);

		// The camera stays at (300, 225) although the player stands at (400, 300).
		assertEquals(300f, CameraController.getInstance().getCamera().position.x, 0f);
		assertEquals(225f, CameraController.getInstance().getCamera().position.y, 0f);
	}
}
