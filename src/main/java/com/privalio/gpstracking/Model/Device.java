/*
 * A Jackson bean for device JSON; ignoreUnknown lets the server send fields not declared here
 * without failing the parse. The setters carry the values that the device list copies from the
 * device's latest position.
 */
package com.privalio.gpstracking.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.Map;

/**
 * A tracked device as the server sends it. The device list also fills in the speed, fix time,
 * address and attributes of its latest position, and the id of its status image.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Device {

    private long id;
    private String name;
    /**
     * The device list compares this with "online" and "unknown" to pick the status icon.
     */
    private String status;
    private String category;
    private String model;
    private String phone;
    private Date lastUpdate;
    /**
     * The id of the device's latest position, sent with api/positions to fetch that fix.
     */
    private long positionId;
    private Map<String, Object> attributes;
    /**
     * In knots, as copied from Position; 0 until a position fills it.
     */
    private double speed;
    /**
     * Null until a position fills it, and the device list leaves out any device where it stays
     * null.
     */
    private Date fixTime;
    private String address;
    /**
     * A drawable resource id chosen by the device list; 0 until set.
     */
    private int imageId;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public String getCategory() {
        return category;
    }

    public String getModel() {
        return model;
    }

    public String getPhone() {
        return phone;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public long getPositionId() {
        return positionId;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public Date getFixTime() {
        return fixTime;
    }

    public void setFixTime(Date fixTime) {
        this.fixTime = fixTime;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }
}
