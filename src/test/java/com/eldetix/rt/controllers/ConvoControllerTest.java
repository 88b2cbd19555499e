/*
 * Checks ConvoController against the rule data it loads. It covers two things: how external events
 * set a character's state, and how calculateStory picks a story branch from the player's states.
 * Each test starts from a fresh harness with no saved file, so retrieveProfile gives a new
 * profile. StoryController.initialize runs before the controller is fetched. The tests then change
 * that one profile directly and read back its state maps, stats and sleep states.
 */
package com.eldetix.rt.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.utils.JsonReader;
import com.eldetix.rt.GdxTestHarness;
import com.eldetix.rt.entities.Profile;
import com.eldetix.rt.entities.Stat;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/** External state rules and the story branch rules, on the shipped data. */
public class ConvoControllerTest {

	private Profile profile;
	private ConvoController convo;

	@Before
	public void setUp() {
		GdxTestHarness.start();
		profile = ProfileController.getInstance().retrieveProfile();
		StoryController.getInstance().initialize();
		convo = ConvoController.getInstance();
	}

	/**
	 * Sets the five player states that calculateStory reads. Only hobby and favorite-genre vary
	 * between cases, and all five are overwritten on each call, so an earlier case cannot leak
	 * into the next.
	 */
	private void presetStates(String hobby, String genre) {
		profile.putPlayerState("hobby", hobby);
		profile.putPlayerState("idol", "Bruce Wayne");
		profile.putPlayerState("random-fact", "play-it-cool");
		profile.putPlayerState("favorite-genre", genre);
		profile.putPlayerState("major", "Business");
	}

	@Test
	public void arrayRuleRoutesOnlyWhenEveryValueAndNotNullConditionHolds() {
		// met-guard alone does not route the guard on save-player-state; its state is set to
		// greeted only once talked-to-guard is present too.
		profile.putPlayerState("met-guard", "yes");
		convo.processExternalStateChange("save-player-state");
		assertNull(profile.getState().get("guard"));

		profile.putPlayerState("talked-to-guard", "yes");
		convo.processExternalStateChange("save-player-state");
		assertEquals("greeted", profile.getState().get("guard"));
	}

	@Test
	public void objectRuleRunsItsActionsWithNullConditions() {
		// While hobby is set, guard-yawns only puts the guard to sleep and leaves its state unset.
		profile.putPlayerState("met-guard", "yes");
		profile.putPlayerState("hobby", "puzzles");
		convo.processExternalStateChange("guard-yawns");
		assertEquals(Boolean.TRUE, profile.getNPCSleepState().get("guard"));
		assertNull(profile.getState().get("guard"));

		// With hobby gone, the same event sets the guard's state to origin.
		profile.getPlayerState().remove("hobby");
		convo.processExternalStateChange("guard-yawns");
		assertEquals("origin", profile.getState().get("guard"));
	}

	@Test
	public void aBranchWithoutRulesOrAnEventWithoutARuleChangesNothing() {
		profile.putPlayerState("met-guard", "yes");
		profile.putPlayerState("talked-to-guard", "yes");
		// An unknown event is ignored. After switching to an unknown branch and reloading, even
		// save-player-state, which routes the guard in the test above, leaves the state map empty.
		convo.processExternalStateChange("no-such-event");
		profile.setBranch("no-such-branch");
		convo.loadConvo();
		convo.processExternalStateChange("save-player-state");
		assertTrue(profile.getState().isEmpty());
	}

	@Test
	public void eachPresetsStatesPickTheirBranch() {
		// The cases map hobby and genre to branches: puzzles with Drama gives last_dollar,
		// fighting with Action adventure gives coin_man, and puzzles with Comedy gives
		// so_much_booty.
		presetStates("puzzles", "Drama");
		convo.calculateStory();
		assertEquals("last_dollar", profile.getBranch());

		presetStates("fighting", "Action adventure");
		convo.calculateStory();
		assertEquals("coin_man", profile.getBranch());

		presetStates("puzzles", "Comedy");
		convo.calculateStory();
		assertEquals("so_much_booty", profile.getBranch());
	}

	@Test
	public void theBranchRegistersItsStatsAndSleepStatesButKeepsAStatAlreadyThere() {
		presetStates("puzzles", "Drama");
		convo.calculateStory();
		// The branch adds a dollars stat at 1 with a right margin of 120 and puts the keeper to
		// sleep. Running calculateStory again keeps the changed value of 7 rather than resetting
		// it.
		Stat dollars = profile.getStats().get("dollars");
		assertEquals(1, dollars.getValue());
		assertEquals(120, dollars.getMarginRight());
		assertEquals(Boolean.TRUE, profile.getNPCSleepState().get("keeper"));

		dollars.setValue(7);
		convo.calculateStory();
		assertEquals(7, profile.getStats().get("dollars").getValue());
	}

	@Test
	public void onlyTheFirstEligibleBranchIsTakenWithItsStatsAndSleepStates() throws ReflectiveOperationException {
		// Swaps in rules by reflection: a table keyed "1" then "1" with two branches that both
		// need hobby puzzles, so only their order decides. Only second carries coins and the
		// keeper's sleep state.
		Field rules = ConvoController.class.getDeclaredField("storyBranchRules");
		rules.setAccessible(true);
		rules.set(convo, new JsonReader().parse("{\"1\": {\"1\": {first: {hobby: puzzles, stats: [{key: dollars}]},"
				+ " second: {hobby: puzzles, stats: [{key: coins}], sleepStates: [{npc: keeper}]}}}}"));
		profile.putPlayerState("hobby", "puzzles");

		convo.calculateStory();

		// first wins, and nothing from second, neither its coins stat nor its sleep state, is
		// applied.
		assertEquals("first", profile.getBranch());
		assertTrue(profile.doesStatExist("dollars"));
		assertFalse(profile.doesStatExist("coins"));
		assertNull(profile.getNPCSleepState().get("keeper"));
	}

	@Test
	public void noMatchingBranchLeavesTheBranch() {
		// Horror matches no branch, so the profile keeps its starting branch, beginning, and gains
		// no stats.
		presetStates("puzzles", "Horror");
		convo.calculateStory();
		assertEquals("beginning", profile.getBranch());
		assertTrue(profile.getStats().isEmpty());
	}
}
