/*
 * Gson model of one group in a menu listing, with more fields than Group. Flags such as
 * visibleRequired, iamVisible, public, anonymous, searchable, pairGroup and the two permission
 * keys are read as booleans. The "pois" and "chat" values are kept as raw strings in poiData and
 * chatData. Four fields carry no annotation: visibilityDeltaTime, sound, numNotif and color. Gson
 * maps these by their own names if present; otherwise they keep their initial values. Like Group,
 * it implements ObjetoFilter with hash as id and name as nombre.
 */
package com.welmeria.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GroupMenu implements ObjetoFilter {

    @SerializedName("name")
    private String name;

    @SerializedName("admin")
    private User admin;

    @SerializedName("roles")
    private ArrayList<Rol> roles;

    /**
     * Unlike Group, which keeps the same key as a String, this field is a boolean and defaults to
     * false when the key is absent.
     */
    @SerializedName("visibleRequired")
    private boolean visibleRequired;

    @SerializedName("regDate")
    private String regDate;

    @SerializedName("hash")
    private String hash;

    @SerializedName("iamVisible")
    private boolean iamVisible;

    @SerializedName("avatar")
    private Media img;

    @SerializedName("pois")
    private String poiData;

    @SerializedName("chat")
    private String chatData;

    @SerializedName("attenderRegDate")
    private String attenderRegDate;

    @SerializedName("visibility")
    private String visibility;

    @SerializedName("pairGroup")
    private boolean pairGroup;

    /**
     * Named publico because public is a reserved word in Java.
     */
    @SerializedName("public")
    private boolean publico;

    @SerializedName("anonymous")
    private boolean anonymous;

    @SerializedName("searchable")
    private boolean searchable;

    @SerializedName("lastMessageDate")
    private String lastMessageDate;

    @SerializedName("attenderHash")
    private String attenderHash;

    /**
     * The "canICreateMessage" key lands in canChat, read through getCanChat rather than an
     * is-prefixed getter.
     */
    @SerializedName("canICreateMessage")
    private boolean canChat;

    /**
     * Filled from "canICreatePOI"; false when the key is absent.
     */
    @SerializedName("canICreatePOI")
    private boolean canPoi;

    @SerializedName("isSystem")
    private boolean isSystem;

    @SerializedName("isShowedInMap")
    private boolean isShowedMap;

    /**
     * No annotation, so Gson fills it only from a key spelled "visibilityDeltaTime"; otherwise it
     * is 0 until setVisibilityDeltaTime is called.
     */
    private int visibilityDeltaTime;

    /**
     * Starts true. Gson builds the object through the implicit no-argument constructor, so this
     * initializer runs, and sound stays true unless the JSON carries a "sound" key.
     */
    private boolean sound = true;

    /**
     * Las notificaciones que tiene el grupo.
     */
    private int numNotif;

    /**
     * Defaults to 0 until setColor is called; handled the same way as in Group.
     */
    private int color;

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

    public ArrayList<Rol> getRoles() {
        return roles;
    }

    public void setRoles(ArrayList<Rol> roles) {
        this.roles = roles;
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
     * The hash serves as the ObjetoFilter identifier, so two entries with the same hash share an
     * id.
     */
    @Override
    public String id() {
        return this.hash;
    }

    @Override
    public String nombre() {
        return this.name;
    }

    /**
     * Both extras are always null for menu groups.
     */
    @Override
    public String extra1() {
        return null;
    }

    @Override
    public String extra2() {
        return null;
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

    /**
     * Getter for iamVisible; its setter sits at the end of the class.
     */
    public boolean isIamVisible() {
        return iamVisible;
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

    public int getVisibilityDeltaTime() {
        return visibilityDeltaTime;
    }

    public void setVisibilityDeltaTime(int visibilityDeltaTime) {
        this.visibilityDeltaTime = visibilityDeltaTime;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public boolean isPublico() {
        return publico;
    }

    public void setPublico(boolean publico) {
        this.publico = publico;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    public String getLastMessageDate() {
        return lastMessageDate;
    }

    public void setLastMessageDate(String lastMessageDate) {
        this.lastMessageDate = lastMessageDate;
    }

    public String getAttenderHash() {
        return attenderHash;
    }

    public void setAttenderHash(String attenderHash) {
        this.attenderHash = attenderHash;
    }

    public boolean isCanPoi() {
        return canPoi;
    }

    public void setCanPoi(boolean canPoi) {
        this.canPoi = canPoi;
    }

    public boolean getCanChat() {
        return canChat;
    }

    public void setCanChat(boolean canChat) {
        this.canChat = canChat;
    }

    public boolean isSystem() {
        return isSystem;
    }

    /**
     * Assigns the isSystem field directly; the parameter is named system, so no this qualifier is
     * needed. The isShowedMap setter below follows the same pattern.
     */
    public void setSystem(boolean system) {
        isSystem = system;
    }

    public boolean isShowedMap() {
        return isShowedMap;
    }

    public void setShowedMap(boolean showedMap) {
        isShowedMap = showedMap;
    }

    /**
     * Setter paired with isIamVisible above; it overwrites the value parsed from "iamVisible".
     */
    public void setIamVisible(boolean iamVisible) {
        this.iamVisible = iamVisible;
    }
}
