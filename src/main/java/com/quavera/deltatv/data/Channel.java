package com.quavera.deltatv.data;

/**
 * A TV channel as programs.db keeps it: id, name and icon.
 */
public class Channel {
    private final int id;
    private String name;
    private String iconURL;

    public Channel(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconURL() {
        return iconURL;
    }

    public void setIconURL(String iconURL) {
        this.iconURL = iconURL;
    }
}
