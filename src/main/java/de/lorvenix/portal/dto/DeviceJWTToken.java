/*
 * Serializable holder for one token string, set at construction and only read afterwards.
 */
package de.lorvenix.portal.dto;

import java.io.Serializable;

// Wrapper-Object
public class DeviceJWTToken implements Serializable {

    private String token;

    public DeviceJWTToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return this.token;
    }

}
