package com.eldetix.rt.entities;

/**
 * One player stat of the saved profile: its key, its value, and where its corner label sits
 * (position and margin from the right edge).
 */
public class Stat {

	private String key;
	private int value;
	private int position;
	private int marginRight;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getMarginRight() {
		return marginRight;
	}

	public void setMarginRight(int marginRight) {
		this.marginRight = marginRight;
	}
}
