/*
 * Serializable value object for one proposal. It holds a type, two descriptions (proposalDesc and
 * proposalDescEN), creation and finish dates, an hour string, points, a local id, a serverId with
 * its synced flag, and calendar fields. Beyond the accessors it derives display values: a
 * zero-padded day, a string resource for the zero-based month, and a toString that reduces the
 * type to DONE or PENDING.
 */
package com.dradeto.bhappy.entity;

import com.dradeto.bhappy.R;

import java.io.Serializable;
import java.util.Date;

public class ProposalEntry implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public enum ProposalType {
		TODAY,
		DONE,
		PENDING, 
		OTHER;

	};

	private long id;
	private ProposalType type;
	private String proposalDesc;
	private String proposalDescEN;
	private Date creationDate;
	private Date finishDate;
	private String hour;
	private int points;
	//This is the id on the server when it has been synchronized
	private long serverId;
	
	/**
	 * synced, isFree and isForToday default to false until set.
	 */
	private boolean synced;
	private boolean isFree;
	private boolean isForToday;
	
	
	
	/**
	 * week, monthDay and month start at 1, while year stays null until setYear is called.
	 */
	private Integer week = 1;
	private Integer monthDay = 1;
	//Base 0
	private Integer month = 1;
	private Integer year;

	public ProposalEntry() {
	
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public ProposalType getType() {
		return type;
	}

	public void setType(ProposalType type) {
		this.type = type;
	}

	public String getProposalDesc() {
		return proposalDesc;
	}

	public String getProposalDescEN() {
		return proposalDescEN;
	}

	public void setProposalDesc(String proposalDesc) {
		this.proposalDesc = proposalDesc;
	}

	public void setProposalDescEN(String proposalDescEN) {
		this.proposalDescEN = proposalDescEN;
	}

	/**
	 * Unlike getMonthDayStr, this returns the day without padding, so 7 gives "7".
	 */
	public String getMonthDayString() {
		return String.valueOf(this.monthDay);
	}

	public Integer getMonthDay() {
		return monthDay;
	}

	/**
	 * Pads single-digit days to two characters: 7 gives "07", and 12 stays "12".
	 */
	public String getMonthDayStr() {
		String result = String.valueOf(this.monthDay);
		if (result.length() == 1) {
			result = "0" + result;
		}
		return result;
	}

	public void setMonthDay(Integer monthDay) {
		this.monthDay = monthDay;
	}

	/**
	 * Maps the zero-based month to its resource: 0 gives month_01 and 2 gives month_03. Any value
	 * outside 0..11 keeps the initial month_01.
	 */
	public int getMonthStringRes() {
		int monthStringRes = R.string.month_01;

		switch (this.month) {
		case 0:
			monthStringRes = R.string.month_01;
			break;
		case 1:
			monthStringRes = R.string.month_02;
			break;
		case 2:
			monthStringRes = R.string.month_03;
			break;
		case 3:
			monthStringRes = R.string.month_04;
			break;
		case 4:
			monthStringRes = R.string.month_05;
			break;
		case 5:
			monthStringRes = R.string.month_06;
			break;
		case 6:
			monthStringRes = R.string.month_07;
			break;
		case 7:
			monthStringRes = R.string.month_08;
			break;
		case 8:
			monthStringRes = R.string.month_09;
			break;
		case 9:
			monthStringRes = R.string.month_10;
			break;
		case 10:
			monthStringRes = R.string.month_11;
			break;
		case 11:
			monthStringRes = R.string.month_12;
			break;
		}// switch

		return monthStringRes;
	}

	public Integer getMonth() {
		return month;
	}

	public void setMonth(Integer month) {
		this.month = month;
	}

	public Integer getYear() {
		return year;
	}

	public void setYear(Integer year) {
		this.year = year;
	}

	public String getHour() {
		return hour;
	}

	public void setHour(String hour) {
		this.hour = hour;
	}

	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
	}

	public long getServerId() {
		return serverId;
	}

	public void setServerId(long serverId) {
		this.serverId = serverId;
	}

	public void setIsFree(boolean isFree) {
		this.isFree = isFree;
	}
	
	public boolean getIsFree() {
		return isFree;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public Date getFinishDate() {
		return finishDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public void setFinishDate(Date finishDate) {
		this.finishDate = finishDate;
	}

	public Integer getWeek() {		
		return week;
	}

	public void setWeek(Integer week) {
		this.week = week;
	}
	
	/**
	 * To show adequate list if it's today proposal or not
	 */
	@Override
	public String toString() {
		// Both branches return DONE only when type is DONE and PENDING for every other type
		// (TODAY, PENDING, OTHER), whatever isForToday holds.
		if(this.isForToday && type.compareTo(ProposalType.DONE) != 0)
			return ProposalType.PENDING.name();
		else
			return (type.compareTo(ProposalType.DONE) == 0)?type.name():ProposalType.PENDING.name();
	}

	public boolean isForToday() {
		return isForToday;
	}

	public void setForToday(boolean isForToday) {
		this.isForToday = isForToday;
	}

	public boolean getSynced() {
		return synced;
	}

	public void setSynced(boolean synced) {
		this.synced = synced;
	}
	
	

}
