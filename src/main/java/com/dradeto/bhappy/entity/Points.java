/*
 * Holds three counters read together by the menu: happiness points, unlocked badges and proposals.
 */
package com.dradeto.bhappy.entity;

public class Points {

	private int pointsHappiness;
	private int unlockedBadges;
	private int proposals;
	/**
	 * getPoints and setPoints read and write pointsHappiness.
	 */
	public int getPoints() {
		return pointsHappiness;
	}
	public void setPoints(int pointsHappiness) {
		this.pointsHappiness = pointsHappiness;
	}
	public int getUnlockedBadges() {
		return unlockedBadges;
	}
	public int getProposals() {
		return proposals;
	}
	public void setUnlockedBadges(int unlockedBadges) {
		this.unlockedBadges = unlockedBadges;
	}
	public void setProposals(int proposals) {
		this.proposals = proposals;
	}

}
