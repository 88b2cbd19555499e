/*
 * Drives the scene2d UI layer of the game through one shared Stage, which holds name labels,
 * interaction buttons, stat labels, dialogue text, reply buttons and modal notices. Interaction
 * starts in addBodyInteractionActor, whose button click sends the player walking and calls
 * setupConvo. setupConvo or setupGlobalConvo reads the current conversation node from
 * ConvoController, may reroute it by player state, and shows the statement; after a short delay
 * addReplyActors adds the reply buttons. A reply click writes the reply's JSON name back as
 * conversation state and calls setupConvo again, so the dialogue advances one node per click until
 * a reply ends it or an action opens a modal. Decisions and actions from the JSON go through
 * processDecision and processAction, while showConvoBox, showModalBox and the WorldController
 * input locks carry state to the rest of the game.
 */
package com.eldetix.rt.controllers;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;
import com.eldetix.rt.entities.NonPlayerObject;
import com.eldetix.rt.entities.ObjectMeta;
import com.eldetix.rt.entities.Player;
import com.eldetix.rt.entities.Profile;
import com.eldetix.rt.entities.Stat;
import com.eldetix.rt.entities.StaticNonPlayerObject;
import com.eldetix.rt.screens.Play;

import java.util.HashMap;
import java.util.Map;

/**
 * Lazily created singleton. Every caller of getInstance works on the same stage, skin and dialogue
 * flags, so clearing or replacing the stage here affects all of them.
 */
public class StageController {

    private static StageController instance = null;
    /**
     * True while the dialogue box should be drawn. It is set when a statement or reply buttons are
     * shown and reset by clearInteractionActors.
     */
    private boolean showConvoBox = false;
    /**
     * True from the moment a modal notice is built until its continue button is clicked.
     */
    private boolean showModalBox = false;
    /**
     * Speaker-name label of the latest statement, kept so clearActors can detach it even after the
     * stage's actor list was emptied.
     */
    Label convoTag = null;
    /**
     * Left edge of the statement text and reply buttons, before the story map offset is added.
     */
    private float convoActorX;
    /**
     * Left edge of the speaker tag and of the full-width disguised buttons.
     */
    private float convoTagX;
    /**
     * Set to MAP_WIDTH - 40, which leaves 20 on each side of the reply area; for example, a width
     * of 800 gives 760.
     */
    private float convoActorWidth;
    /**
     * Static, but filled in by the constructor from WorldController. If that lookup throws, the
     * exception is swallowed and the fields keep their previous value, which is 0 on first
     * construction.
     */
    private static float MAP_WIDTH;
    private static float MAP_HEIGHT;
    
    /**
     * Top-left anchor of modal text, fixed once from the map width and the window height at
     * construction time, so a later resize does not move it.
     */
    private static float MODAL_CONTENT_X;
    private static float MODAL_CONTENT_Y;

    /**
     * Swapped out by clearStage and setStage, so a reference fetched before a swap keeps pointing
     * at the old stage.
     */
    private Stage stage = new Stage();
    /**
     * Shared skin for dialogue and modal widgets. It must define the default, convo-tag,
     * convo-button and convo-button-disguise styles used below.
     */
    private Skin skin = new Skin(Gdx.files.internal("data/uiskin.json"));
    /**
     * Skin of the interaction buttons, one style per action verb, loaded once.
     */
    private Skin interactionSkin = new Skin(Gdx.files.internal("data/interaction.json"));
    /**
     * Background of the speaker tag, loaded once. The nine-patch keeps a 3-pixel unscaled border
     * on every side.
     */
    private NinePatch convoTagPatch = new NinePatch(new Texture("img/convo-skin.png"),3,3,3,3);

    /**
     * Reads the map size first because every layout value below derives from it. For example, a
     * map width of 600 and a window height of 600 give convoActorWidth 560, MODAL_CONTENT_X 20 +
     * 100 = 120 and MODAL_CONTENT_Y 500.
     */
    private StageController() {
		try {
		MAP_WIDTH = WorldController.getInstance().getMapWidth();
		MAP_HEIGHT = WorldController.getInstance().getMapHeight();
		}
		catch(Exception e) {
		}
    	convoActorX = 20;
    	convoTagX = 0;
    	convoActorWidth = MAP_WIDTH - 40;
		MODAL_CONTENT_X = convoActorX + MAP_WIDTH/6;
		// Integer arithmetic on the int window height: 601 * 5 / 6 truncates to 500 before it
		// widens to float.
		MODAL_CONTENT_Y = Gdx.graphics.getHeight() * 5 / 6;
    }

    /**
     * The first call builds the controller, which loads the skin file and creates a Stage, so the
     * Gdx files and graphics modules must already be running.
     */
    public static StageController getInstance() {
        if (instance == null) {
            instance = new StageController();
        }
        return instance;
    }

    public Stage getStage() {
        return stage;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }
    
    /**
     * Disposes the old stage and installs an empty one. Actors, listeners and actions added
     * earlier stay with the old stage.
     */
    public void clearStage() {
    	stage.dispose();
    	stage = new Stage();
    }

    /**
     * Adds the name label of every non-player object whose showName flag is set. The HashMap
     * iteration order decides the order in which the labels are added.
     */
    public void setupNPCNameActors() {
        HashMap<String, NonPlayerObject> nonPlayerObjects = WorldController.getInstance().getNonPlayerObjects();
        for (Map.Entry<String, NonPlayerObject> entry : nonPlayerObjects.entrySet()) {
            if (entry.getValue().isShowName()) {
                stage.addActor(entry.getValue().getNameLabel());
            }
        }
    }

    /**
     * Shows the interaction button for a body the player touched. The body's user data must be an
     * ObjectMeta whose name keys the static-object map when its type is "static" (any case), and
     * the non-player map otherwise. Input stays paused until the button is clicked.
     */
    public void addBodyInteractionActor(Body body) {
        TextButton talkButton = new TextButton("", interactionSkin, "talk");
        talkButton.setWidth(80);
        talkButton.setHeight(40);
        // A user-data object of any other class fails here with ClassCastException.
        ObjectMeta meta = (ObjectMeta) body.getUserData();
        String objectName = meta.getName();
        Vector2 interactPosition = new Vector2(0, 0);
        String checkCollideWith = null;

        // Static objects use their action verb as the button style name, so the interaction skin
        // needs one style per verb.
        if (meta.getType().equalsIgnoreCase("static")) {
            StaticNonPlayerObject staticObject = WorldController.getInstance().getStaticObjects().get(objectName);
            interactPosition = staticObject.getInteractPosition();
            Vector2 bodyPosition = body.getWorldCenter();
            // With the verb "dynamic", the player's path is first reset to the latest waypoint.
            if (staticObject.getActionVerb().equalsIgnoreCase("dynamic")) {
                Player.getInstance().setPath(WorldController.getInstance().getLatestWayPoint());
            }
            // When the stand point depends on where the player is, it is recomputed now, and the
            // object name is kept so the click can tell the player which body to check collision
            // with.
            if (staticObject.isInteractPositionDynamic()) {
            	checkCollideWith = objectName;
            	interactPosition = getDynamicInteractPosition(staticObject);
            }
            talkButton = new TextButton("", interactionSkin, staticObject.getActionVerb());
            talkButton.setPosition(bodyPosition.x + staticObject.getButtonX1Offset(), bodyPosition.y + staticObject.getButtonY1Offset());
        } else {
            NonPlayerObject bodyCharacter = WorldController.getInstance().getNonPlayerObjects().get(objectName);
            interactPosition = bodyCharacter.getInteractPosition();
            bodyCharacter.setCollideActive(true);
            // Un-interactable or dynamic characters get no button. The player's current path is
            // copied into the calculated path, and the method returns before input is paused.
            if (bodyCharacter.isUnInteractable() || bodyCharacter.isDynamic()) {
                Player.getInstance().setCalculatedPath(Player.getInstance().getPath());
                return;
            }
            Vector2 bodyPosition = body.getWorldCenter();
            talkButton.setPosition(bodyPosition.x + bodyCharacter.getInteractOffset().getButtonX1Offset(), bodyPosition.y + bodyCharacter.getInteractOffset().getButtonY1Offset());
        }
        // Both branches end with a 40 by 40 button, whatever size was set on the first button.
        talkButton.setWidth(40);
        talkButton.setHeight(40);
        ProfileController.getInstance().retrieveProfile();
        WorldController.getInstance().setPauseInput(true);

        // Copies the values into effectively final locals so the anonymous listener can capture
        // them.
        Vector2 finalInteractPosition = interactPosition;
        String finalCheckCollideWith = checkCollideWith;
        TextButton finalTalkButton = talkButton;
        finalTalkButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The conversation opens immediately on click, in the same step that sends the
                // player toward the interaction point, not when the player arrives.
                finalTalkButton.remove();
                WorldController.getInstance().setPauseInput(false);
                if (finalCheckCollideWith != null) {
                    Player.getInstance().setCheckCollideWith(finalCheckCollideWith);
                }
                Player.getInstance().setPath(finalInteractPosition);
                setupConvo(objectName);
            }
        });
        stage.addActor(finalTalkButton);
    }

    /**
     * Picks the side of a static object to stand on from the player's position. By default the
     * point is 15 units left of and below the object's position; if the player is right of or
     * above that position, the matching coordinate becomes position plus half the size. For
     * example, an object at (100, 200) of size 40 by 20 with the player at (150, 180) gives x =
     * 100 + 20 = 120 and y = 200 - 15 = 185.
     */
    public Vector2 getDynamicInteractPosition(StaticNonPlayerObject staticObject) {
    	float interactX = staticObject.getPositionX() - 15;
    	float interactY = staticObject.getPositionY() - 15;
    	float playerX = Player.getInstance().getX();
    	float playerY = Player.getInstance().getY();
    	if (playerX > staticObject.getPositionX()) {
    		interactX = staticObject.getPositionX() + staticObject.getWidth()/2;
    	}
    	if (playerY > staticObject.getPositionY()) {
    		interactY = staticObject.getPositionY() + staticObject.getHeight()/2;
    	}
    	return new Vector2(interactX, interactY);
    }

    /**
     * Adds one label per profile stat, 30 pixels below the window top, with each label offset from
     * the right edge by its own marginRight; width 800 with margin 120 gives x 680. The labels are
     * named "stat" and use the shared skin.
     */
    public void showCornerStats() {
        Profile profile = ProfileController.getInstance().retrieveProfile();
        Map<String, Stat> stats = profile.getStats();
        for (Map.Entry<String, Stat> entry : stats.entrySet()) {
            Stat stat = entry.getValue();
            Label statLabel = new Label(Integer.toString(stat.getValue()), skin,"default");
            statLabel.setName("stat");
            statLabel.setPosition(Gdx.graphics.getWidth() - entry.getValue().getMarginRight(), Gdx.graphics.getHeight() - 30);
            stage.addActor(statLabel);
        }
    }

    /**
     * Shows the scene name near the window centre and removes it after 1.5 seconds of stage time.
     * Actions advance only while stage.act runs, so the delay lives on a separate empty actor, and
     * that helper actor stays on the stage after the label is gone.
     */
    public void flashStoryStageTitle() {
        final String storyStageTitle = ConvoController.getInstance().getSceneName();
        final Label story = new Label(storyStageTitle, skin,"default");
        story.setPosition(Gdx.graphics.getWidth()/2 - 30, Gdx.graphics.getHeight()/2 + 40);
        stage.addActor(story);
        SequenceAction flashStoryNameAction = Actions.sequence(
        		Actions.delay(1.5f),
        		Actions.run(new Runnable(){ 
        		    @Override
        		    public void run() {
        		    	story.remove();
        		    } 
        		  })
        		);
        Actor flashStoryNameActor = new Actor();
        flashStoryNameActor.addAction(flashStoryNameAction);
        stage.addActor(flashStoryNameActor);
    }

    /**
     * Builds the dialogue for one speaker tag after removing everything from the stage. A global
     * conversation for the tag takes priority; otherwise the tag's own current node is used. When
     * neither exists, the stage is left empty and the input lock is not touched.
     */
    public void setupConvo(final String tag) {
       	removeActors();
    	clearActors();
        String convoActor = tag;
        JsonValue currentGlobalConvo = ConvoController.getInstance().getCurrentGlobalConvo(tag);
        if (currentGlobalConvo != null) {//process global convo instead
            setupGlobalConvo(tag);
        } else {
            JsonValue currentConvo = ConvoController.getInstance().getCurrentConvo(tag);
            JsonValue preConvoDecision = ConvoController.getInstance().getCurrentPreConvoDecision(tag);
            // A pre-convo decision goes to StoryController only when a node exists and that node
            // does not set avoid-pre-convo-decision.
            if (currentConvo != null && preConvoDecision != null) {
                if (!currentConvo.getBoolean("avoid-pre-convo-decision", false)) {
                    StoryController.getInstance().setPreConvoDecision(preConvoDecision);
                }
            }
            if (currentConvo != null) {
                // Input stays locked until a reply marked end or a modal's continue button
                // releases it.
                WorldController.getInstance().setLockInput(true);
                // Player statements are tagged with the fixed player speaker name instead of the
                // object tag.
                if (currentConvo.getBoolean("is-player-statement", false)) {
                    convoActor = "Miguel";
                }
                // On reroute nodes, params is a list of named branches, each holding conditions
                // with a name and a value. A branch passes only if every value equals the player
                // state under that name, ignoring case, and a missing state never matches. The
                // first passing branch name becomes the tag's state, and the method reruns on the
                // new node; for example, branch "met" with {name: "key", value: "yes"} passes when
                // the key state is "YES".
                if (currentConvo.getBoolean("reroute-branch", false)) {//reroute convo
                    JsonValue decision = currentConvo.get("decision");
                    if (decision != null) {
                        processDecision(decision);
                    }
                    Map<String, String> playerState = ConvoController.getInstance().getPlayerState();
                    JsonValue params = currentConvo.get("params");
                    // Without params the method stops here, after the lock and any decision have
                    // already been applied.
                    if (params == null) {
                        return;
                    }
                    for (int i=0; i<params.size; i++) {//evaluate branches
                        JsonValue branch = params.get(i);
                        boolean passed = true;
                        for (JsonValue condition: branch) {//evaluate conditions
                            if (!condition.getString("value").equalsIgnoreCase(playerState.get(condition.getString("name")))) {
                                passed = false;
                            }
                        }
                        // If no branch passes, the reroute node's own statement is shown below.
                        if (passed) {
                            ConvoController.getInstance().putState(tag, branch.name);
                            setupConvo(tag);
                            return;
                        }
                    }
                }
                showConvoBox = true;
                // hideActors runs after the statement is added, so the statement label and speaker
                // tag are hidden along with everything else at this point.
                addStatementActor(currentConvo.getString("statement"), convoActor);
                hideActors();
                // Reply buttons are added after 0.5 seconds of stage time by an action on a helper
                // actor, which captures currentConvo for the delayed call.
                SequenceAction delayAddRepliesAction = Actions.sequence(
                		Actions.delay(0.5f),
                		Actions.run(new Runnable(){ 
                		    @Override
                		    public void run() {
                		    	addReplyActors(tag, currentConvo.get("replies"));
                		    } 
                		  })
                		);
                Actor replySetupActor = new Actor();
                replySetupActor.addAction(delayAddRepliesAction);
                stage.addActor(replySetupActor);
            }
        }
    }

    /**
     * Same flow as setupConvo, but for the tag's global conversation: reroutes are written with
     * putGlobalState, and the stage is emptied with clearActors only.
     */
    public void setupGlobalConvo(final String tag) {
    	clearActors();
        String convoActor = tag;
        JsonValue currentGlobalConvo = ConvoController.getInstance().getCurrentGlobalConvo(tag);
        JsonValue preConvoDecision = ConvoController.getInstance().getCurrentGlobalPreConvoDecision(tag);
        if (currentGlobalConvo != null && preConvoDecision != null) {
            if (!currentGlobalConvo.getBoolean("avoid-pre-convo-decision", false)) {
                StoryController.getInstance().setPreConvoDecision(preConvoDecision);
            }
        }
        if (currentGlobalConvo != null)
        {
        	WorldController.getInstance().setLockInput(true);
            if (currentGlobalConvo.getBoolean("is-player-statement", false)) {
                convoActor = "Miguel";
            }
            // Branch evaluation matches setupConvo; a passing branch name is stored as global
            // state before the method recurses.
            if (currentGlobalConvo.getBoolean("reroute-branch", false)) {//reroute convo
                JsonValue decision = currentGlobalConvo.get("decision");
                if (decision != null) {
                    processDecision(decision);
                }
                Map<String, String> playerState = ConvoController.getInstance().getPlayerState();
                JsonValue params = currentGlobalConvo.get("params");
                if (params == null) {
                    return;
                }
                for (int i=0; i<params.size; i++) {//evaluate branches
                    JsonValue branch = params.get(i);
                    boolean passed = true;
                    for (JsonValue condition: branch) {//evaluate conditions
                        if (!condition.getString("value").equalsIgnoreCase(playerState.get(condition.getString("name")))) {
                            passed = false;
                        }
                    }
                    if (passed) {
                        ConvoController.getInstance().putGlobalState(tag, branch.name);
                        setupGlobalConvo(tag);
                        return;
                    }
                }
            }
            showConvoBox = true;
            addStatementActor(currentGlobalConvo.getString("statement"), convoActor);
            hideActors();
            SequenceAction delayAddRepliesAction = Actions.sequence(
            		Actions.delay(0.5f),
            		Actions.run(new Runnable(){ 
            		    @Override
            		    public void run() {
            		    	addReplyActors(tag, currentGlobalConvo.get("replies"));
            		    } 
            		  })
            		);
            Actor replySetupActor = new Actor();
            replySetupActor.addAction(delayAddRepliesAction);
            stage.addActor(replySetupActor);
        }
    }

    /**
     * Shows the modal notice named by actionJson's name. Each content entry is a line with a
     * statement and optional conditions, and lines whose conditions fail are skipped without using
     * a row. If no content exists for that name, nothing changes and the current stage is kept.
     */
    public void setupModalContent(JsonValue actionJson) {
        JsonValue content = ConvoController.getInstance().getModalContent(actionJson.getString("name"));
        final JsonValue followUp = actionJson.get("follow-up");
        if (content != null) {
        	clearActors();
            showModalBox = true;
			WorldController.getInstance().setLockInput(true);
            float contentX = MODAL_CONTENT_X;
            // Rows start 40 below the anchor and step down 30 per shown line, so with an anchor of
            // 500 the shown lines sit at 460, 430 and 400.
            float contentY = MODAL_CONTENT_Y - 40;
            Map<String, String> playerState = ConvoController.getInstance().getPlayerState();
            int lineNumber = 0;
            for (int i=0; i<content.size; i++) {
                //check conditions
                JsonValue conditions = content.get(i).get("conditions");
                boolean conditionFailed = false;
                if (conditions != null) {
                    for (int j=0; j<conditions.size; j++) {
                        JsonValue condition = conditions.get(j);
                        // The value "not-null" passes when the state key is set, and "null" passes
                        // when it is unset. Any other value must equal the state ignoring case,
                        // and the first failure drops the line.
                        if ("not-null".equalsIgnoreCase(condition.asString()) && playerState.get(condition.name) != null) {
                            continue;
                        }
                        if ("null".equalsIgnoreCase(condition.asString()) && playerState.get(condition.name) == null) {
                            continue;
                        }
                        if (!condition.asString().equalsIgnoreCase(playerState.get(condition.name))) {
                            conditionFailed = true;
                            break;
                        }
                    }
                }
                if (!conditionFailed) {
                    Label statement = new Label(content.get(i).getString("statement"), skin, "default");
                    statement.setPosition(contentX, contentY - (lineNumber * 30));
                    stage.addActor(statement);
                    lineNumber++;
                }
            }
            final TextButton replyButton = new TextButton("continue", skin, "default");
            // The button spans four sixths of the map width less 40 (a width of 600 gives 360) and
            // sits at an integer sixth of the window height plus 10.
            replyButton.setWidth(MAP_WIDTH * 4/6 - 40);
            replyButton.setHeight(40);
            replyButton.setPosition(contentX, Gdx.graphics.getHeight() / 6 + 10);
            stage.addActor(replyButton);
            // On continue, the input lock and modal flag are released and the actor list emptied
            // before the follow-up runs. continue-convo opens the target conversation;
            // progress-story advances the story, saves the profile and replaces the screen with a
            // new Play; any other type only closes the modal.
            replyButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                	WorldController.getInstance().setLockInput(false);
                    clearInteractionActors();
                    showModalBox = false;
                    String followUpType = followUp.getString("type");
                    if ("continue-convo".equalsIgnoreCase(followUpType)) {
                        setupConvo(followUp.getString("target"));
                    }
                    else if ("progress-story".equalsIgnoreCase(followUpType)) {
                        ConvoController.getInstance().progressStory();
                        ProfileController.getInstance().saveLatestProfile();
                        ((Game) Gdx.app.getApplicationListener()).setScreen(new Play());
                    }
                }
            });
        }
    }

    /**
     * Shows one line of dialogue: the text at y 80 and, above it at y 106, the speaker tag
     * capitalised and padded with three spaces on each side. Both x positions add the story map
     * offset, and any actors still on the stage are removed first.
     */
    public void addStatementActor(String convoText, String tag) {
    	removeActors();
    	Label statement = new Label(convoText, skin, "default");
        statement.setPosition(convoActorX + StoryController.getInstance().getMapXOffset(), 80);
        stage.addActor(statement);
        convoTag = new Label("   " + capitalizeFirstLetter(tag) + "   ", skin, "convo-tag");
        // The nine-patch is set as the background on the label's style object.
        convoTag.getStyle().background = new NinePatchDrawable(convoTagPatch);
        convoTag.setPosition(convoTagX + StoryController.getInstance().getMapXOffset(), 106);
        convoTag.setHeight(40);
        stage.addActor(convoTag);
    }

    /**
     * Covers the statement area with an invisible button, 110 high and convoActorWidth wide, whose
     * click swaps the statement for the replies. With several replies, each becomes a button
     * stacked down from y 60 in steps of 50 (60, 10, -40 and so on); a single reply is handled in
     * place.
     */
    public void addReplyActors(final String tag, final JsonValue replies) {
        //build invisible text button over the statement area
        TextButton replyButton = new TextButton("", skin, "convo-button-disguise");
        replyButton.setWidth(convoActorWidth);
        replyButton.setHeight(110);
        replyButton.setPosition(convoActorX + StoryController.getInstance().getMapXOffset(), 0);
        stage.addActor(replyButton);
        replyButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                clearInteractionActors();
                removeActors();
                if (replies.size > 1) {
                    for (int i=0; i<replies.size; i++) {
                        final JsonValue reply = replies.get(i);
                        float replyPositionY = 60  - (i * 50);
                        // A plain string reply only advances the dialogue. Its JSON name becomes
                        // the new state, stored as global state when a global conversation is
                        // active for the tag, and the next node is shown.
                        if (reply.type() == JsonValue.ValueType.stringValue) {
                            final TextButton replyButton = new TextButton(reply.asString(), skin, "convo-button");
                            replyButton.setWidth(convoActorWidth);
                            replyButton.setHeight(40);
                            replyButton.setPosition(convoActorX + StoryController.getInstance().getMapXOffset(), replyPositionY);
                            setShowConvoBox(true);
                            stage.addActor(replyButton);
                            replyButton.addListener(new ClickListener() {
                                @Override
                                public void clicked(InputEvent event, float x, float y) {
                                    clearInteractionActors();
                                    if (ConvoController.getInstance().getCurrentGlobalConvo(tag) == null) {
                                        ConvoController.getInstance().putState(tag, reply.name);
                                    } else {
                                        ConvoController.getInstance().putGlobalState(tag, reply.name);
                                    }
                                    setupConvo(tag);
                                }
                            });
                        }
                        else {
                            // Object replies hold their text under "reply" and may carry decision,
                            // action and end. State is written before the decision and action run,
                            // and end releases input instead of opening the next node.
                            final TextButton replyButton = new TextButton(reply.getString("reply"), skin, "convo-button");
                            replyButton.setWidth(convoActorWidth);
                            replyButton.setHeight(40);
                            replyButton.setPosition(convoActorX + StoryController.getInstance().getMapXOffset(), replyPositionY);
                            setShowConvoBox(true);
                            stage.addActor(replyButton);
                            replyButton.addListener(new ClickListener() {
                                @Override
                                public void clicked(InputEvent event, float x, float y) {
                                    clearInteractionActors();
                                    if (ConvoController.getInstance().getCurrentGlobalConvo(tag) == null) {
                                        ConvoController.getInstance().putState(tag, reply.name);
                                    } else {
                                        ConvoController.getInstance().putGlobalState(tag, reply.name);
                                    }
                                    if (reply.get("decision") != null) {
                                        processDecision(reply.get("decision"));
                                    }
                                    if (reply.get("action") != null) {
                                        processAction(reply.get("action"));
                                    }
                                    // Without end, an action's modal follow-up takes over from
                                    // the next node.
                                    if (reply.getBoolean("end", false)) {
                                        WorldController.getInstance().setLockInput(false);
                                    } else if (reply.get("action") == null) {
                                        setupConvo(tag);
                                    }
                                }
                            });
                        }
                    }
                }
                else
                {
                    // A single reply is shown as the next statement rather than offered as a
                    // choice.
                    JsonValue reply = replies.get(0);
                    if (reply.type() == JsonValue.ValueType.stringValue) {
                        // A string reply is spoken by the player speaker, and a full-width
                        // disguised button then advances to the next node.
                        addStatementActor(reply.asString(), "Miguel");
                        TextButton replyButton = new TextButton("", skin, "convo-button-disguise");
                        replyButton.setWidth(MAP_WIDTH);
                        replyButton.setHeight(110);
                        replyButton.setPosition(convoTagX + StoryController.getInstance().getMapXOffset(), 0);
                        stage.addActor(replyButton);
                        setShowConvoBox(true);
                        replyButton.addListener(new ClickListener() {
                            @Override
                            public void clicked(InputEvent event, float x, float y) {
                                clearInteractionActors();
                                if (ConvoController.getInstance().getCurrentGlobalConvo(tag) == null) {
                                    ConvoController.getInstance().putState(tag, reply.name);
                                } else {
                                    ConvoController.getInstance().putGlobalState(tag, reply.name);
                                }
                                setupConvo(tag);
                            }
                        });
                    }
                    else
                    {
                        clearInteractionActors();
                        // With continue set, the reply is applied at once without showing
                        // anything. Here the decision and action run before the state is written,
                        // unlike in the clicked cases.
                        if (reply.getBoolean("continue", false)) {
                            if (reply.get("decision") != null) {
                                processDecision(reply.get("decision"));
                            }
                            if (reply.get("action") != null) {
                                processAction(reply.get("action"));
                            }
                            if (ConvoController.getInstance().getCurrentGlobalConvo(tag) == null) {
                                ConvoController.getInstance().putState(tag, reply.name);
                            } else {
                                ConvoController.getInstance().putGlobalState(tag, reply.name);
                            }
                            if (reply.getBoolean("end", false)) {
                                WorldController.getInstance().setLockInput(false);
                            } else if (reply.get("action") == null) {
                                setupConvo(tag);
                            }
                        }
                        else {
                            // Otherwise the reply text is shown under reply-actor, which defaults
                            // to the player speaker, and the reply is applied when the text is
                            // clicked.
                            String replyActor = reply.getString("reply-actor", "Miguel");
                            addStatementActor(reply.getString("reply"), replyActor);
                            TextButton replyButton = new TextButton("", skin, "convo-button-disguise");
                            replyButton.setWidth(MAP_WIDTH);
                            replyButton.setHeight(110);
                            replyButton.setPosition(convoTagX + StoryController.getInstance().getMapXOffset(), 0);
                            stage.addActor(replyButton);
                            setShowConvoBox(true);
                            replyButton.addListener(new ClickListener() {
                                @Override
                                public void clicked(InputEvent event, float x, float y) {
                                    clearInteractionActors();
                                    if (ConvoController.getInstance().getCurrentGlobalConvo(tag) == null) {
                                        ConvoController.getInstance().putState(tag, reply.name);
                                    } else {
                                        ConvoController.getInstance().putGlobalState(tag, reply.name);
                                    }
                                    if (reply.get("decision") != null) {
                                        processDecision(reply.get("decision"));
                                    }
                                    // When an action is present, neither the end unlock nor the
                                    // next node happens here; the action's modal follow-up takes
                                    // over.
                                    if (reply.get("action") != null) {
                                        processAction(reply.get("action"));
                                    }
                                    else if (reply.getBoolean("end", false)) {
                                        WorldController.getInstance().setLockInput(false);
                                    }
                                    else {
                                        setupConvo(tag);
                                    }
                                }
                            });
                        }
                    }

                }
            }
        });
    }

    /**
     * Accepts either one decision object or an array of them, and applies an array in order.
     */
    public void processDecision(JsonValue decisionJson) {
        if (decisionJson.type() == JsonValue.ValueType.array) {
            for (int i=0; i<decisionJson.size; i++) {
                processSingleDecision(decisionJson.get(i));
            }
        }
        else {//single decision
            processSingleDecision(decisionJson);
        }
    }

    /**
     * Dispatches one decision by its type, ignoring case; an unknown type does nothing. Types that
     * read a params object fail with NullPointerException when params is absent.
     */
    public void processSingleDecision(JsonValue decisionJson) {
        String decisionType = decisionJson.getString("type");
        ConvoController convoController = ConvoController.getInstance();
        if ("progress-story".equalsIgnoreCase(decisionType)) {
            StoryController.getInstance().progressStory(decisionJson.getString("target"));
        }
        else if ("change-state".equalsIgnoreCase(decisionType)) {
            JsonValue params = decisionJson.get("params");
            convoController.putState(params.getString("target"), params.getString("state"));
        }
        else if ("change-global-state".equalsIgnoreCase(decisionType)) {
            JsonValue params = decisionJson.get("params");
            convoController.putGlobalState(params.getString("target"), params.getString("state"));
        }
        else if ("process-external-state-change".equalsIgnoreCase(decisionType)) {
            convoController.processExternalStateChange(decisionJson.getString("target"));
        }
        else if ("save-player-state".equalsIgnoreCase(decisionType)) {
            JsonValue params = decisionJson.get("params");
            convoController.putPlayerState(params.getString("target"), params.getString("state"));
            convoController.processExternalStateChange("save-player-state");
        }
        else if  ("save-player-state-no-external-check".equalsIgnoreCase(decisionType)) {
            JsonValue params = decisionJson.get("params");
            convoController.putPlayerState(params.getString("target"), params.getString("state"));
        }
        else if ("load-common-convo".equalsIgnoreCase(decisionType)) {
            // Rebuilds the whole stage for the target tag before any later decisions in the same
            // array run.
            setupConvo(decisionJson.getString("target"));
        }

        else if ("move-npc-init".equalsIgnoreCase(decisionType)) {
            StoryController.getInstance().moveNPCInit();
        }
        else if ("save-map-state".equalsIgnoreCase(decisionType)) {
            JsonValue params = decisionJson.get("params");
            StoryController.getInstance().saveMapState(params.getString("name"),params.getString("state"));
        }
        else if ("calculate-dynamic-state".equalsIgnoreCase(decisionType)) {
            StoryController.getInstance().calculateDynamicState();
        }
        else if ("make-static-object-walkable".equalsIgnoreCase(decisionType)) {
            // The state flag defaults to false, so a missing flag makes the object unwalkable.
            StaticNonPlayerObject staticObject = WorldController.getInstance().getStaticObjects().get(decisionJson.get("params").getString("target"));
            if (decisionJson.get("params").getBoolean("state", false)) {
                WorldController.getInstance().setStaticWalkable(staticObject);
            }
            else {
                WorldController.getInstance().setStaticUnwalkable(staticObject);
            }
        }
        else if ("continue-global-convo".equalsIgnoreCase(decisionType)) {
            JsonValue params = decisionJson.get("params");
            convoController.putGlobalState(params.getString("target"), params.getString("state"));
            setupGlobalConvo(params.getString("target"));
        }
        else if("force-player-position".equalsIgnoreCase(decisionType)) {
            JsonValue params = decisionJson.get("params");
            Player.getInstance().setPosition(params.getFloat("position-x"), params.getFloat("position-y"));
        }
        else if ("switch-animation-player".equalsIgnoreCase(decisionType)) {
            Player.getInstance().setCurrentAnimation(decisionJson.getString("value"));
        }
        else if ("switch-animation".equalsIgnoreCase(decisionType)) {
        	NonPlayerObject nonPlayerObject = WorldController.getInstance().getNonPlayerObjects().get(decisionJson.get("params").getString("target"));
            nonPlayerObject.setCurrentAnimation(decisionJson.get("params").getString("value"));
        }
        else if ("continue-convo".equalsIgnoreCase(decisionType)) {
            setupGlobalConvo(decisionJson.getString("target"));
        }
        else if ("player-stat".equalsIgnoreCase(decisionType)) {
            JsonValue params = decisionJson.get("params");
            Stat stat = ProfileController.getInstance().getProfile().getStats().get(params.getString("target"));
            int currentValue = stat.getValue();
            if ("add".equalsIgnoreCase(params.getString("operation"))) {
                stat.setValue(currentValue + Integer.valueOf(params.getString("value")));
                // Puts the same changed Stat object back under its key.
                ProfileController.getInstance().getProfile().getStats().put(params.getString("target"), stat);
            }
            else if ("subtract".equalsIgnoreCase(params.getString("operation"))) {
                stat.setValue(currentValue + -Integer.valueOf(params.getString("value")));
                ProfileController.getInstance().getProfile().getStats().put(params.getString("target"), stat);
            }
        }
    }

    /**
     * Both known action types open a modal through setupModalContent, and other types are ignored.
     */
    public void processAction(JsonValue actionJson) {
        //action types :
        // show-modal-notice
        // end-scene
        String actionType = actionJson.getString("type");
        ConvoController.getInstance();
        if ("show-modal-notice".equalsIgnoreCase(actionType)) {
            setupModalContent(actionJson);
        }
        if ("end-scene".equalsIgnoreCase(actionType)) {
            setupModalContent(actionJson);
        }
    }

    /**
     * Changes visibility only; the actors stay on the stage and keep their listeners.
     */
    public void showActors() {
        Array<Actor> actors = stage.getActors();
        for (Actor actor : actors) {
            actor.setVisible(true);
        }
    }

    public void hideActors() {
        Array<Actor> actors = stage.getActors();
        for (Actor actor : actors) {
            actor.setVisible(false);
        }
    }
    
    /**
     * Empties the actor array and then clears the stage's root group as well. convoTag is detached
     * from whatever parent it still has.
     */
    public void clearActors() {
        stage.getActors().clear();
        stage.clear();
        if (convoTag != null) {
        	convoTag.remove();
        }
    }
    
    /**
     * Calls remove on each actor in the stage's actor array, detaching it from its parent.
     */
    public void removeActors() {
        Array<Actor> actors = stage.getActors();
        for (Actor actor : actors) {
            actor.remove();
        }
    }
    
    /**
     * Empties the stage's actor array directly and hides the dialogue box, leaving the modal flag
     * as it is.
     */
    public void clearInteractionActors() {
        stage.getActors().clear();
        showConvoBox = false;
    }

    public boolean isShowConvoBox() {
        return showConvoBox;
    }

    public void setShowConvoBox(boolean showConvoBox) {
        this.showConvoBox = showConvoBox;
    }

    public boolean isShowModalBox() {
        return showModalBox;
    }

    public void setShowModalBox(boolean showModalBox) {
        this.showModalBox = showModalBox;
    }

    public Skin getSkin() {
        return skin;
    }

    /**
     * Affects only widgets built later from the shared skin.
     */
    public void setSkin(Skin skin) {
        this.skin = skin;
    }

    /**
     * Upper-cases only the first character, so "guard" becomes "Guard". An empty string is
     * returned as is, and null throws NullPointerException.
     */
    public String capitalizeFirstLetter(String original){
        return original.length() == 0 ? original : original.substring(0, 1).toUpperCase() + original.substring(1);
    }
}
