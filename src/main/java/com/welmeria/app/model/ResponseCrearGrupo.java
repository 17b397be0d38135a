/*
 * Gson model of the reply after creating a group: name, a nested admin User, registration date, a
 * list of Rol entries and the group hash. The visibility and access flags stay raw strings, as in
 * Group, rather than booleans. Any key missing from the JSON leaves its field null.
 */
package com.welmeria.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ResponseCrearGrupo {

    @SerializedName("name")
    private String name;
    @SerializedName("admin")
    private User admin;
    @SerializedName("regDate")
    private String regDate;
    /**
     * Each element of "roles" is parsed as a Rol; the list is null if the key is absent.
     */
    @SerializedName("roles")
    private ArrayList<Rol> roles;
    @SerializedName("visibleRequired")
    private String visibleRequired;
    @SerializedName("anonymous")
    private String anonymous;
    /**
     * Named publico because public is a reserved word in Java.
     */
    @SerializedName("public")
    private String publico;
    @SerializedName("searchable")
    private String searchable;
    @SerializedName("hash")
    private String hash;
    /**
     * The key is spelled "iamVisible"; the accessors follow the field name as getiAmVisible and
     * setiAmVisible.
     */
    @SerializedName("iamVisible")
    private String iAmVisible;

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

    public String getRegDate() {
        return regDate;
    }

    public void setRegDate(String regDate) {
        this.regDate = regDate;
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

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getiAmVisible() {
        return iAmVisible;
    }

    public void setiAmVisible(String iAmVisible) {
        this.iAmVisible = iAmVisible;
    }

}
