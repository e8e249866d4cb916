package com.privalio.gpstracking.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * A command for a device; the server lists the types a device accepts in the same form.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Command {

    private long deviceId;
    private String type;
    private Map<String, Object> attributes = new HashMap<>();

    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
