/*
 * Plain mutable bean for the one local user; each field keeps its Java default, 0 or null, until
 * its setter runs, and nothing here checks or derives values.
 */
package com.dradeto.bhappy.entity;

/**
 * The local user, one USER row: e-mail as user name, names, picture path, server guid and the
 * Facebook id when signed in with Facebook.
 */
public class User {

	/**
	 * The local row key, separate from guid, which identifies the user on the server.
	 */
	private long id;
	private String userName;
	private String firstName;
	private String lastName;
	private String location;
	private int points;
	private String image;
	private String guid;
	/**
	 * Stays null unless a setter gives it a value, so a null here tells callers that no Facebook
	 * id is known.
	 */
	private String fbUserId;

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public void setPoints(int points) {
		this.points = points;
	}
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public String getGuid() {
		return guid;
	}
	public void setGuid(String guid) {
		this.guid = guid;
	}
	public String getFbUserId() {
		return fbUserId;
	}
	public void setFbUserId(String fbUserId) {
		this.fbUserId = fbUserId;
	}

}
