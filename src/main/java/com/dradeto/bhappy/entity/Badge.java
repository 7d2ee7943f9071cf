/*
 * Plain bean for one badge, holding an id, three texts, an unlocked flag, one shared flag per
 * network and two image ids, each set through a setter with no checks.
 */
package com.dradeto.bhappy.entity;

import java.io.Serializable;

/**
 * One BADGE row. Serializable because it travels to BadgesDetailActivity as an intent extra.
 * The image ids are drawable resource ids.
 */
public class Badge implements Serializable {

	/**
	 * Java serialization checks this number when reading a Badge back, and a mismatch makes
	 * reading it fail.
	 */
	private static final long serialVersionUID = 1L;

	private long id;
	private String name;
	private String title;
	private String description;
	/**
	 * BadgesTest reads this flag through getAllBadges after checkBadgesRules to confirm that each
	 * badge the rules return was also stored as unlocked.
	 */
	private boolean unlocked;
	/**
	 * The two shared flags are independent: sharing on one network leaves the other as it was, and
	 * BadgesTest counts a badge shared on both networks as one shared item towards social_crazy.
	 */
	private boolean sharedOnFacebook;
	private boolean sharedOnTwitter;
	/**
	 * BadgesTest identifies badges by this small image id, and its names come from this id's
	 * resource entry name.
	 */
	private int imageResourceId;
	private int imageBigResourceId;

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public boolean isUnlocked() {
		return unlocked;
	}
	public void setUnlocked(boolean unlocked) {
		this.unlocked = unlocked;
	}
	public boolean isSharedOnFacebook() {
		return sharedOnFacebook;
	}
	public void setSharedOnFacebook(boolean sharedOnFacebook) {
		this.sharedOnFacebook = sharedOnFacebook;
	}
	public boolean isSharedOnTwitter() {
		return sharedOnTwitter;
	}
	public void setSharedOnTwitter(boolean sharedOnTwitter) {
		this.sharedOnTwitter = sharedOnTwitter;
	}
	public int getImageResourceId() {
		return imageResourceId;
	}
	public void setImageResourceId(int imageResourceId) {
		this.imageResourceId = imageResourceId;
	}
	public int getImageBigResourceId() {
		return imageBigResourceId;
	}
	public void setImageBigResourceId(int imageBigResourceId) {
		this.imageBigResourceId = imageBigResourceId;
	}

}
