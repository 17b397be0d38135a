/*
 * Gson request body holding an invitation string, sent as "invitation", and a user string kept in
 * the mail field and sent as "user"; both stay null until set.
 */
package com.welmeria.app.model;

import com.google.gson.annotations.SerializedName;

public class BodyInvite {

    @SerializedName("invitation")
    private String invite;
    @SerializedName("user")
    private String mail;

    public String getInvite() {
        return invite;
    }

    public void setInvite(String invite) {
        this.invite = invite;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }
}
