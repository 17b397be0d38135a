/*
 * Holds a chat group as carried in push payloads and parsed by Gson, together with client-side
 * state such as colour, unread count and sound preference. Through ObjetoFilter it offers the hash
 * as id and the name as display name, with both extra values always null. Fields are plain data
 * with getters and setters; nothing here checks or derives values.
 */
package com.welmeria.app.push;

import com.welmeria.app.model.Media;
import com.welmeria.app.model.ObjetoFilter;
import com.welmeria.app.model.User;
import com.google.gson.annotations.SerializedName;

public class PushGroup implements ObjetoFilter {
	@SerializedName("hash")
	private String hash;
	@SerializedName("name")
	private String name;
	/**
	 * Parsed as a full User, so its nested keys follow User's mapping.
	 */
	@SerializedName("admin")
	private User admin;
	/**
	 * A missing boolean key leaves its field false, since Gson only sets keys present in the JSON.
	 */
	@SerializedName("visibleRequired")
	private boolean visibleRequired;
	@SerializedName("regDate")
	private String regDate;

	@SerializedName("attenderRegDate")
	private String attenderRegDate;
	@SerializedName("visibility")
	private String visibility;
	@SerializedName("pairGroup")
	private boolean pairGroup;
	/**
	 * The chat and pois values arrive as strings and are stored unparsed.
	 */
	@SerializedName("chat")
	private String chatData;
	@SerializedName("pois")
	private String poiData;
	/**
	 * Has no SerializedName, so under Gson's default naming it is keyed by the field name
	 * visibilityDeltaTime; when absent it stays 0.
	 */
	private int visibilityDeltaTime;
	@SerializedName("anonymous")
	private boolean anonymous;
	/**
	 * The JSON key public cannot be a Java field name, so the annotation maps it onto publico.
	 */
	@SerializedName("public")
	private boolean publico;
	@SerializedName("searchable")
	private boolean searchable;
	@SerializedName("lastMessageDate")
	private String lastMessageDate;
	@SerializedName("attenderHash")
	private String attenderHash;
	@SerializedName("canICreatePOI")
	private boolean canPoi;
	/**
	 * canICreatePOI and canICreateMessage map to canPoi and canChat; canChat's getter is
	 * getCanChat, not isCanChat.
	 */
	@SerializedName("canICreateMessage")
	private boolean canChat;
	@SerializedName("isSystem")
	private boolean isSystem;
	@SerializedName("isShowedInMap")
	private boolean isShowedMap;
	@SerializedName("iamVisible")
	private boolean iamVisible;

	/* Datos locales */
	private int color;
	/**
	 * color and numNotif carry no annotation; under default naming Gson would still fill them from
	 * keys of the same name, otherwise they start at 0.
	 */
	private int numNotif;
	/**
	 * Starts true: Gson builds the object through the implicit no-argument constructor, so this
	 * initialiser runs and the value stays true unless the JSON has a sound key.
	 */
	private boolean sound = true;
	/**
	 * Despite sitting under the local-data heading, img is read from the avatar key.
	 */
	@SerializedName("avatar")
	private Media img;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public User getAdmin() {
		return admin;
	}

	public void setAdmin(User admin) {
		this.admin = admin;
	}

	public boolean isVisibleRequired() {
		return visibleRequired;
	}

	public void setVisibleRequired(boolean visibleRequired) {
		this.visibleRequired = visibleRequired;
	}

	public String getRegDate() {
		return regDate;
	}

	public void setRegDate(String regDate) {
		this.regDate = regDate;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	/**
	 * The hash serves as the ObjetoFilter identity, so a group without a hash yields a null id.
	 */
	@Override
	public String id() {
		return hash;
	}

	@Override
	public String nombre() {
		return name;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getNumNotif() {
		return numNotif;
	}

	public void setNumNotif(int numNotif) {
		this.numNotif = numNotif;
	}

	public Media getImg() {
		return img;
	}

	public void setImg(Media img) {
		this.img = img;
	}

	public boolean isSound() {
		return sound;
	}

	public void setSound(boolean sound) {
		this.sound = sound;
	}

	public String getAttenderRegDate() {
		return attenderRegDate;
	}

	public void setAttenderRegDate(String attenderRegDate) {
		this.attenderRegDate = attenderRegDate;
	}

	public String getVisibility() {
		return visibility;
	}

	public void setVisibility(String visibility) {
		this.visibility = visibility;
	}

	public boolean isPairGroup() {
		return pairGroup;
	}

	public void setPairGroup(boolean pairGroup) {
		this.pairGroup = pairGroup;
	}

	public String getChatData() {
		return chatData;
	}

	public void setChatData(String chatData) {
		this.chatData = chatData;
	}

	public String getPoiData() {
		return poiData;
	}

	public void setPoiData(String poiData) {
		this.poiData = poiData;
	}

	@Override
	public String extra1() {
		return null;
	}

	@Override
	public String extra2() {
		return null;
	}

	public int getVisibilityDeltaTime() {
		return visibilityDeltaTime;
	}

	public boolean isAnonymous() {
		return anonymous;
	}

	public boolean isPublico() {
		return publico;
	}

	public boolean isSearchable() {
		return searchable;
	}

	public String getLastMessageDate() {
		return lastMessageDate;
	}

	public String getAttenderHash() {
		return attenderHash;
	}

	public boolean isCanPoi() {
		return canPoi;
	}

	public boolean getCanChat() {
		return canChat;
	}

	public boolean isSystem() {
		return isSystem;
	}

	public boolean isShowedMap() {
		return isShowedMap;
	}

	public boolean isIamVisible() {
		return iamVisible;
	}

	public void setVisibilityDeltaTime(int visibilityDeltaTime) {
		this.visibilityDeltaTime = visibilityDeltaTime;
	}

	public void setAnonymous(boolean anonymous) {
		this.anonymous = anonymous;
	}

	public void setPublico(boolean publico) {
		this.publico = publico;
	}

	public void setSearchable(boolean searchable) {
		this.searchable = searchable;
	}

	public void setLastMessageDate(String lastMessageDate) {
		this.lastMessageDate = lastMessageDate;
	}

	public void setAttenderHash(String attenderHash) {
		this.attenderHash = attenderHash;
	}

	public void setCanPoi(boolean canPoi) {
		this.canPoi = canPoi;
	}

	public void setCanChat(boolean canChat) {
		this.canChat = canChat;
	}

	public void setSystem(boolean isSystem) {
		this.isSystem = isSystem;
	}

	public void setShowedMap(boolean isShowedMap) {
		this.isShowedMap = isShowedMap;
	}

	public void setIamVisible(boolean iamVisible) {
		this.iamVisible = iamVisible;
	}

}
