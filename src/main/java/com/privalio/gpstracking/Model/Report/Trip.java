/*
 * Holds one trip entry of a report; Jackson fills it from the JSON and skips unknown keys. Unlike
 * Stops and Summary, each of its eight fields also has a setter, so code can build a trip by hand
 * or adjust one after reading.
 */
package com.privalio.gpstracking.Model.Report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * A run between two stops: distance in metres, speeds in knots, duration in milliseconds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Trip {

    private String startAddress;
    private String endAddress;
    /**
     * Start, end and duration are stored independently: nothing here checks that endTime follows
     * startTime or that duration equals their difference, so a caller editing one through its
     * setter has to keep the others consistent itself.
     */
    private Date startTime;
    private Date endTime;
    private long distance;
    private long averageSpeed;
    private long maxSpeed;
    private long duration;

    public String getStartAddress() {
        return startAddress;
    }

    public void setStartAddress(String startAddress) {
        this.startAddress = startAddress;
    }

    public String getEndAddress() {
        return endAddress;
    }

    public void setEndAddress(String endAddress) {
        this.endAddress = endAddress;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public long getDistance() {
        return distance;
    }

    public void setDistance(long distance) {
        this.distance = distance;
    }

    public long getAverageSpeed() {
        return averageSpeed;
    }

    public void setAverageSpeed(long averageSpeed) {
        this.averageSpeed = averageSpeed;
    }

    public long getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(long maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
