/*
 * Gson model of the reply after creating a two-user group, with the same keys as
 * ResponseCrearGrupo plus "pairGroup". Every flag, including pairGroup, visibleRequired,
 * anonymous, public, searchable and iamVisible, is stored as a String, so callers compare text
 * rather than read booleans. GroupMenu maps several of the same keys as booleans.
 */
package com.welmeria.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Clase que se utiliza para responder el creación de un grupo entre dos usuarios.
 */
public class ResponseCrearGroupTwoUsers {

    @SerializedName("name")
    private String name;
    /**
     * The admin arrives as a nested object parsed into a User, not as a plain string.
     */
    @SerializedName("admin")
    private User admin;
    @SerializedName("regDate")
    private String regDate;
    @SerializedName("roles")
    private ArrayList<Rol> roles;
    @SerializedName("visibleRequired")
    private String visibleRequired;
    @SerializedName("anonymous")
    private String anonymous;
    /**
     * public is a reserved word in Java, so the field is named publico.
     */
    @SerializedName("public")
    private String publico;
    @SerializedName("searchable")
    private String searchable;
    @SerializedName("hash")
    private String hash;
    /**
     * The JSON key "iamVisible" uses a lowercase a while the field is iAmVisible; the annotation
     * bridges the two, and the accessors follow the field as getiAmVisible and setiAmVisible.
     */
    @SerializedName("iamVisible")
    private String iAmVisible;
    /**
     * Held as a String here, while GroupMenu reads the same key as a boolean.
     */
    @SerializedName("pairGroup")
    private String pairGroup;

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

    public String getPairGroup() {
        return pairGroup;
    }

    public void setPairGroup(String pairGroup) {
        this.pairGroup = pairGroup;
    }
}
