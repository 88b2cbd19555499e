/*
 * Round-trips a profile through ProfileController's file and checks recovery from a damaged file.
 * The file data/profile-v1.json holds Base64 text that decodes to JSON. The tests decode it with
 * Base64Coder to look inside, and GdxTestHarness.start deletes the file before each test.
 */
package com.eldetix.rt.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Base64Coder;
import com.eldetix.rt.GdxTestHarness;
import com.eldetix.rt.entities.Profile;
import com.eldetix.rt.entities.Stat;

import org.junit.Before;
import org.junit.Test;

public class ProfileControllerTest {


	@Before
	public void setUp() {
		GdxTestHarness.start();
	}

	@Test
	public void profileSurvivesSaveAndLoad() {
		Profile profile = new Profile(1, 2);
		profile.setBranch("coin_man");
		profile.setMap("room2");
		profile.setStage("open");
		profile.putPlayerState("hobby", "fighting");
		profile.setPlayerLocation(120, 45);
		Stat stat = new Stat();
		stat.setKey("coins");
		stat.setValue(10);
		stat.setPosition(1);
		stat.setMarginRight(120);
		profile.addStat(stat);
		ProfileController.getInstance().persist(profile);

		// Drops the held profile, so the next retrieveProfile returns a different object;
		// assertNotSame checks this.
		ProfileController.getInstance().setProfile(null);
		Profile loaded = ProfileController.getInstance().retrieveProfile();

		assertNotSame(profile, loaded);
		assertEquals(1, loaded.getAct());
		assertEquals(2, loaded.getScene());
		assertEquals("coin_man", loaded.getBranch());
		assertEquals("room2", loaded.getMap());
		assertEquals("open", loaded.getStage());
		assertEquals("fighting", loaded.getPlayerState().get("hobby"));
		assertEquals(120f, loaded.getPlayerLocationX(), 0f);
		Stat loadedStat = loaded.getStats().get("coins");
		assertEquals("coins", loadedStat.getKey());
		assertEquals(10, loadedStat.getValue());
		assertEquals(120, loadedStat.getMarginRight());
		// Stat has no getter for its position, so the position is read from the decoded JSON,
		// where it appears as position:1.
		String json = Base64Coder.decodeString(Gdx.files.local("data/profile-v1.json").readString());
		assertEquals(true, json.contains("position:1"));
	}

	@Test
	public void unreadableFileGivesANewProfileAndIsRewritten() {
		// Writes text that is not a saved profile. retrieveProfile then gives a new profile (act
		// 0, room1, beginning) and writes it back, after which the file decodes to JSON.
		Gdx.files.local("data/profile-v1.json").writeString("not a profile", false);

		Profile profile = ProfileController.getInstance().retrieveProfile();

		assertEquals(0, profile.getAct());
		assertEquals("room1", profile.getMap());
		assertEquals("beginning", profile.getBranch());
		String json = Base64Coder.decodeString(Gdx.files.local("data/profile-v1.json").readString());
		assertEquals(true, json.startsWith("{"));
	}
}
