/*
 * Holds the entries of a list screen, each with a POI id, title and description, plus the id of
 * the entry to open in detail. selectedPoiId is the only field with a setter; everything else is
 * read only.
 */
package de.lorvenix.portal.dto.component;

import java.io.Serializable;
import java.util.List;

public class ListComponent implements Serializable {

    // entry to open in the detail view; set by the app, not sent by the server
    private String selectedPoiId;

    /**
     * Null if never filled, so callers must allow for that before iterating.
     */
    private List<Entry> entries;

    public String getSelectedPoiId() {
        return selectedPoiId;
    }

    public void setSelectedPoiId(String selectedPoiId) {
        this.selectedPoiId = selectedPoiId;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    /**
     * Also Serializable, so the entries can be serialized together with the component.
     */
    public static class Entry implements Serializable {

        private String poiId;

        private String title;

        private String description;

        public String getPoiId() {
            return poiId;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }
    }
}
