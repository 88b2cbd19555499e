/*
 * Runs the playing screen: show builds the renderer, camera, fit viewport, physics world,
 * controllers, input and story setup through storyStateRefresh, and render draws and advances the
 * story each frame. A frame either waits out a map transition or draws the map, objects, player,
 * conversation box and UI stage, locking input while any object moves or animates. A requested
 * story refresh rebuilds the map and objects once all movement stops; hide and pause save the
 * player's position.
 */
package com.eldetix.rt.screens;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.maps.MapProperties;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.maps.tiled.renderers.OrthogonalTiledMapRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.eldetix.rt.controllers.AnimationController;
import com.eldetix.rt.controllers.CameraController;
import com.eldetix.rt.controllers.ConvoController;
import com.eldetix.rt.controllers.ProfileController;
import com.eldetix.rt.controllers.StageController;
import com.eldetix.rt.controllers.StoryController;
import com.eldetix.rt.controllers.WorldController;
import com.eldetix.rt.entities.AnimationEntity;
import com.eldetix.rt.entities.ConvoNinePatch;
import com.eldetix.rt.entities.NonPlayerObject;
import com.eldetix.rt.entities.Player;
import com.eldetix.rt.entities.Profile;

import java.util.HashMap;
import java.util.Map;

public class Play implements Screen {
	
	private static float SCREEN_WIDTH;
	private static float TILES_HORIZONTAL = 40;
	private static float TILES_VERTICAL = 30;
	private static float MAP_WIDTH;
	private static float MAP_HEIGHT;
	
	private SpriteBatch rendererSpriteBatch;
	private OrthogonalTiledMapRenderer renderer;
	private ShapeRenderer shapeRenderer;
	private World world;	
	private TiledMap map;
	private TiledMapTileLayer collisionLayer;
	private OrthographicCamera camera;
	private Viewport viewport;
	private Player player;
	private HashMap<String, NonPlayerObject> nonPlayerObjects;
	private float elapsedTime;
	private StoryController storyController;
	private static WorldController worldController;
	private ConvoController convoController;
	private StageController stageController;
	private CameraController cameraController;
	private AnimationController animationController;
	private ConvoNinePatch convoNinePatch;
	private boolean progressed = false;
	
	/**
	 * Centres the camera on the player but keeps the old position on any axis whose move would
	 * show past the map edge, measured in world units of the viewport. Map size is the tile count
	 * times 15, so a 40-tile-wide map is 600 units.
	 */
	public void fixCameraLocation() {
		MapProperties prop = storyController.getMap().getProperties();
		int mapWidth = prop.get("width", Integer.class) * 15;
		int mapHeight = prop.get("height", Integer.class) * 15;
		// The target is the player's centre; each axis is checked on its own and only the X checks
		// add the map X offset. Example with offset 0, map 600 wide, world 600 wide and camera at
		// 300: a centre of 400 gives 400 + 300 = 700 > 600, so X stays 300.
		float cameraX = player.getX() + player.getWidth() / 2;
		
		if( cameraX > camera.position.x) {
			if( cameraX + viewport.getWorldWidth() / 2 + storyController.getMapXOffset() > mapWidth)
				 cameraX = camera.position.x;
		}
		
		if( cameraX < camera.position.x) {
			if( cameraX - viewport.getWorldWidth() / 2 - storyController.getMapXOffset() < 0f)
				cameraX = camera.position.x;
		}
		
		float cameraY = player.getY() + player.getHeight() / 2;	
		if( cameraY > camera.position.y) {
			if( cameraY + viewport.getWorldHeight() / 2 > mapHeight)
				cameraY = camera.position.y;
		}	
		
		if( cameraY < camera.position.y) {
			if( cameraY - viewport.getWorldHeight() / 2 < 0f)
				cameraY = camera.position.y;
		}
		
		camera.position.set(cameraX, cameraY, 0);
		camera.update();
	}
	
	@Override
	public void render(float delta) {
		Gdx.gl.glClearColor(0, 0, 0, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		if (!storyController.isInMapTransition()) {
			fixCameraLocation();
			camera.update();
			renderer.setView(camera);
			renderer.render();
			rendererSpriteBatch.begin();
			boolean inTransition = false;
			
			for (Map.Entry<String, NonPlayerObject> entry : nonPlayerObjects.entrySet()) {
				NonPlayerObject nonPlayerObject = entry.getValue();
				// An object following a waypoint path, holding path steps or playing an act
				// animation marks the frame as in transition, which locks input below.
				if (nonPlayerObject.getWaypointPath() != null || !nonPlayerObject.isPathEmpty() || nonPlayerObject.isAnimatingAct()) {
					inTransition = true;
				}
				entry.getValue().draw(rendererSpriteBatch);
			}
			if (inTransition) {
				WorldController.getInstance().setLockInput(true);
			} else if (!stageController.isShowConvoBox()){
				WorldController.getInstance().setLockInput(false);
			}
			
			player.draw(rendererSpriteBatch);
			
			// Once the player stands still, actors are shown unless a refresh is pending, the
			// pre-conversation decision runs, and movement is recalculated only if no object moves
			// and the story asks for it; while the player moves, movement is recalculated every
			// frame and a pending refresh locks input.
			if (player.getWaypointPath() == null && player.isPathEmpty() ) {
				if (!storyController.isRefreshStory())
					stageController.showActors();
				storyController.processPreConvoDecision();
				if ( !inTransition && storyController.isCalculateDynamicPositionAfterInit()) {
					storyController.calculateDynamicMovements(false);
				}
			} else {				
				if(storyController.isRefreshStory()) {
					WorldController.getInstance().setLockInput(true);
				}
				storyController.calculateDynamicMovements(false);
			}
			
			// Drawn into the map batch at the story's map offsets with a 600 by 110 size, only
			// while the player stands still and no refresh is pending.
			if (stageController.isShowConvoBox() && player.getWaypointPath() == null && player.isPathEmpty() && !storyController.isRefreshStory()) {
				//show dialog box
				convoNinePatch.draw(rendererSpriteBatch, storyController.getMapXOffset(), storyController.getMapYOffset(), 600, 110);
			}
			
			// The batch ends before the stage acts and draws, so the UI stage appears above the
			// map, objects, player and conversation box.
			rendererSpriteBatch.end();
			stageController.getStage().act( Gdx.graphics.getDeltaTime() );
			stageController.getStage().draw();			
	
			// The refresh waits until neither objects nor player move; clearing the flag right
			// after refreshThisStory makes it run once, and the calls that follow repeat the setup
			// tail of storyStateRefresh on the new map.
			if(storyController.isRefreshStory() && !inTransition && player.getWaypointPath() == null && player.isPathEmpty()) {
				refreshThisStory();
				storyController.setRefreshStory(false);
				storyController.handleFluidConvoSetup();
				storyController.handlePlayerPosition();
				storyController.refreshMapStates();
				Profile profile =ProfileController.getInstance().getProfile();
				if (storyController.isForcePlayerMapPosition()) {
					storyController.setForcePlayerMapPosition(false);
					player.setPosition(profile.getPlayerLocationX(), profile.getPlayerLocationY());
				}
				storyController.handleSetupDecision();
			}
		} else {
			
			// elapsedTime counts time spent in the transition: with fadeToMenu set it waits 1
			// second and switches to the Credits screen, otherwise it waits 0.2 seconds and
			// recentres the camera through resize; both reset the counter to 0.
			elapsedTime += delta;
			if (storyController.isFadeToMenu()) {
				if (elapsedTime >= 1f) {
					Gdx.gl.glClearColor(0, 0, 0, 1f);
					resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
					storyController.setInMapTransition(false);
					storyController.setFadeToMenu(false);
					elapsedTime = 0;
					((Game) Gdx.app.getApplicationListener()).setScreen(new Credits());
				}
			} else {
				if (elapsedTime >= .2f) {
					resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
					storyController.setInMapTransition(false);
					elapsedTime = 0;
				}
			}
		}		 
	}

	@Override
	public void resize(int width, int height) {
		viewport.update(width, height);
		// Centres the camera on half the viewport's world plus the map X offset; when the world is
		// wider or taller than the map, it shifts back by half the excess so the map stays centred.
		float positionX = viewport.getWorldWidth() / 2f + storyController.getMapXOffset();
		float positionY = viewport.getWorldHeight() / 2f;	
		// The FitViewport world stays 600 by 450, so the shift applies only to a smaller map: with
		// 10-unit tiles MAP_WIDTH is 400 and positionX becomes 300 + offset - 100 = 200 + offset.
		if (viewport.getWorldWidth() > MAP_WIDTH) {
			positionX -= (viewport.getWorldWidth() - MAP_WIDTH) / 2;
		}		
		if (viewport.getWorldHeight() > MAP_HEIGHT) {
			positionY -= (viewport.getWorldHeight() - MAP_HEIGHT) / 2;
		}
		camera.position.set(positionX, positionY, 0);
		
		// After every resize the stage and the camera controller get this viewport and camera, so
		// the UI draws and takes input in the same world units as the map.
		StageController.getInstance().getStage().setViewport(viewport);
		StageController.getInstance().getStage().getViewport().setCamera(camera);
		CameraController.setInstance(camera);
		CameraController.getInstance().setViewportParams(viewport.getScreenX(), viewport.getScreenY(), viewport.getScreenWidth(), viewport.getScreenHeight(), viewport.getWorldWidth(), viewport.getWorldHeight());
	}

	@Override
	public void show() {
		// The story controller is set before storyStateRefresh, which uses it throughout; the
		// player is then placed at the profile's stored position.
		storyController = StoryController.getInstance();
		storyStateRefresh();	
		Profile profile =ProfileController.getInstance().getProfile();
		player.setPosition(profile.getPlayerLocationX(), profile.getPlayerLocationY());
		elapsedTime = 0;
	}
	
	public void refreshThisStory() {
		// The map and renderers being replaced are released first.
		map.dispose();
		renderer.dispose();
		shapeRenderer.dispose();
		// The story is re-initialised before its map is fetched, and objects and conversation are
		// reloaded; camera, viewport, physics world and input processors from storyStateRefresh
		// are kept.
		storyController.initialize();		
		worldController.loadObjects();
		nonPlayerObjects = worldController.getNonPlayerObjects();
		convoController.loadConvo();
		this.map = storyController.getMap();
		renderer = new OrthogonalTiledMapRenderer(this.map);
		rendererSpriteBatch = (SpriteBatch) renderer.getBatch();
		shapeRenderer = new ShapeRenderer();
		shapeRenderer.setColor(Color.CYAN);
		Gdx.gl.glLineWidth(3);
	}
	
	public void storyStateRefresh() {
		storyController.initialize();
		this.map = storyController.getMap();
		renderer = new OrthogonalTiledMapRenderer(this.map);
		rendererSpriteBatch = (SpriteBatch) renderer.getBatch();
		shapeRenderer = new ShapeRenderer();
		shapeRenderer.setColor(Color.CYAN);
		Gdx.gl.glLineWidth(3);
		
		camera = new OrthographicCamera();	
		// The camera sees a fixed 600 by 450 world-unit area scaled to fit the window; the physics
		// world below has zero gravity on both axes.
		viewport = new FitViewport(600, 450, camera);
		CameraController.setInstance(camera);
		cameraController = CameraController.getInstance();
		convoNinePatch = ConvoNinePatch.getInstance();
		world = new World(new Vector2(0f, 0f), true);		
		// The map needs a layer named collision: its tile size sets MAP_WIDTH and MAP_HEIGHT, and
		// a missing layer leaves collisionLayer null so the next line throws.
		collisionLayer = (TiledMapTileLayer)map.getLayers().get("collision");		
		MAP_WIDTH = collisionLayer.getTileWidth() * TILES_HORIZONTAL;
		MAP_HEIGHT = collisionLayer.getTileHeight() * TILES_VERTICAL;
		
		Player.setInstance();
		player = Player.getInstance();
		
		WorldController.setInstance();
		WorldController.getInstance().setWorld(world);
		WorldController.getInstance().setMap(map);
		
		stageController = StageController.getInstance();
		convoController = ConvoController.getInstance();
		worldController = WorldController.getInstance();
		animationController = AnimationController.getInstance();
		worldController.loadObjects();
		nonPlayerObjects = worldController.getNonPlayerObjects();
		
		
		InputMultiplexer inputs = new InputMultiplexer();
		// The stage is added first, so UI widgets see input before the world controller, which
		// gets only events the stage leaves unhandled.
		inputs.addProcessor(stageController.getStage());
		inputs.addProcessor(worldController);
		Gdx.input.setInputProcessor(inputs);
		Gdx.input.setCatchBackKey(true);
		
		stageController.flashStoryStageTitle();
		storyController.handleFluidConvoSetup();
		storyController.handlePlayerPosition();
		storyController.refreshMapStates();
		Profile profile =ProfileController.getInstance().getProfile();
		if (storyController.isForcePlayerMapPosition()) {
			storyController.setForcePlayerMapPosition(false);
			player.setPosition(profile.getPlayerLocationX(), profile.getPlayerLocationY());
		}
		storyController.handleSetupDecision();
		
		setupAnimation();
	}
	
	public void setupAnimation() {
		AnimationEntity sleepAnimation = new AnimationEntity("img/zzz7.png", 1, 3, .66f);
		
		animationController.addAnimation("sleep", sleepAnimation);
	}

	@Override
	public void hide() {
		// Position is written to the profile and saved before dispose, so show can place the
		// player there next time.
		ProfileController.getInstance().getProfile().setPlayerLocation(player.getX(), player.getY());
		ProfileController.getInstance().saveLatestProfile();
		dispose();
	}

	@Override
	public void pause() {
		ProfileController.getInstance().getProfile().setPlayerLocation(player.getX(), player.getY());
		ProfileController.getInstance().saveLatestProfile();
	}

	@Override
	public void resume() {
		// Flags are cleared before switching to the main menu; setting a new screen makes the game
		// call hide here, which saves the position and disposes this screen.
		worldController.setLockInput(false);
		stageController.setShowConvoBox(false);
		stageController.setShowModalBox(false);
		((Game) Gdx.app.getApplicationListener()).setScreen(new MainMenu());
	}

	@Override
	public void dispose() {
		worldController.setLockInput(false);
		stageController.setShowConvoBox(false);
		stageController.setShowModalBox(false);
		// The flags above are reset first, so they are cleared even when a disposal call throws
		// and the catch discards the exception.
		try {
			map.dispose();
			renderer.dispose();
			shapeRenderer.dispose();
			stageController.clearStage();
		} catch (Exception e) {}
	}
}
