/*
 * Mutable bean for one happy pack, holding the server id, display texts and drawable names, lock,
 * bought and free state, prices and two store ids, with a getter and setter per field and no
 * validation.
 */
package com.dradeto.bhappy.entity;

/**
 * One HAPPY_PACK row. The image paths are drawable names. happyPackPriceLocale is the price the
 * store gives for storeId; it is not stored and stays NaN until the store has answered.
 */
public class HappyPack {

	private long id;
	/**
	 * Server-side id, kept apart from id, the local row key that the database insert returns in
	 * BadgesTest.
	 */
	private long idServer;
	private String name;
	private String type;
	private String imagePath;
	private String imageLockPath;
	private String imageUnlockPath;
	private int requiredPoints;
	private boolean locked;
	/**
	 * locked, bought and free are separate flags. In BadgesTest a paid pack that is bought earns
	 * the buyer badge, while bronze, silver and gold count packs unlocked without being bought:
	 * with five locked paid packs and the fifth bought, two unlocked give bronze, three silver and
	 * four gold.
	 */
	private boolean bought;
	private boolean free;
	/**
	 * Set by callers and never derived from happyPackPriceLocale, or the other way round.
	 */
	private float price;
	private String storeId;
	private String storeIdFree;
	/**
	 * NaN never equals anything, itself included, so test for the unset state with Float.isNaN,
	 * not with ==.
	 */
	private float happyPackPriceLocale = Float.NaN;

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getIdServer() {
		return idServer;
	}
	public void setIdServer(long idServer) {
		this.idServer = idServer;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getImagePath() {
		return imagePath;
	}
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
	public String getImageLockPath() {
		return imageLockPath;
	}
	public void setImageLockPath(String imageLockPath) {
		this.imageLockPath = imageLockPath;
	}
	public String getImageUnlockPath() {
		return imageUnlockPath;
	}
	public void setImageUnlockPath(String imageUnlockPath) {
		this.imageUnlockPath = imageUnlockPath;
	}
	public int getRequiredPoints() {
		return requiredPoints;
	}
	public void setRequiredPoints(int requiredPoints) {
		this.requiredPoints = requiredPoints;
	}
	public boolean isLocked() {
		return locked;
	}
	public void setLocked(boolean locked) {
		this.locked = locked;
	}
	public boolean isBought() {
		return bought;
	}
	public void setBought(boolean bought) {
		this.bought = bought;
	}
	public boolean isFree() {
		return free;
	}
	public void setFree(boolean free) {
		this.free = free;
	}
	public float getPrice() {
		return price;
	}
	public void setPrice(float price) {
		this.price = price;
	}
	public String getStoreId() {
		return storeId;
	}
	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}
	public String getStoreIdFree() {
		return storeIdFree;
	}
	public void setStoreIdFree(String storeIdFree) {
		this.storeIdFree = storeIdFree;
	}
	public float getHappyPackPriceLocale() {
		return happyPackPriceLocale;
	}
	public void setHappyPackPriceLocale(float happyPackPriceLocale) {
		this.happyPackPriceLocale = happyPackPriceLocale;
	}

}
