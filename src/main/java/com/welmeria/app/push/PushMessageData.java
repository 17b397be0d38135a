/*
 * Holds one chat message received in a push payload, as parsed by Gson, and converts it with
 * asMessage into the app's Message model.
 */
package com.welmeria.app.push;

import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.model.Media;
import com.welmeria.app.model.Message;
import com.welmeria.app.model.User;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PushMessageData implements Serializable {
    @SerializedName("text")
    private String text;
    @SerializedName("group")
    private PushGroup group;
    @SerializedName("user")
    private User user;
    @SerializedName("imageUrl")
    private String imageUrl;
    @SerializedName("media")
    private Media media;
    @SerializedName("hash")
    private String hash;
    @SerializedName("regDate")
    private String regDate;

    public String getText() {
        return text;
    }

    public PushGroup getGroup() {
        return group;
    }

    public User getUser() {
        return user;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Media getMedia() {
        return media;
    }

    public String getHash() {
        return hash;
    }

    public String getRegDate() {
        return regDate;
    }

    /**
     * Passes each field to the matching Message setter; the group becomes a new GroupMenu carrying
     * only the hash, so the rest of the PushGroup data is dropped. Requires group to be non-null,
     * otherwise reading its hash throws NullPointerException.
     */
    public Message asMessage() {
        Message m = new Message();
        m.setHash(hash);
        m.setUser(user);
        m.setImageUrl(imageUrl);
        m.setMedia(media);
        m.setRegDate(regDate);
        m.setText(text);
        //Group
        GroupMenu g = new GroupMenu();
        g.setHash(group.getHash());
        m.setGroup(g);
        return m;
    }
}
