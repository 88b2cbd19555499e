/*
 * Wraps one OrthographicCamera in a shared instance and uses it to convert points between world
 * and screen coordinates. setInstance must run before getInstance, which returns null until then.
 * The screen viewport fields are used only by convertScreenToWorld's unproject call, while
 * convertWorldToScreen calls project without them. The world width and height are only stored and
 * returned here.
 */
package com.eldetix.rt.controllers;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

public class CameraController {

    private OrthographicCamera camera;
    private static CameraController instance;


    private float viewportScreenX;
    private float viewportScreenY;
    private float viewportScreenWidth;
    private float viewportScreenHeight;
    private float viewportWorldWidth;
    private float viewportWorldHeight;

    private CameraController(OrthographicCamera inCamera) {
        camera = inCamera;
        viewportScreenX = 0;
        viewportScreenY = 0;
        // Screen and world sizes both start at 600 by 450 until setViewportParams or the setters
        // change them.
        viewportScreenWidth = 600;
        viewportScreenHeight = 450;
        viewportWorldWidth = 600;
        viewportWorldHeight = 450;
    }

    public static void setInstance(OrthographicCamera inCamera) {
        instance = new CameraController(inCamera);
    }


    public static CameraController getInstance() {
        return instance;
    }

    public Vector2 convertWorldToScreen(float worldX, float worldY) {
        // The point is placed at depth 0 for projection.
        Vector3 touch = new Vector3(worldX, worldY, 0);
        // Uses libGDX's project without viewport arguments, so the whole screen is the viewport
        // and the returned y is measured from the bottom edge.
        camera.project(touch);
        return new Vector2(touch.x, touch.y);
    }

    public Vector2 convertScreenToWorld(float screenX, float screenY) {
        Vector3 touch = new Vector3(screenX, screenY, 0);
        // libGDX unproject takes screenY from the top edge, as touch input reports it. It removes
        // the viewport offset and scales by its size. With the defaults, screen x 300 lands at the
        // horizontal centre of the camera's view.
        camera.unproject(touch, viewportScreenX, viewportScreenY, viewportScreenWidth, viewportScreenHeight);
        return new Vector2(touch.x, touch.y);
    }

    public OrthographicCamera getCamera() {
        return camera;
    }

    /**
     * Sets all six values in one call. Only the four screen values change convertScreenToWorld's
     * result.
     */
    public void setViewportParams(float viewportScreenX,
                       float viewportScreenY,
                       float viewportScreenWidth,
                       float viewportScreenHeight,
                       float viewportWorldWidth,
                       float viewportWorldHeight) {
        this.viewportScreenX = viewportScreenX;
        this.viewportScreenY = viewportScreenY;
        this.viewportScreenWidth = viewportScreenWidth;
        this.viewportScreenHeight = viewportScreenHeight;
        this.viewportWorldWidth = viewportWorldWidth;
        this.viewportWorldHeight = viewportWorldHeight;
    }

    public float getViewportScreenX() {
        return viewportScreenX;
    }

    public float getViewportScreenY() {
        return viewportScreenY;
    }

    public float getViewportScreenWidth() {
        return viewportScreenWidth;
    }

    public float getViewportScreenHeight() {
        return viewportScreenHeight;
    }

    public void setViewportScreenX(float viewportScreenX) {
        this.viewportScreenX = viewportScreenX;
    }

    public void setViewportScreenY(float viewportScreenY) {
        this.viewportScreenY = viewportScreenY;
    }

    public void setViewportScreenWidth(float viewportScreenWidth) {
        this.viewportScreenWidth = viewportScreenWidth;
    }

    public void setViewportScreenHeight(float viewportScreenHeight) {
        this.viewportScreenHeight = viewportScreenHeight;
    }

    public float getViewportWorldWidth() {
        return viewportWorldWidth;
    }

    public float getViewportWorldHeight() {
        return viewportWorldHeight;
    }

    public void setViewportWorldWidth(float viewportWorldWidth) {
        this.viewportWorldWidth = viewportWorldWidth;
    }

    public void setViewportWorldHeight(float viewportWorldHeight) {
        this.viewportWorldHeight = viewportWorldHeight;
    }
}
