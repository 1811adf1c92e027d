package de.lorvenix.gba.utils;

// Opens the detail view of one entry (poiId) of a list component
public class OpenListDetailEvent {
    private final String listComponentId;

    private final String poiId;

    public OpenListDetailEvent(String listComponentId, String poiId) {
        this.listComponentId = listComponentId;
        this.poiId = poiId;
    }

    public String getListComponentId() {
        return listComponentId;
    }

    public String getPoiId() {
        return poiId;
    }
}
