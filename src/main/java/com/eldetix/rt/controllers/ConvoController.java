package com.eldetix.rt.controllers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.eldetix.rt.entities.Profile;
import com.eldetix.rt.entities.Stat;

import java.util.Map;

/**
 * Singleton that picks conversation nodes from the current profile's branch and state, and applies
 * the rule files that change that state.
 */
public class ConvoController {




    private JsonValue convoJson;
    private JsonValue actionsJson;
    private Profile profile;
    private JsonValue globalConvoJson;

    private static ConvoController instance;
    private JsonValue currentConvo;
    private JsonValue storyBranchRules;
    private JsonValue externalStateRules;

    /**
     * refreshProfile already calls loadConvo, so the final loadConvo here repeats that work.
     */
    private ConvoController() {
        refreshProfile();
        JsonReader jsonReader = new JsonReader();
        storyBranchRules = jsonReader.parse(Gdx.files.internal("data/story_branch_rules.json"));
        actionsJson = jsonReader.parse(Gdx.files.internal("data/actions.json"));
        loadConvo();
    }

    public void refreshProfile() {
        profile = ProfileController.getInstance().retrieveProfile();
        // Act 0 marks a fresh profile; it is moved to act 1 scene 1, which progressStory then
        // treats as the story start.
        if(profile.getAct() == 0) {
            //init for story start
            profile.setAct(1);
            profile.setScene(1);
        }
        JsonReader jsonReader = new JsonReader();
        // A branch with no entry leaves the rules null, which processExternalStateChange treats as
        // having no rules.
        externalStateRules = jsonReader.parse(Gdx.files.internal("data/external_state_rules.json")).get(profile.getBranch());
        loadConvo();
    }

    public void loadConvo() {
        JsonReader jsonReader = new JsonReader();
        convoJson = StoryController.getInstance().getConvo();
        globalConvoJson = StoryController.getInstance().getGlobalConvoJSON();
        externalStateRules = jsonReader.parse(Gdx.files.internal("data/external_state_rules.json")).get(profile.getBranch());
    }

    /**
     * The camera is ignored; this only forces a fresh instance that rereads the profile and rule
     * files.
     */
    public static void setInstance(OrthographicCamera inCamera) {
        instance = new ConvoController();
    }


    public static ConvoController getInstance() {
        if(instance == null) {
            instance = new ConvoController();
        }
        return instance;
    }

    /**
     * The first lookup of a target records "origin" in the profile, so merely reading a
     * conversation changes saved state.
     */
    public JsonValue getCurrentGlobalConvo(String convoTargetName) {
        JsonValue currentGlobalConvo = globalConvoJson.get(convoTargetName);
        if(currentGlobalConvo == null) {
            return null;
        }
        if(profile.getGlobalConvoState().get(convoTargetName) == null) {
            profile.putGlobalConvoState(convoTargetName, "origin");
        }
        return currentGlobalConvo.get(profile.getGlobalConvoState().get(convoTargetName));
    }

    /**
     * Also stores the target in currentConvo, which the pre-convo-decision lookups overwrite.
     */
    public JsonValue getCurrentConvo(String convoTargetName) {
        currentConvo = convoJson.get(convoTargetName);
        if(currentConvo == null) {
            return null;
        }
        if(profile.getState().get(convoTargetName) == null) {
            profile.putState(convoTargetName, "origin");
        }
        return currentConvo.get(profile.getState().get(convoTargetName));
    }

    public JsonValue getCurrentGlobalPreConvoDecision(String convoTargetName) {
        currentConvo = globalConvoJson.get(convoTargetName);
        if(currentConvo == null) {
            return null;
        }
        return currentConvo.get("pre-convo-decision");
    }

    public JsonValue getCurrentPreConvoDecision(String convoTargetName) {
        currentConvo = convoJson.get(convoTargetName);
        if(currentConvo == null) {
            return null;
        }
        return currentConvo.get("pre-convo-decision");
    }

    public void processExternalStateChange(String targetEvent) {
        if(externalStateRules == null) {
            //there are most likely no rules set up for this branch
            return;
        }
        JsonValue rule = externalStateRules.get(targetEvent);
        if(rule == null) {
            //there are no rules set up for this event
            return;
        }
        // A rule is either an array of actions or an object holding one under "actions"; both
        // forms reach the loop below. Only an object is asked for "actions": libGDX 1.9.4 fails
        // on a named lookup inside an array, whose children have no names.
        if(rule.isObject() && rule.get("actions") != null) {
            rule = rule.get("actions");
        }
        for(int i = 0; i < rule.size; i++) {
            JsonValue currentAction = rule.get(i);
            // Action types other than these two are skipped silently.
            if(currentAction.getString("type").equalsIgnoreCase("route-convo-state")) {
                processRouteConvoState(currentAction);
            }
            else if(currentAction.getString("type").equalsIgnoreCase("change-sleep-state")) {
                processSleepStateChange(currentAction);
            }
        }
    }

    /**
     * Every condition must match: "not-null" or "null" tests whether the player-state key exists,
     * anything else is a case-insensitive equality. A condition value of "null" on a key that is
     * set falls through to an equality test against the stored value.
     */
    public void processRouteConvoState(JsonValue currentAction) {
        //loop thru all conditions and verify that all of them passed
        JsonValue conditions = currentAction.get("conditions");
        boolean allPassed = true;
        for(int k = 0; k < conditions.size; k++) {
            JsonValue condition = conditions.get(k);
            boolean passed = true;
            if("not-null".equalsIgnoreCase(condition.asString()) && profile.getPlayerState().get(condition.name) != null) {
                //passed
            }
            else if("null".equalsIgnoreCase(condition.asString()) && profile.getPlayerState().get(condition.name) == null) {
                //passed
            }
            else {
                // A missing player-state value makes equalsIgnoreCase false, so the condition
                // fails.
                if (!condition.asString().equalsIgnoreCase(profile.getPlayerState().get(condition.name))) {
                    passed = false;
                }
            }
            if(!passed) {
                allPassed = false;
                break;
            }
        }
        if(allPassed) {
            // Only applies when all conditions pass; an empty conditions array always passes.
            profile.putState(currentAction.get("params").getString("target"), currentAction.get("params").getString("state"));
        }
    }

    public void processSleepStateChange(JsonValue currentAction) {
        //loop thru all conditions and verify that all of them passed
        JsonValue conditions = currentAction.get("conditions");
        boolean allPassed = true;
        for(int k = 0; k < conditions.size; k++) {
            JsonValue condition = conditions.get(k);
            boolean passed = true;
            if("not-null".equalsIgnoreCase(condition.asString()) && profile.getPlayerState().get(condition.name) != null) {
                //passed
            }
            else if("null".equalsIgnoreCase(condition.asString()) && profile.getPlayerState().get(condition.name) == null) {
                //passed
            }
            else {
                if (!condition.asString().equalsIgnoreCase(profile.getPlayerState().get(condition.name))) {
                    passed = false;
                }
            }
            if(!passed) {
                allPassed = false;
                break;
            }
        }
        if(allPassed) {
            // Any state other than "awake", including a misspelling, puts the NPC to sleep.
            if("awake".equalsIgnoreCase(currentAction.get("params").getString("state"))) {
                profile.getNPCSleepState().put(currentAction.get("params").getString("target"), false);
            }
            else {
                profile.getNPCSleepState().put(currentAction.get("params").getString("target"), true);
            }
        }
    }

    /**
     * Only act 1 scene 1 triggers branch calculation; in every other scene this just flushes and
     * saves.
     */
    public void progressStory() {
        //if this is the first time after creating a new profile, advance to act 1 scene 2 immediately
        if(profile.getAct() == 1 && profile.getScene() == 1) {
            calculateStory();
            profile.setScene(2);
        }
        profile.flushState();
        ProfileController.getInstance().persist(profile);
    }

    public void calculateStory() {
        // Throws if the rules file has no entry for the current act or scene.
        JsonValue eligibleBranches = storyBranchRules.get(String.valueOf(profile.getAct())).get(String.valueOf(profile.getScene()));
        for(int i = 0; i < eligibleBranches.size; i++) {
            JsonValue branch = eligibleBranches.get(i);
            //if this branch does not meet the story conditions, keep looping
            boolean eligible = true;
            for(int j = 0; j < branch.size; j++) {
                JsonValue condition = branch.get(j);
                //special exception for the reserved text depending on whether or not there are stats
                //or sleep states present
                if(condition.name.equalsIgnoreCase("sleepStates")) {
                    continue;
                }
                if(condition.name.equalsIgnoreCase("stats")) {
                    continue;
                }
                if(!condition.asString().equalsIgnoreCase(profile.getPlayerState().get(condition.name))) {
                    eligible = false;
                }
            }
            if(!eligible) {
                continue;
            }
            //if this branch makes it this far, we have found our new branch
            profile.setBranch(branch.name);
            //set up the new stats if they are configured
            if(branch.get("stats") != null) {
                JsonValue stats = branch.get("stats");
                for(int k = 0; k < stats.size; k++) {
                    JsonValue stat = stats.get(k);

                    //if this stat has not been registered yet, register it
                    //otherwise if it's already registered, don't do anything because we don't want
                    //to reset its existing values
                    if(!profile.doesStatExist(stat.getString("key"))) {
                        Stat currentStat = new Stat();
                        currentStat.setKey(stat.get("key").asString());
                        currentStat.setValue(stat.getInt("value", 0));
                        currentStat.setPosition(stat.getInt("position", 0));
                        currentStat.setMarginRight(stat.getInt("margin-right", 0));
                        profile.addStat(currentStat);
                    }
                }
            }
            //set up the new sleepstates if they are configured
            if(branch.get("sleepStates") != null) {
                JsonValue sleepStates = branch.get("sleepStates");
                for(int k = 0; k < sleepStates.size; k++) {
                    JsonValue sleepState = sleepStates.get(k);
                    profile.addNPCSleepState(sleepState.getString("npc"));
                }
            }
            //reload the convo to reflect the new branch
            loadConvo();
            //the first eligible branch wins
            break;
        }
    }

    public JsonValue getModalContent(String content) {
        return actionsJson.get(content).get("content");
    }

    public String getSceneName() {
        return "";
    }

    public Map<String, String> getState() {
        return profile.getState();
    }
    public void setState(Map<String, String> state) {
        profile.setState(state);
    }
    public void putState(String key, String value) {
        profile.putState(key, value);
    }
    public void putGlobalState(String key, String value) {
        profile.putGlobalConvoState(key, value);
    }
    public Map<String, String> getPlayerState() {
        return profile.getPlayerState();
    }
    public void setPlayerState(Map<String, String> playerState) {
        profile.setPlayerState(playerState);
    }
    public void putPlayerState(String key, String value) {
        profile.putPlayerState(key, value);
    }
    public Profile getProfile() {
        return profile;
    }
    public void setProfile(Profile profile) {
        this.profile = profile;
    }
}
