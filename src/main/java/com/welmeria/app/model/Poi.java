/*
 * Gson model of a map POI that also implements ObjetoPoi, so the same marker code can draw it.
 * xCoord and yCoord parse the two loc strings, name returns the POI name, type returns 1, extra1
 * returns the street and extra2 returns the hash. The setters let a POI be filled locally as well
 * as read from a reply.
 */
package com.welmeria.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A place marked on the map, optionally in a group. It is drawn like a user marker, so it is an
 * ObjetoPoi: loc holds latitude and longitude as strings.
 */
public class Poi implements ObjetoPoi {

    @SerializedName("hash")
    private String hash;

    @SerializedName("name")
    private String name;

    @SerializedName("description")
    private String description;

    /**
     * Holds two strings, latitude then longitude; xCoord reads index 0 and yCoord reads index 1.
     */
    @SerializedName("loc")
    private List<String> loc;

    @SerializedName("street")
    private String street;

    /**
     * Null when the POI belongs to no group.
     */
    @SerializedName("group")
    private Group group;

    @SerializedName("user")
    private User user;

    @SerializedName("avatar")
    private Media avatar;

    @SerializedName("regDate")
    private String regDate;

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getLoc() {
        return loc;
    }

    public void setLoc(List<String> loc) {
        this.loc = loc;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Media getAvatar() {
        return avatar;
    }

    public void setAvatar(Media avatar) {
        this.avatar = avatar;
    }

    public String getRegDate() {
        return regDate;
    }

    public void setRegDate(String regDate) {
        this.regDate = regDate;
    }

    @Override
    public float xCoord() {
        // Throws NullPointerException when loc is null, IndexOutOfBoundsException when loc is
        // empty, and NumberFormatException on text that is not a number. Parsing to float keeps
        // about 7 significant digits, so "40.41677" becomes about 40.41677f, and a longer string
        // such as "40.416775123" loses its trailing digits.
        return Float.parseFloat(loc.get(0));
    }

    @Override
    public float yCoord() {
        // Parses the longitude at index 1 the same way; for example, "-3.7038" becomes -3.7038f.
        // It fails with IndexOutOfBoundsException when loc holds only one value.
        return Float.parseFloat(loc.get(1));
    }

    @Override
    public String name() {
        return name;
    }

    /**
     * 1 for POIs; users are 0.
     */
    @Override
    public int type() {
        return 1;
    }

    /**
     * The street, shown under the name in the marker's info window.
     */
    @Override
    public String extra1() {
        return street;
    }

    @Override
    public String extra2() {
        // Returns the hash, the value that identifies this POI in requests.
        return hash;
    }

    @Override
    public String extra3() {
        return null;
    }
}
