/*
 * Drives the console tool ToolMan: System.in is replaced by a stream that hands out one typed line
 * per read, System.out is captured, create() runs the menus until they exit, and the saved profile
 * is read back after a restart as a new run would. In the main menu 5 saves and exits, and a test
 * fails if ToolMan reads more lines than were typed or never calls Gdx.app.exit.
 */
package com.eldetix.rt.toolman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.verify;

import com.badlogic.gdx.Gdx;
import com.eldetix.rt.GdxTestHarness;
import com.eldetix.rt.controllers.ProfileController;
import com.eldetix.rt.entities.Player;
import com.eldetix.rt.entities.Profile;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** ToolMan typed into, one line a read as a person types, and the profile it saves read back. */
public class ToolManTest {

	/**
	 * The real streams, put back after every test since type replaces both.
	 */
	private final PrintStream console = System.out;
	private final InputStream keyboard = System.in;
	private ByteArrayOutputStream printed;

	@Before
	public void setUp() {
		GdxTestHarness.start();
	}

	@After
	public void tearDown() {
		System.setOut(console);
		System.setIn(keyboard);
	}

	/** Runs ToolMan on these typed lines and returns the profile it saved, as a new run reads it. */
	private Profile type(String... lines) {
		Deque<String> typed = new ArrayDeque<>(Arrays.asList(lines));
		System.setIn(new InputStream() {
			@Override
			public int read() {
				throw new UnsupportedOperationException();
			}

			@Override
			public int read(byte[] buffer, int offset, int length) {
				if (typed.isEmpty()) {
					throw new AssertionError("ToolMan asked for more than was typed");
				}
				byte[] line = (typed.poll() + "\n").getBytes(StandardCharsets.UTF_8);
				System.arraycopy(line, 0, buffer, offset, line.length);
				return line.length;
			}
		});
		printed = new ByteArrayOutputStream();
		// Autoflush, so printed holds every line as soon as it is written.
		System.setOut(new PrintStream(printed, true));
		ToolMan toolMan = new ToolMan();
		GdxTestHarness.listener = toolMan;
		toolMan.create();
		// Console restored before the checks so their failures print normally.
		System.setOut(console);
		verify(Gdx.app).exit();
		GdxTestHarness.restart();
		return ProfileController.getInstance().retrieveProfile();
	}

	@Test
	public void selectingRoomTwoSendsTheProfileToItsStart() {
		Profile inRoomOne = new Profile();
		inRoomOne.putMapState("door-open", "hide");
		ProfileController.getInstance().saveProfile(inRoomOne);

		// 1 opens room selection and 1 again picks room 2; the saved x of -1 sends the player to
		// the story's start (300, 45) on play.
		Profile profile = type("1", "1");

		assertEquals("room2", profile.getMap());
		assertEquals("origin", profile.getStage());
		assertEquals(-1f, profile.getPlayerLocationX(), 0f);
		GdxTestHarness.play();
		assertEquals(300f, Player.getInstance().getX(), 0f);
		assertEquals(45f, Player.getInstance().getY(), 0f);
	}

	@Test
	public void playerStatesChosenAreSavedOnExit() {
		// 3 opens the player-state menu; the pairs that follow pick a question and an answer, 0
		// leaves it and 5 saves and exits.
		Profile profile = type("3", "1", "1", "2", "2", "3", "2", "4", "1", "5", "3", "0", "5");

		assertEquals("puzzles", profile.getPlayerState().get("hobby"));
		assertEquals("Engineering", profile.getPlayerState().get("major"));
		assertEquals("Optimus Prime", profile.getPlayerState().get("idol"));
		assertEquals("scared-horror", profile.getPlayerState().get("random-fact"));
		assertEquals("Drama", profile.getPlayerState().get("favorite-genre"));
	}

	@Test
	public void eachPresetIsSavedAndItsStoryProgressed() {
		// Each row is the preset number typed after 4, the branch it must save and its scene;
		// choosing a preset ends the run, since only two lines are typed.
		String[][] presets = {{"1", "last_dollar", "2"}, {"2", "coin_man", "2"}, {"3", "so_much_booty", "2"}, {"11", "beginning", "1"}};
		for (String[] preset : presets) {
			GdxTestHarness.start();
			Profile profile = type("4", preset[0]);

			assertEquals(preset[1], profile.getBranch());
			assertEquals(1, profile.getAct());
			assertEquals(Integer.parseInt(preset[2]), profile.getScene());
			assertEquals("Bruce Wayne", profile.getPlayerState().get("idol"));
		}
		// The last preset run, 11, also sets raf's state to p2.
		assertEquals("p2", ProfileController.getInstance().getProfile().getState().get("raf"));
	}

	@Test
	public void anythingButAMenuNumberLeadsBackToTheMainMenu() {
		type("x", "9", "4", "7", "5");

		String output = printed.toString();
		// Four pieces mean three returns to the main menu: for x, for 9 and for preset 7.
		assertEquals(4, output.split("OHO you came back to main menu!").length);
		assertTrue(output.contains("OHO you came back to main menu! Here are your options again:"
				+ System.lineSeparator() + "1: select room    2: setup profile - story state   3: setup profile - player state    4: preset story    5: save and exit"));
	}
}
