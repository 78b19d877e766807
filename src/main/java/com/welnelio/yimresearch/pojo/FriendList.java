/*
 * Holds one invited friend's id, full name, e-mail and avatar address, filled in and read through
 * plain accessors.
 */
package com.welnelio.yimresearch.pojo;

/**
 * A friend the user invited.
 */
public class FriendList {
    /**
     * Has a setter but no getter, so callers can store it but cannot read it back through this
     * class.
     */
    private int id;
    private String fullname;
    private String email;
    private String urlAvatar;

    public void setId(int id) {
        this.id = id;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUrlAvatar() {
        return urlAvatar;
    }

    public void setUrlAvatar(String urlAvatar) {
        this.urlAvatar = urlAvatar;
    }
}
