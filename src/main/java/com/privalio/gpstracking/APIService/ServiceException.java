/*
 * Checked exception that carries only a message string, with no cause.
 */
package com.privalio.gpstracking.APIService;

public class ServiceException extends Exception {

    public ServiceException(String message) {
        super(message);
    }

}
