/*
 * Holds the project's colours: three int components and nine colour strings, exposed through
 * getters only. Nothing here sets or validates them. A string that was never filled reads as null,
 * and a component reads as 0. Callers that parse the strings into colours must therefore handle
 * null or malformed values themselves.
 */
package de.lorvenix.portal.dto;

import java.io.Serializable;

// App colours of the project specification; the aos_* values are Android colour strings (#RRGGBB)
public class AppColor implements Serializable {

    /**
     * The values are returned as stored, with no range check and no conversion to a packed colour
     * int.
     */
    private int r;
    private int g;
    private int b;

    /**
     * Each aos_ value is returned unparsed. A caller that passes it to Color.parseColor gets an
     * exception on null or on text that is not a colour.
     */
    private String aos_headerBgColor;
    private String aos_headerTextColor;
    private String aos_menuBgColor;
    private String aos_menuTextColor;
    private String aos_menuIconColor;
    private String aos_menuHeaderBgColor;
    private String aos_menuHeaderTextColor;
    private String aos_selectedItemColor;
    private String aos_selectedItemBackgroundColor;

    public int getR() {
        return r;
    }

    public int getG() {
        return g;
    }

    public int getB() {
        return b;
    }

    public String getAos_headerBgColor() {
        return aos_headerBgColor;
    }

    public String getAos_headerTextColor() {
        return aos_headerTextColor;
    }

    public String getAos_menuBgColor() {
        return aos_menuBgColor;
    }

    public String getAos_menuTextColor() {
        return aos_menuTextColor;
    }

    public String getAos_menuIconColor() {
        return aos_menuIconColor;
    }

    public String getAos_menuHeaderBgColor() {
        return aos_menuHeaderBgColor;
    }

    public String getAos_menuHeaderTextColor() {
        return aos_menuHeaderTextColor;
    }

    public String getAos_selectedItemColor() {
        return aos_selectedItemColor;
    }

    public String getAos_selectedItemBackgroundColor() {
        return aos_selectedItemBackgroundColor;
    }
}
