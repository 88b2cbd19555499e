package com.eldetix.rt.entities;

/**
 *   -----------------------------------------
 *   ***NON-PLAYER-OBJECT BUTTON OFFSET CLASS***
 *   -----------------------------------------
 *
 *  This class has the sole job of holding  coordinate (X,Y) values
 *  that are for deciding where on the screen the button that will Interact
 *  with thid Non-Play-Object (NPO) is located
 */
public class InteractOffset {


    private int buttonX1Offset; // X offset for Interact position 1
    private int buttonY1Offset; // Y offset for Interact position 1
    private int buttonX2Offset; // X offset for Interact position 2
    private int buttonY2Offset; // Y offset for Interact position 2



    /**
     * All four offsets start at zero, which places the button on the object itself.
     */
    public InteractOffset(){
        this.buttonX1Offset = 0;
        this.buttonX2Offset = 0;
        this.buttonY1Offset = 0;
        this.buttonY2Offset = 0;
    }
    /**
     * Argument order is X1, X2, Y1, Y2, not the X/Y pairs; swapping them silently misplaces the
     * buttons.
     */
    public  InteractOffset(int buttonX1Offset, int buttonX2Offset, int buttonY1Offset, int buttonY2Offset){
        this.buttonX1Offset = buttonX1Offset;
        this.buttonX2Offset = buttonX2Offset;
        this.buttonY1Offset = buttonY1Offset;
        this.buttonY2Offset = buttonY2Offset;
    }
    public int getButtonX1Offset() {
        return buttonX1Offset;
    }
    public int getButtonX2Offset() {
        return buttonX2Offset;
    }
    public int getButtonY1Offset() {
        return buttonY1Offset;
    }
    public int getButtonY2Offset() {
        return buttonY2Offset;
    }
    public void setButtonX1Offset(int buttonX1Offset) {
        this.buttonX1Offset = buttonX1Offset;
    }
    public void setButtonX2Offset(int buttonX2Offset) {
        this.buttonX2Offset = buttonX2Offset;
    }
    public void setButtonY1Offset(int buttonY1Offset) {
        this.buttonY1Offset = buttonY1Offset;
    }
    public void setButtonY2Offset(int buttonY2Offset) {
        this.buttonY2Offset = buttonY2Offset;
    }
}

// end class InteractOffset
