/*
 * A read-only Jackson bean for position JSON; fields not declared here are skipped.
 */
package com.privalio.gpstracking.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.Map;

/**
 * One fix reported by a device: speed in knots, course in degrees.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Position {

    private long id;
    private long deviceId;
    private Date fixTime;
    private double latitude;
    private double longitude;
    /**
     * The device list multiplies by 1.852 for km/h, so 10 knots becomes 18.52 km/h.
     */
    private double speed;
    private double course;
    private String address;
    /**
     * The device list hands this whole map to Device rather than copying entries.
     */
    private Map<String, Object> attributes;

    public long getId() {
        return id;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public Date getFixTime() {
        return fixTime;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getSpeed() {
        return speed;
    }

    public double getCourse() {
        return course;
    }

    public String getAddress() {
        return address;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
