/*
 * Keeps one shared registry that maps string keys to AnimationEntity objects; getInstance creates
 * it on first use. Callers register entities with addAnimation, look them up by key, and
 * disposeTextures releases every registered entity's sheet.
 */
package com.eldetix.rt.controllers;

import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.physics.box2d.World;
import com.eldetix.rt.entities.AnimationEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AnimationController {

    private static AnimationController instance;

    private HashMap<String, AnimationEntity> animationEntities;

    private AnimationController() {
        animationEntities = new HashMap<>();
    }

    public static AnimationController getInstance() {
        if (instance == null) {
            instance = new AnimationController();
        }
        return instance;
    }

    /**
     * Replaces the shared instance with a new, empty registry; neither argument is read, so
     * entities added before are no longer reachable.
     */
    public static void setInstance(World physicsWorld, TiledMap tiledMap) {
        instance = new AnimationController();
    }

    public void addAnimation(String key, AnimationEntity animationEntity) {
        // A repeated key replaces the earlier entity.
        animationEntities.put(key, animationEntity);
    }

    public AnimationEntity getAnimationEntityByKey(String key) {
        // Returns null for a key that was never added.
        return animationEntities.get(key);
    }

    public void disposeTextures() {
        Iterator<Map.Entry<String, AnimationEntity>> entries = animationEntities.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, AnimationEntity> entry = entries.next();
            // Entries stay in the map after their sheets are disposed.
            entry.getValue().getSheet().dispose();
        }
    }
}
