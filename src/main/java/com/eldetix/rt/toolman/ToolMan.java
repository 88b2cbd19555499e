/*
 * Runs a console menu inside a libGDX Game that edits a stored player profile before the game
 * itself is played. create calls initToolMan, which loads the profile through ProfileController,
 * prints the main menu and enters processInput. processInput and each player setup submenu read
 * one line from the shared reader, then call processInput or backToPlayerProfileSetup again, so
 * the menu moves forward by recursion rather than by a loop. The menu and submenus share state
 * through currentMenuStatus and profile. Save and exit, picking a map and picking a preset story
 * each save through ProfileController and call Gdx.app.exit, while end of input exits without
 * saving.
 */
package com.eldetix.rt.toolman;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.eldetix.rt.controllers.ConvoController;
import com.eldetix.rt.controllers.ProfileController;
import com.eldetix.rt.controllers.StoryController;
import com.eldetix.rt.entities.Profile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ToolMan extends Game {

    /**
     * Loaded in initProfile and replaced with a new object only by presets 1 and 11; each submenu
     * setter writes into whichever object it holds at that moment.
     */
    private Profile profile;
    /** One reader for every answer, so that lines it has buffered are not lost to a new one. */
    private final BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
    /**
     * Holds one of the MAIN_* values 0 to 4, since nothing ever stores MAIN_EXIT; processInput
     * picks its branch from it, and only the main menu branches, backToMainMenu and
     * backToPlayerProfileSetup change it.
     */
    private int currentMenuStatus = MAIN_MENU;

    /**
     * These values double as the main menu's option numbers, so typing 1 both selects the map
     * setup and becomes the new menu state.
     */
    private static final int MAIN_MENU                      = 0;
    private static final int MAIN_SETUP_MAP_STATE           = 1;
    private static final int MAIN_SETUP_PROFILE_STORY_STATE = 2;
    private static final int MAIN_SETUP_PROFILE_PLAYER_STATE= 3;
    private static final int MAIN_SETUP_PROFILE_PRESET_STORY= 4;
    private static final int MAIN_EXIT                      = 5;

    /**
     * Option numbers as printed in each player setup submenu; each group restarts at 1, so a value
     * is only compared inside its own submenu.
     */
    private static final int HOBBY_PUZZLES  = 1;
    private static final int HOBBY_FIGHTING = 2;

    private static final int MAJOR_BUSINESS     = 1;
    private static final int MAJOR_ENGINEERING  = 2;
    private static final int MAJOR_UNDECIDED    = 3;

    private static final int IDOL_BRUCE_WAYNE   = 1;
    private static final int IDOL_OPTIMUS_PRIME = 2;

    private static final int FAVORITE_GENRE_COMEDY          = 1;
    private static final int FAVORITE_GENRE_ACTION_ADVENTURE= 2;
    private static final int FAVORITE_GENRE_DRAMA           = 3;

    private static final int RANDOM_FACT_SCARED_HORROR  = 1;
    private static final int RANDOM_FACT_PLAY_IT_COOL   = 2;

    private static final int SELECT_HOBBY   = 4;
    private static final int SELECT_MAJOR   = 5;

    /**
     * Compared directly with the number typed in the preset submenu, where 11 is printed as its
     * own option next to 1.
     */
    private static final int PRESET_STORY_LAST_DOLLAR           = 1;
    private static final int PRESET_STORY_LAST_DOLLAR_ALMOST    = 11;
    private static final int PRESET_STORY_COIN_MAN              = 2;
    private static final int PRESET_STORY_SO_MUCH_BOOTY         = 3;

    public void initToolMan() {
        // The menu runs on this fresh instance rather than on the one libGDX created, so the
        // profile, reader and menu state used from here on are the new object's fields.
        ToolMan toolman = new ToolMan();
        toolman.initProfile();
        System.out.println("Beelp Bloop Bleep... calculating ... calculating .... ToolMan Running");
        System.out.println("oh hey. OOOOOH HEEEEY. what'u want?");
        System.out.println("1: select room    2: setup profile - story state   3: setup profile - player state    4: preset story    5: save and exit");
        // Blocks until the recursive menu chain returns, which happens once a branch ends without
        // reading again, such as after an exit call.
        toolman.processInput();
    }

    public void initProfile() {
        profile = ProfileController.getInstance().retrieveProfile();
        // An act of 0 is treated as a profile that has not started, so it is placed at act 1,
        // scene 1; any other act is left as stored.
        if (profile.getAct() == 0) {
            profile.setAct(1);
            profile.setScene(1);
        }
    }

    /**
     * Reads one line and acts on it according to currentMenuStatus. The end of input exits the
     * tool. Text that is not a number, and a failed read, both lead back to the main menu. A number
     * with no handler in the current submenu is also sent back there, except in the submenus that
     * list options 2 to 5 or 1 to 5. For those listed numbers the method returns without reading
     * again.
     */
    public void processInput() {
        try {
            String s = br.readLine();
            // The echo comes before the null check, so at end of input "OHHHH: null" is printed
            // before the exit.
            System.out.println("OHHHH: " + s);
            // readLine returns null at end of stream; this path exits without saving the profile.
            if (s == null) {
                Gdx.app.exit();
                return;
            }
            try {
                // A line that is not a number throws NumberFormatException here, and the catch
                // below also receives any exception thrown from deeper menu calls, so such an
                // error anywhere in the chain lands on the main menu.
                int command = Integer.parseInt(s);
                if (currentMenuStatus == MAIN_MENU) {   /*** FIRST LEVEL MENU ***/
                    if (command == MAIN_SETUP_MAP_STATE) {
                        currentMenuStatus = MAIN_SETUP_MAP_STATE;
                        System.out.println("Setup map eh?");
                        System.out.println("1: room2   2: major   3: idol   4: random-fact   5: favorite-genre");
                        // Each menu step reads the next answer by calling itself, so every answer
                        // adds a stack frame instead of looping.
                        processInput();
                    } else if (command == MAIN_SETUP_PROFILE_STORY_STATE) {
                        currentMenuStatus = MAIN_SETUP_PROFILE_STORY_STATE;
                        System.out.println("Setup Profile eh? what is this setup?");
                        System.out.println("1: hobby   2: major   3: idol   4: random-fact   5: favorite-genre");
                        processInput();
                    } else if (command == MAIN_SETUP_PROFILE_PLAYER_STATE) {
                        currentMenuStatus = MAIN_SETUP_PROFILE_PLAYER_STATE;
                        System.out.println("Setup Profile eh? what is this setup?");
                        System.out.println("1: hobby   2: major   3: idol   4: random-fact   5: favorite-genre");
                        processInput();
                    }  else if (command == MAIN_SETUP_PROFILE_PRESET_STORY) {
                        currentMenuStatus = MAIN_SETUP_PROFILE_PRESET_STORY;
                        System.out.println("OH too lazy to play full thing eh? what story you want?");
                        System.out.println("1: last_dollar   11. almost last dollar    2: coin_man   3: so_much_booty");
                        processInput();
                    } else if (command == MAIN_EXIT) {
                        // The only save reachable from the main menu itself; no further read
                        // follows, so the call chain unwinds after the exit request.
                        ProfileController.getInstance().saveProfile(profile);
                        Gdx.app.exit();
                    } else {
                        backToMainMenu();
                    }
                }
                else if (currentMenuStatus == MAIN_SETUP_MAP_STATE) {      /*** SECOND LEVEL MENU ***/
                    // Option 1 shares the value of MAIN_SETUP_MAP_STATE, so typing 1 here always
                    // moves the player to the map named room2.
                    if (command == MAIN_SETUP_MAP_STATE) {
                        setupMap("room2");
                    } else if (command != 2 && command != 3 && command != 4 && command != 5) {
                        // options 2-5 have no action here
                        backToMainMenu();
                    }
                }
                else if (currentMenuStatus == MAIN_SETUP_PROFILE_STORY_STATE) {      /*** SECOND LEVEL MENU ***/
                    // options 1-5 have no action here
                    if (command != 1 && command != 2 && command != 3 && command != 4 && command != 5) {
                        backToMainMenu();
                    }
                }
                else if(currentMenuStatus == MAIN_SETUP_PROFILE_PLAYER_STATE) {
                    if (command == 1) {
                        setupPlayerProfileHobby();
                    } else if (command == 2) {
                        setupPlayerProfileMajor();
                    } else if (command == 3) {
                        setupPlayerProfileIdol();
                    } else if (command == 4) {
                        setupPlayerProfileRandomFact();
                    } else if (command == 5) {
                        setupPlayerProfileFavoriteGenre();
                    } else {
                        backToMainMenu();
                    }
                }
                else if(currentMenuStatus == MAIN_SETUP_PROFILE_PRESET_STORY) {
                    // Every number is passed on unchecked; presetStory itself sends numbers it
                    // does not know back to the main menu.
                    presetStory(command);
                }
                else {
                    backToMainMenu();
                }
            } catch (Exception e) {
                backToMainMenu();
            }
        } catch (IOException e) {
            // Reached only when readLine itself fails, because the inner catch already handles
            // everything thrown after a successful read.
            backToMainMenu();
        }
    }

    /**
     * The state is reset before printing and reading, so the next answer is parsed as a main menu
     * option.
     */
    public void backToMainMenu() {
        currentMenuStatus = MAIN_MENU;
        System.out.println("OHO you came back to main menu! Here are your options again:");
        System.out.println("1: select room    2: setup profile - story state   3: setup profile - player state    4: preset story    5: save and exit");
        processInput();
    }

    /**
     * Shared return point of all five player setup submenus; it sets the state first so that the
     * next answer is read as a player setup option.
     */
    public void backToPlayerProfileSetup() {
        currentMenuStatus = MAIN_SETUP_PROFILE_PLAYER_STATE;
        System.out.println("OH I see! you are back at player profile setup.");
        System.out.println("1: hobby   2: major   3: idol   4: random-fact   5: favorite-genre");
        processInput();
    }


    /**
     * Reads one answer and stores hobby as puzzles or fighting in the player state; an unlisted
     * number stores nothing but still returns to player setup.
     */
    public void setupPlayerProfileHobby() {
        System.out.println("1: puzzle   2: fighting");
        try {
            String s = br.readLine();
            System.out.println("OHHHH: " + s);
            try {
                int command = Integer.parseInt(s);
                if (command == HOBBY_PUZZLES) {
                    profile.putPlayerState("hobby", "puzzles");
                    System.out.println("hobby set to puzzles, man, or woman");
                } else if (command == HOBBY_FIGHTING) {
                    profile.putPlayerState("hobby", "fighting");
                    System.out.println("hobby set to fighting, man, or woman");
                }
                // Runs for every parsed number, listed or not, so an unknown option goes back to
                // player setup with the profile unchanged.
                backToPlayerProfileSetup();
            }
            catch (Exception e) {
                // At end of input s is null, so parseInt throws and this path runs; the
                // processInput that follows then reads null again and exits.
                backToPlayerProfileSetup();
            }
        }
        catch (Exception e) {
            backToPlayerProfileSetup();
        }
    }

    /**
     * Stores major as Business, Engineering or Undecided; these strings match what presetStory
     * writes, with Business used by presets 1 to 3.
     */
    public void setupPlayerProfileMajor() {
        System.out.println("1: Business   2: Engineering    3: Undecided");
        try {
            String s = br.readLine();
            System.out.println("OHHHH: " + s);
            try {
                int command = Integer.parseInt(s);
                if (command == MAJOR_BUSINESS) {
                    profile.putPlayerState("major", "Business");
                    System.out.println("major set to Business, man, or woman");
                } else if (command == MAJOR_ENGINEERING) {
                    profile.putPlayerState("major", "Engineering");
                    System.out.println("major set to Engineering, man, or woman");
                } else if (command == MAJOR_UNDECIDED) {
                    profile.putPlayerState("major", "Undecided");
                    System.out.println("major set to Undecided, man, or woman");
                }
                backToPlayerProfileSetup();
            }
            catch (Exception e) {
                backToPlayerProfileSetup();
            }
        }
        catch (Exception e) {
            backToPlayerProfileSetup();
        }
    }

    /**
     * Stores idol as Bruce Wayne or Optimus Prime, the same strings the presets use, with an
     * unlisted number leaving it unchanged.
     */
    public void setupPlayerProfileIdol() {
        System.out.println("1: Bruce Wayne   2: Optimus Prime");
        try {
            String s = br.readLine();
            System.out.println("OHHHH: " + s);
            try {
                int command = Integer.parseInt(s);
                if (command == IDOL_BRUCE_WAYNE) {
                    profile.putPlayerState("idol", "Bruce Wayne");
                    System.out.println("idol set to Bruce wayne.");
                } else if (command == IDOL_OPTIMUS_PRIME) {
                    profile.putPlayerState("idol", "Optimus Prime");
                    System.out.println("idol set to optimus prime.");
                }
                backToPlayerProfileSetup();
            }
            catch (Exception e) {
                backToPlayerProfileSetup();
            }
        }
        catch (Exception e) {
            backToPlayerProfileSetup();
        }
    }

    /**
     * Writes under the hyphenated key random-fact, the same key presetStory uses, storing
     * scared-horror or play-it-cool.
     */
    public void setupPlayerProfileRandomFact() {
        System.out.println("1: scared-horror   2: play-it-cool");
        try {
            String s = br.readLine();
            System.out.println("OHHHH: " + s);
            try {
                int command = Integer.parseInt(s);
                if (command == RANDOM_FACT_SCARED_HORROR) {
                    profile.putPlayerState("random-fact", "scared-horror");
                    System.out.println("random-fact set to scared-horror.");
                } else if (command == RANDOM_FACT_PLAY_IT_COOL) {
                    profile.putPlayerState("random-fact", "play-it-cool");
                    System.out.println("random-fact set to play-it-cool.");
                }
                backToPlayerProfileSetup();
            }
            catch (Exception e) {
                backToPlayerProfileSetup();
            }
        }
        catch (Exception e) {
            backToPlayerProfileSetup();
        }
    }

    /**
     * Option 2 is printed as Action but stored as "Action adventure", the same string preset 2
     * writes.
     */
    public void setupPlayerProfileFavoriteGenre() {
        System.out.println("1: Comedy   2: Action    3. Drama");
        try {
            String s = br.readLine();
            System.out.println("OHHHH: " + s);
            try {
                int command = Integer.parseInt(s);
                if (command == FAVORITE_GENRE_COMEDY) {
                    profile.putPlayerState("favorite-genre", "Comedy");
                    System.out.println("favorite-genre set to Comedy");
                } else if (command == FAVORITE_GENRE_ACTION_ADVENTURE) {
                    profile.putPlayerState("favorite-genre", "Action adventure");
                    System.out.println("favorite-genre set to Action adventure");
                }  else if (command == FAVORITE_GENRE_DRAMA) {
                    profile.putPlayerState("favorite-genre", "Drama");
                    System.out.println("favorite-genre set to Drama");
                }
                backToPlayerProfileSetup();
            }
            catch (Exception e) {
                backToPlayerProfileSetup();
            }
        }
        catch (Exception e) {
            backToPlayerProfileSetup();
        }
    }

    @Override
    public void create() {
        initToolMan();
    }

    /**
     * Nothing is saved here; the profile is saved only by the main menu exit, setupMap and
     * presetStory.
     */
    @Override
    public void pause() {

    }

    /**
     * Moves the player to the start of the named map. The map states are cleared, the stage is set
     * to "origin" and both coordinates to -1. The profile is saved and the controller's cached
     * copy is set to null before exiting.
     */
    public void setupMap(String mapName) {
        profile.setMap(mapName);
        // Map states name the layers of the map being left, which the new map may not have.
        profile.flushMapState();
        profile.setStage("origin");
        profile.setPlayerLocationX(-1f);
        profile.setPlayerLocationY(-1f);
        // The save uses the profile this tool has been editing, so player state set earlier in the
        // same session is stored together with the new map.
        ProfileController.getInstance().saveProfile(profile);
        ProfileController.getInstance().setProfile(null);
        Gdx.app.exit();
    }

    /**
     * Cases 1 and 11 start from an empty Profile and drop everything loaded, while cases 2 and 3
     * write over the loaded profile and keep its other states. Presets 1 to 3 share the
     * save-and-progress steps after the switch, 11 saves without calling progressStory, and any
     * other number saves nothing and returns to the main menu.
     */
    public void presetStory(int story) {
        switch (story) {
            case PRESET_STORY_LAST_DOLLAR:

                profile = new Profile();
                profile.putPlayerState("hobby", "puzzles");
                profile.putPlayerState("idol", "Bruce Wayne");
                profile.putPlayerState("random-fact", "play-it-cool");
                profile.putPlayerState("favorite-genre", "Drama");
                profile.putPlayerState("major", "Business");
                profile.setAct(1);
                profile.setScene(1);
                profile.setBranch("last_dollar");
                break;
            case PRESET_STORY_COIN_MAN:
                // Unlike preset 1, this keeps the loaded profile, so any map, stage or state
                // already in it survives next to the values set here.
                profile.putPlayerState("hobby", "fighting");
                profile.putPlayerState("idol", "Bruce Wayne");
                profile.putPlayerState("random-fact", "play-it-cool");
                profile.putPlayerState("favorite-genre", "Action adventure");
                profile.putPlayerState("major", "Business");
                profile.setAct(1);
                profile.setScene(1);
                profile.setBranch("coin_man");
                break;
            case PRESET_STORY_SO_MUCH_BOOTY:
                profile.putPlayerState("hobby", "puzzles");
                profile.putPlayerState("idol", "Bruce Wayne");
                profile.putPlayerState("random-fact", "play-it-cool");
                profile.putPlayerState("favorite-genre", "Comedy");
                profile.putPlayerState("major", "Business");
                profile.setAct(1);
                profile.setScene(1);
                profile.setBranch("so_much_booty");
                break;
            case PRESET_STORY_LAST_DOLLAR_ALMOST:

                profile = new Profile();
                profile.putPlayerState("hobby", "puzzles");
                profile.putPlayerState("idol", "Bruce Wayne");
                profile.putPlayerState("random-fact", "play-it-cool");
                profile.putPlayerState("favorite-genre", "Drama");
                // Preset 11 sets this single story state and leaves major unset, unlike presets 1
                // to 3.
                profile.putState("raf", "p2");
                profile.setAct(1);
                profile.setScene(1);
                profile.setBranch("beginning");
                // saved without progressing the story
                ProfileController.getInstance().saveProfile(profile);
                ProfileController.getInstance().setProfile(null);
                StoryController.getInstance().refreshProfile();
                ProfileController.getInstance().saveLatestProfile();
                Gdx.app.exit();
                return;
            default:
                backToMainMenu();
                return;
        }

        // Presets 1 to 3 reach this point; the profile is written before the story controller
        // refreshes, in the same order as preset 11 uses.
        ProfileController.getInstance().saveProfile(profile);
        ProfileController.getInstance().setProfile(null);
        // The conversation controller reads the story of the saved profile, so it is loaded first.
        StoryController.getInstance().refreshProfile();
        ConvoController.getInstance().progressStory();
        // Called after progressStory, so this last save comes after the story step.
        ProfileController.getInstance().saveLatestProfile();
        Gdx.app.exit();
    }
}
