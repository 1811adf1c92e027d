/*
 * Holds a WebView and a URL, both set once in the constructor and read through getters.
 */
package de.lorvenix.gba;

import android.webkit.WebView;

public class PageLoadFinishedEvent {
    private final WebView view;

    private final String url;

    public PageLoadFinishedEvent(WebView view, String url) {
        this.view = view;
        this.url = url;
    }

    public WebView getView() {
        return view;
    }

    public String getUrl() {
        return url;
    }
}
