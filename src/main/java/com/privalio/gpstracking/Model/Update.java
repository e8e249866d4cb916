package com.privalio.gpstracking.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * One socket message: changed devices and new positions.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Update {
    public List<Device> devices;
    public List<Position> positions;
}
