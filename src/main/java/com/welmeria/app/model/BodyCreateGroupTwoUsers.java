/*
 * Gson request body with two strings, sent as "name" and "pairUser"; the constructor takes the
 * group name first and the pair user second.
 */
package com.welmeria.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body que se envía creando un grupo entre dos usuarios.
 */
public class BodyCreateGroupTwoUsers {

    @SerializedName("name")
    private String name;
    @SerializedName("pairUser")
    private String pairUser;

    /**
     * Both values are stored as given, with no null or empty check.
     */
    public BodyCreateGroupTwoUsers(String groupName,String pairUser){
        this.name = groupName;
        this.pairUser = pairUser;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPairUser() {
        return pairUser;
    }

    public void setPairUser(String pairUser) {
        this.pairUser = pairUser;
    }
}
