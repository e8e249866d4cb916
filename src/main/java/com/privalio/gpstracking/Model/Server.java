/*
 * Reads only the server's free-form attribute map from its JSON, ignoring every other key.
 */
package com.privalio.gpstracking.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Server {

    private Map<String, Object> attributes;

    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
