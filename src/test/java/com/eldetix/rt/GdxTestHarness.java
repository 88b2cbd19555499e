package com.eldetix.rt;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.eldetix.rt.controllers.AnimationController;
import com.eldetix.rt.controllers.CameraController;
import com.eldetix.rt.controllers.ConvoController;
import com.eldetix.rt.controllers.ProfileController;
import com.eldetix.rt.controllers.StageController;
import com.eldetix.rt.controllers.StoryController;
import com.eldetix.rt.controllers.WorldController;
import com.eldetix.rt.entities.NonPlayerObject;
import com.eldetix.rt.entities.Player;
import com.eldetix.rt.entities.Profile;
import com.eldetix.rt.screens.MainMenu;
import com.eldetix.rt.screens.Play;

import java.lang.reflect.Field;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the game's real controllers without a display: a headless libGDX application loads the
 * natives and files, OpenGL is a mock that accepts every call, and the application answers with
 * the listener a test sets, so code that asks for the running Game gets it. The graphics report a
 * 600 by 450 window and a 60 fps frame.
 */
public final class GdxTestHarness {

	public static ApplicationListener listener;
	private static HeadlessApplication application;

	private GdxTestHarness() {
	}

	/** Starts the backend once, then gives each test fresh singletons and no saved profile. */
	public static void start() {
		restart();
		Gdx.files.local("data/profile-v1.json").delete();
	}

	/** As a new run of the program: fresh singletons, the saved profile kept. */
	public static void restart() {
		if (application == null) {
			HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
			config.renderInterval = 1f;
			application = new HeadlessApplication(new ApplicationAdapter() {}, config);
		}
		GL20 gl = mock(GL20.class);
		when(gl.glCreateShader(anyInt())).thenReturn(1);
		when(gl.glCreateProgram()).thenReturn(1);
		doAnswer(call -> ((IntBuffer) call.getArgument(2)).put(0, 1)).when(gl).glGetShaderiv(anyInt(), anyInt(), any(IntBuffer.class));
		doAnswer(call -> ((IntBuffer) call.getArgument(2)).put(0, (int) call.getArgument(1) == GL20.GL_LINK_STATUS ? 1 : 0))
				.when(gl).glGetProgramiv(anyInt(), anyInt(), any(IntBuffer.class));
		Gdx.gl = gl;
		Gdx.gl20 = gl;
		Graphics graphics = mock(Graphics.class);
		when(graphics.getWidth()).thenReturn(600);
		when(graphics.getHeight()).thenReturn(450);
		when(graphics.getDeltaTime()).thenReturn(1 / 60f);
		Gdx.graphics = graphics;
		Application app = mock(Application.class);
		when(app.getApplicationListener()).thenAnswer(call -> listener);
		when(app.getType()).thenReturn(Application.ApplicationType.HeadlessDesktop);
		Gdx.app = app;
		listener = null;
		for (Class<?> type : new Class<?>[] {ProfileController.class, ConvoController.class, StoryController.class,
				StageController.class, WorldController.class, AnimationController.class, CameraController.class, Player.class}) {
			setStatic(type, "instance", null);
		}
	}

	private static void setStatic(Class<?> type, String name, Object value) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the game as a player does: the main menu, then its Play button. */
	public static Play play() {
		RTGame game = new RTGame();
		listener = game;
		game.create();
		click(button(((MainMenu) game.getScreen()).getStage(), "Play"));
		Play play = (Play) game.getScreen();
		play.resize(600, 450);
		return play;
	}

	/** A new profile holding these player states (name, value, name, value ...). */
	public static Profile newProfile(String... playerStates) {
		Profile profile = new Profile();
		for (int i = 0; i < playerStates.length; i += 2) {
			profile.putPlayerState(playerStates[i], playerStates[i + 1]);
		}
		return profile;
	}

	/** Saves a new profile holding these player states. */
	public static void saveProfile(String... playerStates) {
		ProfileController.getInstance().saveProfile(newProfile(playerStates));
	}

	/** Taps a point of the room, given in world units (the room fills the 600 by 450 window). */
	public static void tap(float worldX, float worldY) {
		// a screen row maps to the world row above it: libGDX unprojects y as height - y - 1
		WorldController.getInstance().touchDown((int) worldX, (int) (449 - worldY), 0, 0);
	}

	/**
	 * Renders frames until the player and every character stand still and the story has
	 * settled, then one more second so that delayed dialogue appears.
	 */
	public static void settle(Play play) {
		for (int frame = 0; frame < 3000 && busy(); frame++) {
			play.render(1 / 60f);
		}
		for (int frame = 0; frame < 60; frame++) {
			play.render(1 / 60f);
		}
	}

	private static boolean busy() {
		StoryController story = StoryController.getInstance();
		if (story.isRefreshStory() || story.isInMapTransition() || !Player.getInstance().isPathEmpty()
				|| Player.getInstance().getWaypointPath() != null) {
			return true;
		}
		for (NonPlayerObject npc : WorldController.getInstance().getNonPlayerObjects().values()) {
			if (!npc.isPathEmpty() || npc.getWaypointPath() != null || npc.isAnimatingAct()) {
				return true;
			}
		}
		return false;
	}

	/** The game's stage of names, buttons and dialogue. */
	public static Stage stage() {
		return StageController.getInstance().getStage();
	}

	/** Clicks the dialogue box, then the reply with this text. */
	public static void answer(Play play, String reply) {
		click(button(stage(), ""));
		click(button(stage(), reply));
		settle(play);
	}

	/** Taps a character or object and clicks the button that shows, then waits for the talk. */
	public static void talkTo(Play play, float worldX, float worldY) {
		tap(worldX, worldY);
		click(buttons(stage()).get(0));
		settle(play);
	}

	/** Clicks an actor as a player would, running its click listeners. */
	public static void click(Actor actor) {
		for (EventListener eventListener : new com.badlogic.gdx.utils.Array<EventListener>(actor.getListeners())) {
			if (eventListener instanceof ClickListener) {
				((ClickListener) eventListener).clicked(new InputEvent(), 1, 1);
			}
		}
	}

	/** The text buttons on the stage, in the order they were added, tables searched too. */
	public static List<TextButton> buttons(Stage stage) {
		List<TextButton> buttons = new ArrayList<>();
		collectButtons(stage.getRoot(), buttons);
		return buttons;
	}

	private static void collectButtons(Group group, List<TextButton> buttons) {
		for (Actor actor : group.getChildren()) {
			if (actor instanceof TextButton) {
				buttons.add((TextButton) actor);
			} else if (actor instanceof Group) {
				collectButtons((Group) actor, buttons);
			}
		}
	}

	/** The texts of the labels on the stage, in the order they were added. */
	public static List<String> labels(Stage stage) {
		List<String> labels = new ArrayList<>();
		for (Actor actor : stage.getActors()) {
			if (actor instanceof Label) {
				labels.add(((Label) actor).getText().toString().trim());
			}
		}
		return labels;
	}

	/** The button with this text, or null. */
	public static TextButton button(Stage stage, String text) {
		for (TextButton button : buttons(stage)) {
			if (text.equals(button.getText().toString())) {
				return button;
			}
		}
		return null;
	}
}
