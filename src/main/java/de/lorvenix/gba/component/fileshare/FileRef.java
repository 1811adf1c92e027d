package de.lorvenix.gba.component.fileshare;

// Answer of the file-share server to an upload
public class FileRef {

    private String id;

    private String name;

    private String url;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
