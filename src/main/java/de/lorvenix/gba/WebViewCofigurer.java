/*
 * Prepares an app WebView for pages from the application's server: it seeds the cookie store with
 * app, device, token and analytics cookies, sets caching, JavaScript, storage and zoom options,
 * and installs a chrome client, a page client and the "App" JavaScript bridge.
 * configureWebViewWithDefaults looks up the active network and delegates to configureWebView.
 * configureWebView reads the project specification and device info from Paper storage and takes
 * server URLs and the device ID from GbaApplication. It calls getWebView at once, so the container
 * must already hold its view, and it should run before the first URL is loaded so cookies and
 * clients apply to that request. The chrome client's full-screen handling casts the activity to
 * MainActivity4.
 */
package de.lorvenix.gba;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import de.lorvenix.gba.component.ResourceUploadFragment;
import de.lorvenix.gba.component.WebViewContainer;
import de.lorvenix.gba.navigation.MainActivity4;
import de.lorvenix.gba.utils.SpecialUrlHandler;
import de.lorvenix.portal.dto.DeviceInfo;
import de.lorvenix.portal.dto.ProjectSpecification;

import io.paperdb.Paper;

import java.net.MalformedURLException;
import java.net.URL;

import pub.devrel.easypermissions.EasyPermissions;

public class WebViewCofigurer {

    /**
     * Casts the application context to GbaApplication, so it works only inside that application
     * class; built-in zoom and wide viewport are both passed as false. Returns the settings object
     * of the container's WebView after configuration.
     */
    public static WebSettings configureWebViewWithDefaults(Activity context, WebViewContainer webViewContainer) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network; configureWebView then takes the offline branch
        // when it picks the final cache mode.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        configureWebView(networkInfo, (GbaApplication) context.getApplicationContext(), context, webViewContainer, false, false);

        return webViewContainer.getWebView().getSettings();
    }

    /**
     * networkInfo decides the final cache mode, and the two booleans go straight to the built-in
     * zoom and wide viewport settings. Each cookie string has the form name=value; domain=host;
     * path=/. For example, server host H and device ID D give "deviceId=D; domain=H; path=/".
     */
    public static void configureWebView(NetworkInfo networkInfo, final GbaApplication application, final Activity activity, final WebViewContainer webViewContainer, boolean builtInZoomControls, boolean useWideViewPort) {
        WebView webView = webViewContainer.getWebView();


        // With no stored project specification no cookie is set at all, but every WebView setting
        // below is still applied.
        ProjectSpecification projectSpecification = Paper.book("global").read("ProjectSpecification", null);
        if (projectSpecification != null) {
            // A malformed server, trusted-server or CDN URL jumps to the catch and skips the
            // remaining cookie steps, including the final sync; cookies set before that point stay
            // in the store.
            try {

                URL url = new URL(application.getServerUrl());
                String deviceId = application.getDeviceId_2();

                String appIdCookie = "appId=" + projectSpecification.getName() + ";" + " domain=" + url.getHost() + ";" + " path=/";
                String deviceIdCookie = "deviceId=" + deviceId + ";" + " domain=" + url.getHost() + ";" + " path=/";
                String cdnDeviceIdCookie = "deviceId=" + deviceId + "; domain=" + "cdn.vendor.example" + "; path=/";
                String appDeviceIdCookie = "deviceId=" + deviceId + "; domain=" + "application.vendor.example" + "; path=/";

                // createInstance has to run before CookieSyncManager.getInstance() is called at
                // the end of this block.
                CookieSyncManager.createInstance(webView.getContext());
                CookieManager cookieManager = CookieManager.getInstance();
                // Allows third-party cookies for this WebView, so cookies stored for the fixed
                // hosts below can go out with requests that server pages make to those hosts.
                cookieManager.setAcceptThirdPartyCookies(webView, true);


                cookieManager.setCookie(url.toString(), appIdCookie);
                cookieManager.setCookie(url.toString(), deviceIdCookie);
                cookieManager.setCookie("https://cdn.vendor.example", cdnDeviceIdCookie);
                cookieManager.setCookie("https://application.vendor.example", appDeviceIdCookie);

                cookieManager.setCookie("https://cdn.vendor.example", appIdCookie);

                // analytics
                if (application.getAnalyticsPageId() > 1) {
                    // Reached only for analytics page IDs above 1; IDs 0 and 1 set no analytics
                    // cookie. The same ID is stored for three hosts.
                    String apData = "analyticsPageId=" + application.getAnalyticsPageId() + "; domain=" + "vendor.example" + "; path=/";
                    String apDataCdn = "analyticsPageId=" + application.getAnalyticsPageId() + "; domain=" + "cdn.vendor.example" + "; path=/";
                    String apDataApp = "analyticsPageId=" + application.getAnalyticsPageId() + "; domain=" + "application.vendor.example" + "; path=/";

                    cookieManager.setCookie(url.toString(), apData);
                    cookieManager.setCookie("https://cdn.vendor.example", apDataCdn);
                    cookieManager.setCookie("https://application.vendor.example", apDataApp);

                }

                // connectToken
                DeviceInfo deviceInfo = Paper.book().read("deviceInfo");

                // The connect token cookie is scoped to the main server host only and needs both
                // device info and its token to be present.
                if (deviceInfo != null && deviceInfo.getConnectToken() != null) {
                    String connectCookieValue = "connectToken=" + deviceInfo.getConnectToken();
                    connectCookieValue += "; domain=" + url.getHost() + "; path=" + "/";
                    cookieManager.setCookie(url.toString(), connectCookieValue);
                }

                // trusted server cookies
                if (application.getTrustedServer() != null) {
                    // The trusted server gets its own deviceId and appId cookies, scoped to its
                    // own host. The web token is added only when device info holds one.
                    URL trustedUrl = new URL(application.getTrustedServer());
                    String deviceIdAccessCookie = "deviceId=" + deviceId;
                    deviceIdAccessCookie += "; domain=" + trustedUrl.getHost() + "; path=" + "/";
                    cookieManager.setCookie(application.getTrustedServer(), deviceIdAccessCookie);

                    String appIdAccessCookie = "appId=" + projectSpecification.getName();
                    appIdAccessCookie += "; domain=" + trustedUrl.getHost() + "; path=" + "/";
                    cookieManager.setCookie(application.getTrustedServer(), appIdAccessCookie);

                    if (deviceInfo != null && deviceInfo.getWebToken() != null) {
                        // The cookie carries the token's raw value string.
                        String connectCookieValue = "webToken=" + deviceInfo.getWebToken().getTokenValue();
                        connectCookieValue += "; domain=" + trustedUrl.getHost() + "; path=" + "/";
                        cookieManager.setCookie(application.getTrustedServer(), connectCookieValue);
                    }
                }

                // context cookies
                if (webViewContainer.getContextCookies() != null) {
                    // Each context cookie from the container is expected as a name=value pair. It
                    // is stored for both the main server URL and the CDN root URL, with the main
                    // server host as its domain attribute. A container that returns null skips
                    // this step.
                    URL cdnUrl = new URL(application.getCDNRootUrl());

                    for (String contextCookie : webViewContainer.getContextCookies()) {
                        String cookieValue = contextCookie + "; domain=" + url.getHost() + "; path=" + "/";
                        cookieManager.setCookie(url.toString(), cookieValue);

                        cookieManager.setCookie(cdnUrl.toString(), cookieValue);
                    }
                }

                // Syncs the cookies set above between memory and persistent storage.
                CookieSyncManager.getInstance().sync();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        // Zooms the page out to fit the screen width when it first loads.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(builtInZoomControls);
        webView.getSettings().setDisplayZoomControls(false);


        webView.getSettings().setAppCacheEnabled(true);
        // App cache files are kept in the application's cache directory.
        webView.getSettings().setAppCachePath(application.getCacheDir().getAbsolutePath());

        webView.getSettings().setAllowFileAccess(true);
        // This cache mode, and the offline override just below, are replaced again by the network
        // check at the end of this method.
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);


        if (!application.weAreOnline()) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        // JavaScript, DOM storage and database storage are enabled for the server pages and for
        // the App bridge.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.setVerticalScrollBarEnabled(true);

        webView.getSettings().setUseWideViewPort(useWideViewPort);

        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setDatabaseEnabled(true);

        // HTTPS pages may not load HTTP subresources.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Renders the WebView on a hardware layer.
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // chrome client (required for file upload)
        webView.setWebChromeClient(new WebChromeClient() {
            // When fine location permission is already held, geolocation is granted at once and
            // the grant is kept for that origin. Otherwise the callback and origin are stored in
            // static fields of MainActivity4, and the permission is requested with request code
            // ResourceUploadFragment.LOCATION_PERMISSION and a German rationale text.
            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                String perm = Manifest.permission.ACCESS_FINE_LOCATION;
                if (EasyPermissions.hasPermissions(activity, perm)) {
                    callback.invoke(origin, true, true);
                } else {
                    MainActivity4.activeLocationPermissionsCallback = callback;
                    MainActivity4.activeLocationOrigin = origin;
                    EasyPermissions.requestPermissions(activity, "Um den aktuellen Standort zu übertragen, wird Zugriff auf den Standort benötigt", ResourceUploadFragment.LOCATION_PERMISSION, perm);
                }
            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                super.onGeolocationPermissionsHidePrompt();
            }

            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true tells WebView that filePathCallback will be answered. The static
                // WebViewJavascriptInterface instance opens the picker, and the application's
                // activity-started flag is set.
                WebViewJavascriptInterface.instance.showFileChooser(filePathCallback);
                application.setActivityStarted(true);
                return true;
            }

            // Shows page content full screen, such as video, by hiding the action bar and adding
            // the view to MainActivity4's fullscreen container. onHideCustomView undoes both steps
            // and empties the container.
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                ((MainActivity4) activity).getSupportActionBar().hide();

                FrameLayout fullscreenContainer = ((MainActivity4) activity).getFullscreenContainer();
                fullscreenContainer.setVisibility(View.VISIBLE);
                fullscreenContainer.addView(view);
            }

            @Override
            public void onHideCustomView() {
                ((MainActivity4) activity).getSupportActionBar().show();

                FrameLayout fullscreenContainer = ((MainActivity4) activity).getFullscreenContainer();
                fullscreenContainer.removeAllViews();
                fullscreenContainer.setVisibility(View.GONE);
            }

        });

        // Remote debugging of web contents is switched on only when the application is flagged
        // debuggable.
        WebView.setWebContentsDebuggingEnabled((application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // webview client
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Each finished page hides the global progress indicator and posts a
                // PageLoadFinishedEvent carrying the view and URL.
                application.showGlobalProgress(false);
                application.getEventBus().post(new PageLoadFinishedEvent(view, url));
            }


            @Override
            public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
                // HTTP authentication requests are handed to the container to answer.
                webViewContainer.onReceivedHttpAuthRequest(view, handler, host, realm);
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URLs that SpecialUrlHandler can handle are processed in the app and are never
                // loaded by the WebView. Its boolean result says whether the current page must
                // reload afterwards. All other URLs return false and load normally.
                if (SpecialUrlHandler.canHandle(url)) {
                    boolean needReload = SpecialUrlHandler.handle(url, view.getTitle(), activity, view);
                    if (needReload) {
                        view.reload();
                    }
                    return true;
                }
                return false;
            }


            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                // A cleartext-traffic error (plain HTTP refused by the platform) only shows a
                // German toast and keeps the page. Any other load error replaces the page with the
                // bundled connection-problem asset page.
                if (description != null && description.startsWith("net::ERR_CLEARTEXT_NOT_PERMITTED")) {
                    Toast.makeText(activity, "HTTP Verbindungen sind in dieser Android Version nicht mehr zulässig!", Toast.LENGTH_LONG).show();
                } else {
                    webView.loadUrl("file:///android_asset/" + "Verbindungsprobleme.html");
                }
            }


        });

        // remove a previously added javascript interface
        webView.removeJavascriptInterface("App");

        // add javascript interface
        webView.addJavascriptInterface(WebViewJavascriptInterface.getInstance(application, activity, webView), "App");

        // Final cache decision. With a connected network the cache is bypassed and the app cache
        // is capped at 8 * 1024 * 1024 = 8,388,608 bytes. With no network or a disconnected one,
        // cached content is used before the network.
        if (networkInfo != null && networkInfo.isConnected()) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
        } else {

            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

    }
}
