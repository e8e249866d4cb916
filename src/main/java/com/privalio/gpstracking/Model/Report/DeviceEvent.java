package com.privalio.gpstracking.Model.Report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An event of a device (ignitionOn, ignitionOff, alarm, ...) at one of its positions.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceEvent {

    private long deviceId;
    private long positionId;
    private String type;

    public long getDeviceId() {
        return deviceId;
    }

    public long getPositionId() {
        return positionId;
    }

    public String getType() {
        return type;
    }
}
