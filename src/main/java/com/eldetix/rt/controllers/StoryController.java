/*
 * Loads the current profile's map and story stage, seeds the profile with the stage's player and
 * map states, and drives story progress and scripted NPC movement from JSON rules. The map name
 * and stage come from the profile that ProfileController holds. initialize reads the tmx map, a
 * second navigation copy of it and the per-map story JSON, then applies layer visibility and picks
 * a dynamic state. progressStory either advances the stage within the map or switches maps; it
 * then raises refreshStory, and the caller is expected to call initialize again.
 * calculateDynamicMovements turns the player's waypoint into NPC waypoints through offset and
 * equalizer rules keyed by currentDynamicState.
 */
package com.eldetix.rt.controllers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.maps.tiled.TmxMapLoader;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.eldetix.rt.entities.NonPlayerObject;
import com.eldetix.rt.entities.Player;
import com.eldetix.rt.entities.Profile;

import java.util.Iterator;
import java.util.Map;

import org.xguzm.pathfinding.gdxbridge.NavTmxMapLoader;
import org.xguzm.pathfinding.gdxbridge.NavigationTiledMapLayer;
import org.xguzm.pathfinding.grid.GridCell;
import org.xguzm.pathfinding.grid.finders.ThetaStarGridFinder;

public class StoryController {

	/**
	 * Shared by all instances and zero until initialize reads the tile size of the "collision"
	 * layer.
	 */
	private static float TILE_WIDTH;
	private static float TILE_HEIGHT;

	/**
	 * Lazily created by getInstance and replaced outright by setInstance, which drops every loaded
	 * field.
	 */
	private static StoryController instance;
	private TiledMap map;

	/**
	 * Top-level sections of data/story/<map>.json, re-read on every initialize; each is null when
	 * its key is absent.
	 */
	private JsonValue globalConvoJSON;
	private JsonValue dynamicActionButtonRules;
	private JsonValue dynamicStates;
	private JsonValue dynamicInitPositions;

	/**
	 * Fallback table for progressStory when the current stage's "progress" has no entry for a
	 * target.
	 */
	private JsonValue globalProgress;

	/**
	 * Default spawn used by handlePlayerPosition when the profile location holds the -1 marker.
	 */
	private JsonValue playerPosition;

	/**
	 * The current stage's object under "story-stage", selected by the profile's stage name; most
	 * getters below read child keys of it.
	 */
	private JsonValue storyJSON;
	private Profile profile;
	/**
	 * Raised by progressStory so the caller knows to reload the story; nothing here clears it.
	 */
	private boolean refreshStory = false;

	/**
	 * setInMapTransition is only a request: initialize promotes it to inMapTransition, so the
	 * transition flag turns on once the new map has loaded.
	 */
	private boolean inMapTransition = false;
	private boolean setInMapTransition = false;
	
	private boolean fadeToMenu = false;

	/**
	 * True after an external (map-changing) progress and false after an internal one.
	 */
	private boolean forcePlayerMapPosition = true;

	NavigationTiledMapLayer nav;
	ThetaStarGridFinder<GridCell> finder;

	/**
	 * Reset to false on every initialize and set again only when the stage defines
	 * "dynamic-movement-rules".
	 */
	private boolean dynamicScene = false;
	/**
	 * Set after an NPC is sent to its init position, so the next movement pass uses the player's
	 * actual position once instead of the waypoint.
	 */
	private boolean calculateDynamicPositionAfterInit = false;
	/**
	 * Name of the first dynamicStates branch whose conditions all match, or empty when none match;
	 * used as a key into rule "states" and dynamicInitPositions.
	 */
	private String currentDynamicState = "";

	/**
	 * Reset to zero on each initialize and overridden by the optional "map-offset" x and y.
	 */
	private int mapXOffset = 0;
	private int mapYOffset = 0;

	/**
	 * One-shot decision consumed and cleared by processPreConvoDecision.
	 */
	private JsonValue preConvoDecision = null;

	private StoryController() {
	}

	/**
	 * Always builds a fresh controller; the camera argument is not stored, and the new instance
	 * holds no map or story until initialize runs.
	 */
	public static void setInstance(OrthographicCamera oc) {
		instance = new StoryController();
	}

	public static StoryController getInstance() {
		if (instance == null) {
			instance = new StoryController();
		}
		
		return instance;
	}

	/**
	 * initialize re-reads the profile from getProfile, so it overwrites the profile assigned here
	 * with the one ProfileController holds.
	 */
	public void refreshProfile() {
		this.profile = ProfileController.getInstance().retrieveProfile();
		this.initialize();
	}

	public void initialize() {
		
		// Promote a transition requested by progressStory now that the destination map is being
		// loaded.
		if (this.setInMapTransition) {
			this.setInMapTransition = false;
			this.inMapTransition = true;
		}
		
		this.profile = ProfileController.getInstance().getProfile();
		
		// Loading Tiles
		String mapName = "maps/" + profile.getMap() + ".tmx";
		// Paths come from the profile's map name: map "town" loads maps/town.tmx and
		// data/story/town.json.
		this.map = new TmxMapLoader().load(mapName);

		// Loads the same tmx a second time through the navigation loader to get the pathfinding
		// layer.
		this.loadNavigationMap();

		// The map must have a tile layer named "collision"; its tile size becomes the shared
		// TILE_WIDTH and TILE_HEIGHT.
		TiledMapTileLayer collisionLayer = (TiledMapTileLayer) this.map.getLayers().get("collision");

		// WorldController may not exist yet on first load, in which case it gets no map here.
		if (WorldController.getInstance() != null)
			WorldController.getInstance().setMap(this.map);

		TILE_WIDTH = collisionLayer.getTileWidth();
		TILE_HEIGHT = collisionLayer.getTileHeight();

		JsonReader jsonReader = new JsonReader();
		String filename = "data/story/" + profile.getMap() + ".json";

		// Each section parses the file again; a missing key yields null rather than an error.
		this.globalConvoJSON = jsonReader.parse(Gdx.files.internal(filename)).get("map-global-convo");

		this.dynamicActionButtonRules = jsonReader.parse(Gdx.files.internal(filename)).get("dynamic-action-button-rules");

		this.globalProgress = jsonReader.parse(Gdx.files.internal(filename)).get("progress");
		this.playerPosition = jsonReader.parse(Gdx.files.internal(filename)).get("player-position");
		this.dynamicStates = jsonReader.parse(Gdx.files.internal(filename)).get("dynamic-states");
		this.dynamicInitPositions = jsonReader.parse(Gdx.files.internal(filename)).get("dynamic-init-positions");

		// Stage lookup by name, for example "origin", which progressStory sets after a map change.
		this.storyJSON = jsonReader.parse(Gdx.files.internal(filename)).get("story-stage").get(profile.getStage());

		// A "force" entry always overwrites the player state; otherwise the state is only seeded
		// when absent, so {name:"door", state:"open"} without force leaves an existing "closed"
		// untouched.
		JsonValue setupExternalStates = this.getSetupExternalStates();

		if (setupExternalStates != null) {
			for (JsonValue externalState : setupExternalStates) {
				if (externalState.getBoolean("force", false)) {
					profile.putPlayerState(externalState.getString("name"), externalState.getString("state"));
				} else {
					if (profile.getPlayerState().get(externalState.getString("name")) == null) {
						profile.putPlayerState(externalState.getString("name"), externalState.getString("state"));
					}
				}
			}
		}

		// Same seeding rule for map states, whose values refreshMapStates turns into layer
		// visibility.
		JsonValue setupMapStates = this.getSetupMapStates();

		if (setupMapStates != null) {
			for (JsonValue mapState : setupMapStates) {
				if (mapState.getBoolean("force", false)) {
					profile.putMapState(mapState.getString("name"), mapState.getString("state"));
				} else {
					if (profile.getMapState().get(mapState.getString("name")) == null) {
						profile.putMapState(mapState.getString("name"), mapState.getString("state"));
					}
				}
			}
		}
		
		this.mapXOffset = 0;
		this.mapYOffset = 0;
		
		JsonValue mapOffset = jsonReader.parse(Gdx.files.internal(filename)).get("map-offset");
		
		if (mapOffset != null) {
			this.mapXOffset = mapOffset.getInt("x", 0);
			this.mapYOffset = mapOffset.getInt("y", 0);
		}

		// Persist the seeded states before visibility is applied.
		ProfileController.getInstance().saveLatestProfile();

		// Must follow the assignment of this.map, because it toggles layers on the newly loaded
		// map.
		this.refreshMapStates();

		this.dynamicScene = false;

		// Setup dynamic scene movements
		if (this.getDynamicSceneRules() != null) {
			this.setDynamicScene(true);
			// Picks the first matching dynamic branch, which also computes the first NPC movements
			// at once.
			this.calculateDynamicState();
		}

	}

	/**
	 * Reloads the tmx with NavTmxMapLoader and keeps only its "navigation" layer, which must be a
	 * NavigationTiledMapLayer for the cast to hold, disposing the rest; a new Theta* finder is
	 * created each time.
	 */
	public void loadNavigationMap() {

		this.profile = ProfileController.getInstance().getProfile();
		String mapName = "maps/" + profile.getMap() + ".tmx";

		TiledMap navigationMap = new NavTmxMapLoader().load(mapName);

		this.finder = new ThetaStarGridFinder<GridCell>(GridCell.class);

		nav = (NavigationTiledMapLayer) navigationMap.getLayers().get("navigation");
		// The navigation layer holds only grid cells, so the copy's tile textures are released.
		navigationMap.dispose();

		// The player resets its map state so it works from the new navigation layer.
		if (Player.getInstance() != null) {
			Player.getInstance().resetMap();
		}

	}

	/**
	 * Branches are tried in order; one passes only when every condition's value equals, ignoring
	 * case, the player state of that name. A state that is missing never matches, because
	 * equalsIgnoreCase(null) is false. The first passing branch wins and triggers movement from
	 * its init positions.
	 */
	public void calculateDynamicState() {

		Map<String, String> playerState = ProfileController.getInstance().getProfile().getPlayerState();

		// A map file without dynamic states has no branch to pass.
		for (int i = 0; this.dynamicStates != null && i < this.dynamicStates.size; i++) {
			JsonValue branch = dynamicStates.get(i);
			boolean passed = true;

			for (JsonValue condition : branch) {
				if (!condition.getString("value").equalsIgnoreCase(playerState.get(condition.getString("name")))) {
					passed = false;
				}
			}

			if (passed) {
				this.currentDynamicState = branch.name;

				this.calculateDynamicMovements(true);
				return;
			}

		}

		// Reached only when no branch passed.
		this.currentDynamicState = "";
	}

	/**
	 * Sends each NPC listed for the current dynamic state to its x,y; it stops entirely if the
	 * world or its NPC table is not ready yet.
	 */
	public void setupDynamicInitPosition() {

		JsonValue currentDynamicInitPositions = this.dynamicInitPositions.get(this.currentDynamicState);

		if (currentDynamicInitPositions != null) {
			for (int i = 0; i < currentDynamicInitPositions.size; i++) {
				JsonValue currentInitPosition = currentDynamicInitPositions.get(i);

				if (WorldController.getInstance() == null || WorldController.getInstance().getNonPlayerObjects() == null)
					return;

				NonPlayerObject npc = WorldController.getInstance().getNonPlayerObjects()
						.get(currentInitPosition.getString("name"));
				Vector2 npcPath = new Vector2(currentInitPosition.getFloat("x"), currentInitPosition.getFloat("y"));

				npc.setPath(npcPath);
			}
		}

	}

	/**
	 * Updates the profile in memory and re-applies visibility; nothing is written to disk here.
	 */
	public void saveMapState(String name, String state) {
		ProfileController.getInstance().getProfile().putMapState(name, state);
		this.refreshMapStates();
	}

	/**
	 * Map-state keys are layer names; only "show" and "hide" (any case) change visibility, and
	 * other values leave the layer as it is.
	 */
	public void refreshMapStates() {
		Map<String, String> mapStateMap = ProfileController.getInstance().getProfile().getMapState();
		Iterator<Map.Entry<String, String>> it = mapStateMap.entrySet().iterator();

		while (it.hasNext()) {
			Map.Entry<String, String> pair = it.next();

			if ("show".equalsIgnoreCase(pair.getValue())) {
				this.getMap().getLayers().get(pair.getKey()).setVisible(true);
			} else if ("hide".equalsIgnoreCase(pair.getValue())) {
				this.getMap().getLayers().get(pair.getKey()).setVisible(false);
			}
		}
	}

	/**
	 * A forced position is one-shot: the flag is set to "no" before the location is parsed from
	 * the "force-player-position-x" and "-y" strings, for example "120.5".
	 */
	public void handlePlayerPosition() {
		Profile profile = ProfileController.getInstance().getProfile();
		String forcePlayerPosition = profile.getPlayerState().get("force-player-position");

		if (forcePlayerPosition != null && "yes".equalsIgnoreCase(forcePlayerPosition)) {
			profile.getPlayerState().put("force-player-position", "no");
			profile.setPlayerLocation(
					Float.parseFloat(profile.getPlayerState().get("force-player-position-x")), 
                    Float.parseFloat(profile.getPlayerState().get("force-player-position-y"))
                    );
               
			ProfileController.getInstance().saveLatestProfile();
               
           } else {
               // -1 marks a location reset by a map change; the map's default spawn replaces it,
               // or stays -1 when the JSON omits it.
               if (playerPosition != null && (profile.getPlayerLocationX() == -1f || profile.getPlayerLocationY() == -1f)) {
                   profile.setPlayerLocation(
                           playerPosition.getFloat("position-x", -1f), 
                           playerPosition.getFloat("position-y", -1f)
                           );
                   
                   ProfileController.getInstance().saveLatestProfile();
               }
           }
    	}

	/**
	 * The target is looked up in the stage's progress first, then in the map-wide progress table.
	 */
	public void progressStory(String target) {
		JsonValue progress = this.getProgress() != null ? this.getProgress().get(target) : null;

		if (progress == null) {
			progress = this.getGlobalProgress().get(target);
		}

		String type = progress.getString("type");

		// Internal progress plays the listed move and animate transitions and then advances the
		// stage within the same map.
		if (type.equalsIgnoreCase("internal")) {

			JsonValue transitions = progress.get("transition");

			for (int i = 0; i < transitions.size; i++) {
				JsonValue transition = transitions.get(i);

				String transitionType = transition.getString("type");
				String targetName = transition.getString("target");

				if (transitionType.equalsIgnoreCase("move")) {
					
					if (targetName.equalsIgnoreCase("player")) {
						
						// Input is locked while the player walks to the scripted point.
						WorldController.getInstance().setLockInput(true);
						Player.getInstance().setPath(new Vector2(transition.getFloat("position-x"), transition.getFloat("position-y")));
						
					} else {
						
						String origin = transition.getString("origin");
						String destination = transition.getString("destination");

						NonPlayerObject nonPlayerObject = WorldController.getInstance().getNonPlayerObjects()
								.get(targetName);
						// The NPC is made walkable and is then sent to the named "destination"
						// waypoint.
						WorldController.getInstance().setMovableWalkable(nonPlayerObject);
						nonPlayerObject.setWaypointTarget(destination);
						
					}

				} else if (transitionType.equalsIgnoreCase("animate")) {

					NonPlayerObject nonPlayerObject = WorldController.getInstance().getNonPlayerObjects()
							.get(targetName);

					String act = transition.getString("act");

					// The act name is prefixed with the target, so target "guard" with act "wave"
					// plays "guard-wave".
					nonPlayerObject.setAnimationAct(targetName + "-" + act);

				}

			}

			// The new stage only takes effect when initialize runs again in response to
			// refreshStory; removing actors clears the stage meanwhile.
			profile.setStage(progress.getString("target"));
			profile.flushState();

			WorldController.getInstance().setLockInput(true);
			StageController.getInstance().removeActors();

			this.forcePlayerMapPosition = false;
			this.refreshStory = true;

		} else if (type.equalsIgnoreCase("external")) {

			JsonValue map = progress.get("map");

			// A request, which initialize turns into inMapTransition after the next map load.
			this.setInMapTransition = true;
			this.forcePlayerMapPosition = true;
			profile = ProfileController.getInstance().getProfile();
			
			// A special external progress only fades to the menu; the map, states and stage stay
			// unchanged.
			if (progress.getBoolean("special", false)) {
				this.inMapTransition = true;
				this.fadeToMenu = true;
			} else {
				profile.setMap(map.getString("name"));
	
				// All four profile state groups are cleared so the new map starts from its own
				// setup states.
				profile.flushState();
				profile.flushGlobalConvoState();
				profile.flushPlayerState();
				profile.flushMapState();
	
				profile.setStage("origin");
				// The -1 marker makes handlePlayerPosition place the player at the new map's
				// default spawn.
				profile.setPlayerLocation(-1f, -1f);
	
				ProfileController.getInstance().saveLatestProfile();
	
				this.refreshStory = true;
			}
		}

	}

	/**
	 * Loads conversations and, when the stage has "fluid-convo-setup", opens its target. With
	 * "until", the conversation is shown while any listed player state still differs: until
	 * [{name:"met", value:"yes"}] shows it until "met" becomes "yes". Without "until" it always
	 * shows.
	 */
	public void handleFluidConvoSetup() {

		JsonValue fluidConvoRules = this.getFluidConvoSetupRules();

		if (fluidConvoRules != null) {
			ConvoController.getInstance().loadConvo();
			String target = fluidConvoRules.getString("target");

			JsonValue until = fluidConvoRules.get("until");

			if (until != null) {

				boolean showConvo = false;
				// Reads the profile held since the last initialize.
				Map<String, String> externalStates = this.profile.getPlayerState();

				for (JsonValue condition : until) {
					if (!condition.getString("value")
							.equalsIgnoreCase(externalStates.get(condition.getString("name")))) {
						showConvo = true;
					}
				}

				if (showConvo) {
					StageController.getInstance().setupConvo(target);
				}

			} else {
				StageController.getInstance().setupConvo(target);
			}

		}

	}

	/**
	 * Passes only the "decision" child of the stage's setup-decision to the stage controller.
	 */
	public void handleSetupDecision() {

		JsonValue decision = this.getSetupDecision();

		if (decision != null) {
			StageController.getInstance().processDecision(this.getSetupDecision().get("decision"));
		}
	}

	/**
	 * In a dynamic scene, sends the first idle dynamic NPC whose state rules define "init-npc-pos"
	 * to that point and returns, so at most one NPC moves per call.
	 */
	public void moveNPCInit() {

		if (this.isDynamicScene()) {

			JsonValue rules = this.getDynamicSceneRules();

			for (int i = 0; i < rules.size; i++) {
				JsonValue rule = rules.get(i);

				if (WorldController.getInstance() == null)
					return;

				NonPlayerObject npc = WorldController.getInstance().getNonPlayerObjects().get(rule.getString("name"));

				JsonValue movementRules = rule.get("states").get(this.currentDynamicState);

				if (npc != null && movementRules != null && npc.isPathEmpty() && npc.isDynamic()) {

					Vector2 NPCWaypoint = new Vector2();

					JsonValue npcXRule = movementRules.get("npc-x");
					JsonValue npcYRule = movementRules.get("npc-y");

					int npcXOffset = npcXRule.getInt("offset");
					int npcXEqualizer = npcXRule.getInt("equalizer");

					int npcYOffset = npcYRule.getInt("offset");
					int npcYEqualizer = npcYRule.getInt("equalizer");

					JsonValue initNPCPosition = movementRules.get("init-npc-pos");

					if (initNPCPosition != null) {
						NPCWaypoint.x = initNPCPosition.getInt("x");
						NPCWaypoint.y = initNPCPosition.getInt("y");

						npc.setPath(NPCWaypoint);

						return;
					}

				}

			}
		}

	}

	/**
	 * For each rule's NPC, derives a waypoint from the player's waypoint. With
	 * currentPlayerPosition true, an "init-npc-pos" sends that NPC there and ends the whole call;
	 * otherwise the player's current position replaces the waypoint. The NPC is only given a path
	 * while it is idle and dynamic, and its rule has movements for the current dynamic state.
	 */
	public void calculateDynamicMovements(boolean currentPlayerPosition) {

		if (this.isDynamicScene()) {

			Player player = Player.getInstance();

			JsonValue rules = this.getDynamicSceneRules();

			for (int i = 0; i < rules.size; i++) {
				JsonValue rule = rules.get(i);

				if (WorldController.getInstance() == null)
					return;
				
				NonPlayerObject npc = WorldController.getInstance().getNonPlayerObjects().get(rule.getString("name"));

				JsonValue movementRules = rule.get("states").get(this.currentDynamicState);

				Vector2 playerWaypoint = player.getWaypointPath();
				Vector2 NPCWaypoint = new Vector2();
				// Starts from the NPC's own position, so an axis that ends up ignored keeps the
				// NPC's current coordinate.
				if (npc != null) {
					NPCWaypoint.x = npc.getX();
					NPCWaypoint.y = npc.getY();
				}

				if (currentPlayerPosition) {

					JsonValue initNPCPosition = movementRules.get("init-npc-pos");

					if (initNPCPosition != null) {
						NPCWaypoint.x = initNPCPosition.getInt("x");
						NPCWaypoint.y = initNPCPosition.getInt("y");

						if (npc != null && npc.isDynamic()) {

							npc.setPath(NPCWaypoint);
						}
						
						this.setCalculateDynamicPositionAfterInit(true);
						
						return;
					} else {
						playerWaypoint = new Vector2(player.getX(), player.getY());
					}
				}

				// The pass after an init placement uses the real player position once and then
				// clears the flag.
				if (this.isCalculateDynamicPositionAfterInit()) {
					playerWaypoint = new Vector2(player.getX(), player.getY());
					this.setCalculateDynamicPositionAfterInit(false);
				}

				if (playerWaypoint == null)
					return;

				if (npc != null && movementRules != null && npc.isPathEmpty() && npc.isDynamic()) {
					JsonValue playerXRule = movementRules.get("player-x");
					JsonValue playerYRule = movementRules.get("player-y");

					int playerXBoundary = playerXRule.getInt("boundary");
					int playerYBoundary = playerYRule.getInt("boundary");
					int playerXBoundaryLesser = playerXRule.getInt("boundary-lesser", 0);
					int playerXBoundaryGreater = playerXRule.getInt("boundary-greater", 0);

					boolean ignoreXWaypoint = false;
					boolean ignoreYWaypoint = false;

					// X reacts under "smaller" when either the waypoint or the current x is below
					// the boundary, and under "between" when either lies strictly inside
					// (boundary-lesser, boundary-greater); any other condition never ignores x.
					if (playerXRule.getString("condition").equalsIgnoreCase("smaller")) {
						if ((playerWaypoint.x < playerXRule.getInt("boundary")
								|| player.getX() < playerXRule.getInt("boundary"))) {

						} else {
							ignoreXWaypoint = true;
						}
					} else if (playerXRule.getString("condition").equalsIgnoreCase("between")) {
						if ((playerWaypoint.x > playerXRule.getInt("boundary-lesser")
								&& playerWaypoint.x < playerXRule.getInt("boundary-greater"))
								|| (player.getX() > playerXRule.getInt("boundary-lesser")
										&& player.getX() < playerXRule.getInt("boundary-greater"))) {

						} else {
							ignoreXWaypoint = true;
						}
					}

					// Y reacts only on the waypoint: below the boundary for "smaller", above it
					// for "bigger".
					if (playerYRule.getString("condition").equalsIgnoreCase("smaller")) {
						if ((playerWaypoint.y < playerYBoundary)) {

						} else {
							ignoreYWaypoint = true;
						}
					} else if (playerYRule.getString("condition").equalsIgnoreCase("bigger")) {
						if (!(playerWaypoint.y > playerYBoundary)) {
							ignoreYWaypoint = true;
						}
					}

					// An NPC whose axes are both out of range keeps its current path, and the loop
					// moves on to the next rule.
					if (ignoreXWaypoint && ignoreYWaypoint) {
						continue;
					}

					JsonValue npcXRule = movementRules.get("npc-x");
					JsonValue npcYRule = movementRules.get("npc-y");

					int npcXOffset = npcXRule.getInt("offset");
					int npcXEqualizer = npcXRule.getInt("equalizer");

					int npcYOffset = npcYRule.getInt("offset");
					int npcYEqualizer = npcYRule.getInt("equalizer");

					// Calculate next path by condition
					if (playerWaypoint != null) {

						if (!ignoreXWaypoint) {
							// Mirrors the player around the equalizer: offset 100, equalizer 50
							// and player x 130 give 100+50+(50-30)=170, so each step right moves
							// the NPC one step left.
							if (playerXRule.getString("condition").equalsIgnoreCase("smaller")) {
								if (playerWaypoint.x > playerXBoundary) {
									NPCWaypoint.x = npcXOffset + npcXEqualizer + (npcXEqualizer - (playerXBoundary - npcXOffset));
								} else {
									NPCWaypoint.x = npcXOffset + npcXEqualizer
											+ (npcXEqualizer - (playerWaypoint.x - npcXOffset));
								}
							} else if (playerXRule.getString("condition").equalsIgnoreCase("bigger")) {
								if (playerWaypoint.x < playerXBoundary) {
									NPCWaypoint.x = playerXBoundary;
								} else {
									NPCWaypoint.x = npcXOffset + npcXEqualizer
											+ (npcXEqualizer - (playerWaypoint.x - npcXOffset));
								}
							} else if (playerXRule.getString("condition").equalsIgnoreCase("between")) {
								// Outside the band the NPC jumps near the opposite edge: lesser
								// 100, greater 300 and player x 50 give 285.
								if (playerWaypoint.x < playerXBoundaryLesser) {
									NPCWaypoint.x = playerXBoundaryGreater - 15;
								} else if (playerWaypoint.x > playerXBoundaryGreater) {
									NPCWaypoint.x = playerXBoundaryLesser + 15;
								} else {
									NPCWaypoint.x = npcXOffset + npcXEqualizer
											+ (npcXEqualizer - (playerWaypoint.x - npcXOffset));
								}
							}
						}

						if (!ignoreYWaypoint) {
							// Below the boundary the y is fixed; above it the mirror is taken
							// around the boundary: boundary 200, offset 10, equalizer 20 and
							// player y 230 give 200+10+20+(20-30)=220.
							if (playerWaypoint.y < playerYBoundary) {
								NPCWaypoint.y = 390f;
							} else {
								NPCWaypoint.y = playerYBoundary + npcYOffset + npcYEqualizer
										+ (npcYEqualizer - (playerWaypoint.y - playerYBoundary));
							}
						}

						// Keep the NPC within the horizontal bounds
						if (NPCWaypoint.x > 585.f) {
							NPCWaypoint.x = 585.f;
						}
						if (NPCWaypoint.x < 15.f) {
							NPCWaypoint.x = 15.f;
						}

						// The decision fires when the player's waypoint ("is-player") or else the
						// computed NPC waypoint exceeds both thresholds, and it fires again on
						// every pass while that holds.
						JsonValue waypointDecision = movementRules.get("waypoint-decision");

						if (waypointDecision != null) {
							if (waypointDecision.getBoolean("is-player", false)) {
								if (playerWaypoint.x > waypointDecision.getInt("x")
										&& playerWaypoint.y > waypointDecision.getInt("y")) {
									StageController.getInstance()
											.processDecision(waypointDecision.get("decision"));
								}
							} else {
								if (NPCWaypoint.x > waypointDecision.getInt("x")
										&& NPCWaypoint.y > waypointDecision.getInt("y")) {
									StageController.getInstance()
											.processDecision(waypointDecision.get("decision"));
								}
							}
						}

						if (npc != null && npc.isPathEmpty() && npc.isDynamic()) {
							npc.setPath(NPCWaypoint);
						}

					}
				}
			}
		}

	}

	/**
	 * Child lookups on the stage loaded by initialize; each returns null when the stage omits the
	 * key.
	 */
	public JsonValue getConvo() {
		return this.storyJSON.get("convo");
	}

	public JsonValue getStoryJSON() {
		return storyJSON;
	}

	public void setStoryJSON(JsonValue storyJSON) {
		this.storyJSON = storyJSON;
	}

	public JsonValue getDynamicActionButtonRules() {
		return dynamicActionButtonRules;
	}

	public void setDynamicActionButtonRules(JsonValue dynamicActionButtonRules) {
		this.dynamicActionButtonRules = dynamicActionButtonRules;
	}

	public JsonValue getGlobalConvoJSON() {
		return globalConvoJSON;
	}

	public void setGlobalConvoJSON(JsonValue globalConvoJSON) {
		this.globalConvoJSON = globalConvoJSON;
	}

	public boolean isDynamicScene() {
		return dynamicScene;
	}

	public void setDynamicScene(boolean dynamicScene) {
		this.dynamicScene = dynamicScene;
	}

	public JsonValue getDynamicSceneRules() {
		return this.storyJSON.get("dynamic-movement-rules");
	}

	public JsonValue getProgress() {
		return this.storyJSON.get("progress");
	}

	public JsonValue getSetupObjects() {
		return this.storyJSON.get("setup-objects");
	}

	public JsonValue getSetupExternalStates() {
		return this.storyJSON.get("setup-external-states");
	}

	public JsonValue getSetupMapStates() {
		return this.storyJSON.get("setup-map-states");
	}

	public JsonValue getFluidConvoSetupRules() {
		return this.storyJSON.get("fluid-convo-setup");
	}

	public JsonValue getSetupDecision() {
		return this.storyJSON.get("setup-decision");
	}

	/**
	 * State accessors delegate to the profile held since the last initialize.
	 */
	public Map<String, String> getState() {
		return this.profile.getState();
	}

	public void setState(Map<String, String> state) {
		this.profile.setState(state);
	}

	public void putState(String key, String value) {
		this.profile.putState(key, value);
	}

	public Map<String, String> getPlayerState() {
		return this.profile.getPlayerState();
	}

	public void setPlayerState(Map<String, String> playerState) {
		this.profile.setPlayerState(playerState);
	}

	public void putPlayerState(String key, String value) {
		this.profile.putPlayerState(key, value);
	}

	public Profile getProfile() {
		return profile;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}

	public TiledMap getMap() {
		return map;
	}

	public void setMap(TiledMap map) {
		this.map = map;
	}

	/**
	 * Static, so every caller sees the tile size of the most recently initialized map.
	 */
	public static float getTILE_WIDTH() {
		return TILE_WIDTH;
	}

	public static void setTILE_WIDTH(float tILE_WIDTH) {
		TILE_WIDTH = tILE_WIDTH;
	}

	public static float getTILE_HEIGHT() {
		return TILE_HEIGHT;
	}

	public static void setTILE_HEIGHT(float tILE_HEIGHT) {
		TILE_HEIGHT = tILE_HEIGHT;
	}

	public boolean isRefreshStory() {
		return refreshStory;
	}

	public void setRefreshStory(boolean refreshStory) {
		this.refreshStory = refreshStory;
	}

	public JsonValue getGlobalProgress() {
		return globalProgress;
	}

	public void setGlobalProgress(JsonValue globalProgress) {
		this.globalProgress = globalProgress;
	}

	public boolean isInMapTransition() {
		return inMapTransition;
	}

	public void setInMapTransition(boolean inMapTransition) {
		this.inMapTransition = inMapTransition;
	}

	public boolean isForcePlayerMapPosition() {
		return forcePlayerMapPosition;
	}

	public void setForcePlayerMapPosition(boolean forcePlayerMapPosition) {
		this.forcePlayerMapPosition = forcePlayerMapPosition;
	}

	public ThetaStarGridFinder<GridCell> getFinder() {
		return finder;
	}

	public NavigationTiledMapLayer getNav() {
		return nav;
	}

	public void setFinder(ThetaStarGridFinder<GridCell> finder) {
		this.finder = finder;
	}

	public void setNav(NavigationTiledMapLayer nav) {
		this.nav = nav;
	}

	/**
	 * Runs the pending decision at most once; the field is cleared whether or not one was set.
	 */
	public void processPreConvoDecision() {
		if (this.preConvoDecision != null) {
			StageController.getInstance().processDecision(this.preConvoDecision);
		}

		this.setPreConvoDecision(null);
	}

	public JsonValue getPreConvoDecision() {
		return preConvoDecision;
	}

	public void setPreConvoDecision(JsonValue preConvoDecision) {
		this.preConvoDecision = preConvoDecision;
	}

	public int getMapXOffset() {
		return mapXOffset;
	}

	public int getMapYOffset() {
		return mapYOffset;
	}

	public void setMapXOffset(int mapXOffset) {
		this.mapXOffset = mapXOffset;
	}

	public void setMapYOffset(int mapYOffset) {
		this.mapYOffset = mapYOffset;
	}

	/**
	 * Set by calculateDynamicMovements after an init placement and cleared on the next movement
	 * pass.
	 */
	public boolean isCalculateDynamicPositionAfterInit() {
		return calculateDynamicPositionAfterInit;
	}

	public void setCalculateDynamicPositionAfterInit(boolean calculateDynamicPositionAfterInit) {
		this.calculateDynamicPositionAfterInit = calculateDynamicPositionAfterInit;
	}

	/**
	 * Raised only by a special external progress; Play clears it when it switches to Credits.
	 */
	public boolean isFadeToMenu() {
		return fadeToMenu;
	}

	public void setFadeToMenu(boolean fadeToMenu) {
		this.fadeToMenu = fadeToMenu;
	}

	
}
