/*
 * Carries one push message text, read through getMessage; nothing here sets it.
 */
package de.lorvenix.portal.dto;

import java.io.Serializable;

public class PushNotification implements Serializable {

    private String message;

    public String getMessage() {
        return message;
    }
}
