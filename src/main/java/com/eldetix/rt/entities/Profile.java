/*
 * Holds one save's progress: act and scene counters, story branch, map and stage names,
 * string-keyed maps for general, conversation, player and map state, NPC sleep flags, named stats
 * and the player's last position. Each getter returns the stored map itself and each setter stores
 * the caller's map, so writes through a getter, a put method or a caller's map are all seen by
 * every holder of that map.
 */
package com.eldetix.rt.entities;

import java.util.HashMap;
import java.util.Map;

public class Profile {
	
	private int act;
	private int scene;
	private String branch;
	private String map;
	private String stage;
	private Map<String, String> state;
	private Map<String, String> globalConvoState;
	private Map<String, String> playerState;
	private Map<String, String> mapState;
	/**
	 * Keyed by an NPC id; addNPCSleepState always stores true, while putNPCSleepState can store
	 * any Boolean.
	 */
	private Map<String, Boolean> NPCSleepState;
	private Map<String, Stat> stats;
	private float playerLocationX;
	private float playerLocationY;
	
	public Profile() {
		act = 0;
		scene = 0;		
		branch = "beginning";
		map = "room1";
		stage = "origin";
		state = new HashMap<String, String>();
		globalConvoState = new HashMap<String, String>();
		playerState = new HashMap<String, String>();
		mapState = new HashMap<String, String>();
		NPCSleepState = new HashMap<String, Boolean>();
		stats = new HashMap<String, Stat>();
		
		// Both coordinates stay -1 until setPlayerLocation or the per-axis setters store a
		// position.
		playerLocationX = -1;
		playerLocationY = -1;
	}

	public Profile(int actCheckpoint, int sceneCheckpoint) {
		// The default constructor runs first so every map and name is set up, then only act and
		// scene are overridden.
		this();
		act = actCheckpoint;
		scene = sceneCheckpoint;
	}

	public int getAct() {
		return act;
	}

	public void setAct(int act) {
		this.act = act;
	}

	public int getScene() {
		return scene;
	}

	public void setScene(int scene) {
		this.scene = scene;
	}

	public Map<String, String> getState() {
		return state;
	}

	public void setState(Map<String, String> state) {
		this.state = state;
	}
	
	public void putState(String key, String value) {
		state.put(key, value);
	}
	
	public void flushState() {
		// Replaces the map with a new empty one rather than clearing it, so a map fetched earlier
		// through getState keeps its old entries and is no longer the profile's map.
		state = new HashMap<String, String>();
	}

	public Map<String, String> getGlobalConvoState() {
		return globalConvoState;
	}

	public void setGlobalConvoState(Map<String, String> globalConvoState) {
		this.globalConvoState = globalConvoState;
	}
	
	public void putGlobalConvoState(String key, String value) {
		globalConvoState.put(key, value);
	}
	
	public void flushGlobalConvoState() {
		globalConvoState = new HashMap<String, String>();
	}

	public Map<String, String> getPlayerState() {
		return playerState;
	}

	public void setPlayerState(Map<String, String> playerState) {
		this.playerState = playerState;
	}
	
	public void flushPlayerState() {
		playerState = new HashMap<String, String>();
	}
	
	public void flushMapState() {
		mapState = new HashMap<String, String>();
	}
	
	public void putPlayerState(String key, String value) {
		playerState.put(key, value);
	}

	public Map<String, String> getMapState() {
		return mapState;
	}

	public void setMapState(Map<String, String> mapState) {
		this.mapState = mapState;
	}
	
	public void putMapState(String key, String value) {
		mapState.put(key, value);
	}

	public String getBranch() {
		return branch;
	}

	public void setBranch(String branch) {
		this.branch = branch;
	}

	public Map<String, Stat> getStats() {
		return stats;
	}

	public void setStats(Map<String, Stat> stats) {
		this.stats = stats;
	}

	public Map<String, Boolean> getNPCSleepState() {
		return NPCSleepState;
	}

	public void setNPCSleepState(Map<String, Boolean> nPCSleepState) {
		NPCSleepState = nPCSleepState;
	}
	
	public void putNPCSleepState(String key, Boolean value) {
		NPCSleepState.put(key, value);
	}
	
	public void clearNPCSleepStates() {
		// Unlike the flush methods, this empties the existing map in place, so every reference
		// obtained from getNPCSleepState sees it empty.
		NPCSleepState.clear();
	}
	
	public void addStat(Stat stat) {
		// Keyed by the stat's own key, so adding a second stat with the same key replaces the
		// first.
		stats.put(stat.getKey(), stat);
	}

	public void addNPCSleepState(String id) {
		NPCSleepState.put(id, true);
	}

	public boolean doesStatExist(String target) {
		// A key stored with a null value counts as absent, the same as a missing key.
		return stats.get(target) != null;
	}

	public String getMap() {
		return map;
	}

	public void setMap(String map) {
		this.map = map;
	}

	public String getStage() {
		return stage;
	}

	public void setStage(String stage) {
		this.stage = stage;
	}

	public float getPlayerLocationX() {
		return playerLocationX;
	}

	public float getPlayerLocationY() {
		return playerLocationY;
	}

	public void setPlayerLocationX(float playerLocationX) {
		this.playerLocationX = playerLocationX;
	}

	public void setPlayerLocationY(float playerLocationY) {
		this.playerLocationY = playerLocationY;
	}
	
	public void setPlayerLocation(float playerLocationX, float playerLocationY) {
		this.playerLocationX = playerLocationX;
		this.playerLocationY = playerLocationY;
	}
	
}
