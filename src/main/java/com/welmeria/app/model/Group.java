/*
 * Gson model of a group, filled from keys such as "name", "admin", "roles" and "hash", with the
 * avatar parsed as a Media object. The flag-like values (visibleRequired, anonymous, public,
 * searchable, iamVisible, chat) are held as raw strings, so callers compare text rather than read
 * booleans. As an ObjetoFilter it returns hash as the id and name as the display name, so code
 * written against that interface can read both without knowing the concrete type.
 */
package com.welmeria.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Group implements ObjetoFilter {

    @SerializedName("name")
    private String name;

    @SerializedName("admin")
    private User admin;

    @SerializedName("roles")
    private ArrayList<Rol> roles;

    @SerializedName("visibleRequired")
    private String visibleRequired;

    @SerializedName("anonymous")
    private String anonymous;

    /**
     * Named publico because public is a reserved word in Java; the annotation maps it back to the
     * "public" key.
     */
    @SerializedName("public")
    private String publico;

    @SerializedName("searchable")
    private String searchable;

    @SerializedName("regDate")
    private String regDate;

    @SerializedName("hash")
    private String hash;

    @SerializedName("iamVisible")
    private String iamVisible;

    @SerializedName("chat")
    private String chat;

    @SerializedName("avatar")
    private Media img;

    /**
     * Carries no annotation, so Gson would fill it only from a key spelled "color"; otherwise it
     * stays 0 until setColor is called.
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

    public String getVisibleRequired() {
        return visibleRequired;
    }

    public void setVisibleRequired(String visibleRequired) {
        this.visibleRequired = visibleRequired;
    }

    public String getAnonymous() {
        return anonymous;
    }

    public void setAnonymous(String anonymous) {
        this.anonymous = anonymous;
    }

    public String getPublico() {
        return publico;
    }

    public void setPublico(String publico) {
        this.publico = publico;
    }

    public String getSearchable() {
        return searchable;
    }

    public void setSearchable(String searchable) {
        this.searchable = searchable;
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

    public String getIamVisible() {
        return iamVisible;
    }

    public void setIamVisible(String iamVisible) {
        this.iamVisible = iamVisible;
    }

    public String getChat() {
        return chat;
    }

    public void setChat(String chat) {
        this.chat = chat;
    }

    public Media getImg() {
        return img;
    }

    public void setImg(Media img) {
        this.img = img;
    }

    /**
     * The hash doubles as the identifier, so two groups with the same hash report the same id.
     */
    @Override
    public String id() {
        return hash;
    }

    @Override
    public String nombre() {
        return name;
    }

    /**
     * Both extra values are always null for a group, so ObjetoFilter callers get null here.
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
}
