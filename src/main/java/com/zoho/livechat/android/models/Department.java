package com.zoho.livechat.android.models;

/**
 * A department the visitor can pick to route a chat to, as the chat screen and its widgets show it:
 * its id, its name and whether an operator of it is available.
 */
public class Department {

    public String id;

    public String name;

    public boolean isAvailable;

    /**
     * Values are stored as given; id and name may be null.
     */
    public Department(String id, String name, boolean isAvailable) {
        this.id = id;
        this.name = name;
        this.isAvailable = isAvailable;
    }

    public boolean isAvailable() {
        return isAvailable;
    }
}
