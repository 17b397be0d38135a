package com.welmeria.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Body para invitar a un grupo a los usuarios que se mandan en el mismo.
 */
public class BodyUsersGroup {

    /**
     * The invite list goes out under the key "data"; default Gson leaves a null list out.
     */
    @SerializedName("data")
    private ArrayList<UserInvite> users;

    public ArrayList<UserInvite> getUsers() {
        return users;
    }

    public void setUsers(ArrayList<UserInvite> users) {
        this.users = users;
    }
}
