/*
 * Holds one user record as parsed from JSON by Gson, with most flags and dates kept as raw strings
 * rather than booleans or dates. Through ObjetoPoi a user can also be placed as a point: xCoord
 * and yCoord parse the first two entries of the last position's coordinate list, and the extra
 * getters expose that position's date, the hash and the anonymity flag. Every getter returns its
 * field as is, so a key missing from the JSON yields null.
 */
package com.welmeria.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Java serialization of a User also writes img, oauth, lastPosition and groups, so those field
 * types must be serializable for it to succeed.
 */
public class User implements Serializable, ObjetoPoi {

	/**
	 * The annotation, not the field name, sets the JSON key, so renaming a field here keeps the
	 * wire format; username, password, avatar and groupsAttendingTo differ from their field names.
	 */
	@SerializedName("username")
	private String userName;
	@SerializedName("email")
	private String email;
	@SerializedName("regDate")
	private String regDate;
	@SerializedName("emailConfirmed")
	private String emailConfirmed;
	@SerializedName("startVisible")
	private String startVisible;
	@SerializedName("visible")
	private String visible;
	@SerializedName("hash")
	private String hash;
	@SerializedName("language")
	private String language;
	@SerializedName("password")
	private String pass;
	@SerializedName("gender")
	private String gender;
	@SerializedName("birthday")
	private String birthday;
	@SerializedName("avatar")
	private Media img;
	@SerializedName("oauth")
	private UserOauthToken oauth;
	@SerializedName("lastPosition")
	private LastPosition lastPosition;
	/**
	 * Filled from the groupsAttendingTo array; it stays null, not empty, when the key is absent.
	 */
	@SerializedName("groupsAttendingTo")
	private ArrayList<String> groups;
	@SerializedName("canSeeMe")
	private String canSeeMe;
	@SerializedName("canChat")
	private String canChat;
	@SerializedName("isAnonymous")
	private String isAnonymous;
	@SerializedName("pairGroup")
	private String pairGroup;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getRegDate() {
		return regDate;
	}

	public void setRegDate(String regDate) {
		this.regDate = regDate;
	}

	public String getEmailConfirmed() {
		return emailConfirmed;
	}

	public void setEmailConfirmed(String emailConfirmed) {
		this.emailConfirmed = emailConfirmed;
	}

	public String getStartVisible() {
		return startVisible;
	}

	public void setStartVisible(String startVisible) {
		this.startVisible = startVisible;
	}

	public String getVisible() {
		return visible;
	}

	public void setVisible(String visible) {
		this.visible = visible;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public Media getImg() {
		return img;
	}

	public void setImg(Media img) {
		this.img = img;
	}

	public UserOauthToken getOauth() {
		return oauth;
	}

	public LastPosition getLastPosition() {
		return lastPosition;
	}

	public void setLastPosition(LastPosition lastPosition) {
		this.lastPosition = lastPosition;
	}

	public ArrayList<String> getGroups() {
		return groups;
	}

	public void setGroups(ArrayList<String> groups) {
		this.groups = groups;
	}

	public String getCanSeeMe() {
		return canSeeMe;
	}

	public void setCanSeeMe(String canSeeMe) {
		this.canSeeMe = canSeeMe;
	}

	public String getCanChat() {
		return canChat;
	}

	public void setCanChat(String canChat) {
		this.canChat = canChat;
	}

	public String getIsAnonymous() {
		return isAnonymous;
	}

	public void setIsAnonymous(String isAnonymous) {
		this.isAnonymous = isAnonymous;
	}

	public void setOauth(UserOauthToken oauth) {
		this.oauth = oauth;
	}

	public String getPairGroup() {
		return pairGroup;
	}

	public void setPairGroup(String pairGroup) {
		this.pairGroup = pairGroup;
	}

	/**
	 * Needs lastPosition set and its coordinate list holding at least two numeric strings,
	 * otherwise this throws a null pointer, index or number format exception. For coordinates
	 * ["40.5", "-3.7"] it returns 40.5f here and -3.7f from yCoord.
	 */
	@Override
	public float xCoord() {
		return Float.parseFloat(lastPosition.getCoordinates().get(0));
	}

	@Override
	public float yCoord() {
		return Float.parseFloat(lastPosition.getCoordinates().get(1));
	}

	@Override
	public String name() {
		return userName;
	}

	/**
	 * Reads lastPosition, so it throws on a user without one, unlike extra2 and extra3.
	 */
	@Override
	public String extra1() {
		return lastPosition.getRegDate();
	}

	@Override
	public String extra2() {
		return hash;
	}

	@Override
	public String extra3() {
		return isAnonymous;
	}

	/**
	 * The same constant 0 for every User, whatever its fields hold.
	 */
	@Override
	public int type() {
		return 0;
	}
}
