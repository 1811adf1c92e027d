/*
 * Read-only record of one beacon: its id and name, the UUID, major and minor values that identify
 * it, a proximity string, a message and an enabled flag. All are exposed through getters only.
 */
package de.lorvenix.portal.dto;

import java.io.Serializable;

public class Beacon implements Serializable {

    private String id;

    private String name;

    private String uuid;

    /**
     * Major and minor are plain ints, so an unset value reads as 0 rather than null.
     */
    private int majorVersion;

    private int minorVersion;

    // "immediate", "near" or "far"
    private String proximity;

    // notification text; "clear" resets the stored beacon data
    private String message;

    /**
     * A plain boolean, so it reads as false when unset.
     */
    private boolean enabled;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public String getProximity() {
        return proximity;
    }

    public String getMessage() {
        return message;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
