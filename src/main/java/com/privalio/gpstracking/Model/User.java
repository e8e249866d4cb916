/*
 * Maps the user JSON onto private fields, with Jackson skipping keys it does not know. All values
 * are read-only except the password, whose setter is the only way to put a value into an instance
 * after reading, so a loaded user can carry a new password back out.
 */
package com.privalio.gpstracking.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * The logged-in user. The server never sends the password; it is set only to change it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User {

    private long id;
    private String name;
    private String email;
    /**
     * Free-form attributes keep whatever the JSON holds under Object, so nested values come back
     * as maps, lists, strings, numbers or booleans.
     */
    private Map<String, Object> attributes;
    private String login;
    private String phone;
    private boolean readonly;
    private boolean administrator;
    private double latitude;
    private double longitude;
    private int zoom;
    private boolean twelveHourFormat;
    private String coordinateFormat;
    private boolean disabled;
    /**
     * Kept as the raw string from the JSON; nothing here parses it into a date.
     */
    private String expirationTime;
    private int deviceLimit;
    private int userLimit;
    private boolean deviceReadonly;
    private String token;
    private boolean limitCommands;
    private String poiLayer;
    private String password;
    private String telegram;
    private String whatsapp;
    private String photo;
    /**
     * Primitive fields such as this one read as 0 or false when the JSON lacks the key, so an
     * absent value cannot be told apart from a real zero.
     */
    private long groupId;
    private String recoverpwd;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public String getLogin() {
        return login;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Boolean getters mix the get and is prefixes; Jackson derives the same property name from
     * either, so switching a prefix keeps the JSON key.
     */
    public boolean getReadonly() {
        return readonly;
    }

    public boolean getAdministrator() {
        return administrator;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getZoom() {
        return zoom;
    }

    public boolean getTwelveHourFormat() {
        return twelveHourFormat;
    }

    public String getCoordinateFormat() {
        return coordinateFormat;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public String getExpirationTime() {
        return expirationTime;
    }

    public int getDeviceLimit() {
        return deviceLimit;
    }

    public int getUserLimit() {
        return userLimit;
    }

    public boolean isDeviceReadonly() {
        return deviceReadonly;
    }

    public String getToken() {
        return token;
    }

    public boolean isLimitCommands() {
        return limitCommands;
    }

    public String getPoiLayer() {
        return poiLayer;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getTelegram() {
        return telegram;
    }

    public String getWhatsapp() {
        return whatsapp;
    }

    public String getPhoto() {
        return photo;
    }

    public long getGroupId() {
        return groupId;
    }

    public String getRecoverpwd() {
        return recoverpwd;
    }
}
