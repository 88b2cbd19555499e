package com.eldetix.rt.entities;

/**
 * User data of a map object's physics body: the object's name and its type ("static" or
 * "movable"), which tell a tap query which object was hit.
 */
public class ObjectMeta {

	private String name;
	private String type;

	public ObjectMeta(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}
}
