package com.welmeria.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Clase utilizada para el body del registro de un usuario con facebook.
 */
public class BodyRegisterFb {

    /**
     * Sent as a nested object, not as flat fields of this body.
     */
    @SerializedName("oauth")
    private BodyLoginFb oauth;

    @SerializedName("language")
    private String language;

    @SerializedName("pushToken")
    private String pushToken;

    /**
     * Wraps provider, uid and token in the nested "oauth" object, passing null as its fourth
     * argument; language and pushToken stay at the top level.
     */
    public BodyRegisterFb(String provider, String uid, String token, String pushToken, String lang){
        this.oauth = new BodyLoginFb(provider,uid,token,null);
        this.language = lang;
        this.pushToken = pushToken;
    }

    public BodyLoginFb getOauth() {
        return oauth;
    }

    public void setOauth(BodyLoginFb facebook) {
        this.oauth = facebook;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getPushToken() {
        return pushToken;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }
}
