package de.lorvenix.gba.component;

import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import java.util.List;

/**
 * A fragment that shows a WebView configured by WebViewCofigurer.
 */
public interface WebViewContainer {

    WebView getWebView();

    void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm);

    /**
     * @return true if the back key was used up by the container (e.g. to go back in the page history)
     */
    boolean handleBackPressed();

    /**
     * @return cookies ("name=value") to set for the server and the CDN, or null
     */
    List<String> getContextCookies();

}
