/*
 * Holds one stop entry of a report as read-only values. Jackson fills the private fields from the
 * JSON and drops keys with no matching property, and callers only read them back through the
 * getters.
 */
package com.privalio.gpstracking.Model.Report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * A stay of a device: duration in milliseconds, from the position positionId.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Stops {

    private String deviceName;
    private long positionId;
    /**
     * The getters hand out these same Date objects, so a caller that changes one also changes this
     * stop.
     */
    private Date startTime;
    private Date endTime;
    private long duration;
    private String address;
    private long distance;
    private long averageSpeed;
    private long maxSpeed;

    public String getDeviceName() {
        return deviceName;
    }

    public long getPositionId() {
        return positionId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public long getDuration() {
        return duration;
    }

    public String getAddress() {
        return address;
    }

    public long getDistance() {
        return distance;
    }

    public long getAverageSpeed() {
        return averageSpeed;
    }

    public long getMaxSpeed() {
        return maxSpeed;
    }
}
