package de.tellavio.api;

// Web application shown in a WebView
public class ApplicationComponent {

    private String url;

    public String getUrl() {
        return url;
    }
}
