/*
 * Loads, caches and saves the player's Profile as Base64-encoded JSON in a local file.
 * retrieveProfile reads the file once and keeps the result. Later calls return that same object,
 * so changes made through it are shared by every caller. A missing or unreadable file is replaced
 * by a new Profile that is written out at once. Every save goes through persist, which rewrites
 * the whole file.
 */
package com.eldetix.rt.controllers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Base64Coder;
import com.badlogic.gdx.utils.Json;
import com.eldetix.rt.entities.Profile;

import java.util.HashMap;
import java.util.Map;

public class ProfileController {

    private static final String PROFILE_DATA_FILE = "data/profile-v1.json";

    private static ProfileController instance;
    private Profile profile;

    private ProfileController() {

    }

    public static ProfileController getInstance() {
        if (instance == null) {
            instance = new ProfileController();
        }
        return instance;
    }

    public Profile retrieveProfile() {
        if(profile != null) {
            return profile;
        }

        FileHandle profileDataFile = Gdx.files.local(PROFILE_DATA_FILE);
        Json json = newJson();
        if(profileDataFile.exists()) {
            try {
                // The file holds Base64 text, which is decoded to JSON before parsing. A failure
                // in either step reaches the catch.
                profile = json.fromJson(Profile.class,Base64Coder.decodeString(profileDataFile.readString()));
            } catch(Exception e) {
                Gdx.app.error("ProfileController","Unable to parse existing profile data file",e);
                profile = new Profile();
                persist(profile);
            }
        } else {
            profile = new Profile();
            persist(profile);
        }

        return profile;
    }

    public void saveLatestProfile() {
        // Calling ConvoController.getInstance here can create that controller, which itself calls
        // retrieveProfile.
        profile = ConvoController.getInstance().getProfile();
        persist(profile);
    }

    public void saveProfile(Profile profile) {
        // Writes the given profile without making it the cached one.
        persist(profile);
    }

    public void restartProfile() {
        // Replaces both the cached profile and the saved file with a new Profile.
        profile = new Profile();
        persist(profile);
    }

    protected void persist(Profile profile) {
        Json json = newJson();
        FileHandle profileDataFile = Gdx.files.local(PROFILE_DATA_FILE);

        String profileAsJson = json.toJson(profile);
        String encodedProfileAsJson = Base64Coder.encodeString(profileAsJson);

        // false overwrites the file instead of appending to it.
        profileDataFile.writeString(encodedProfileAsJson,false);
    }

    public void persist() {
        // Does nothing before a profile has been loaded or set.
        if(profile != null) {
            persist(profile);
        }
    }

    /**
     * libGDX 1.9.4 reads a map's "class" tag back as one of its entries, and a map of stats
     * cannot take it, so the profile is written without tags and its maps are read as HashMaps.
     */
    private Json newJson() {
        Json json = new Json() {
            @Override
            protected Object newInstance(Class type) {
                return type == Map.class ? new HashMap() : super.newInstance(type);
            }
        };
        json.setTypeName(null);
        return json;
    }

    public Profile getProfile() {
        return profile;
    }
    public void setProfile(Profile profile) {
        this.profile = profile;
    }
}
