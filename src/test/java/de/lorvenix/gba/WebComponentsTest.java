/*
 * Robolectric tests of the web-based components against BackendServer, which is restarted for
 * every test. Each test launches the app through SplashScreen and switches components by posting
 * SelectComponentEvent. It then checks the WebView's last loaded url, its cookies, settings and
 * clients, the profile activation flow, the JavaScript bridge and the upload help page. Results of
 * activities the app starts, such as the scanner, camera and pickers, are fed back by answer. The
 * server's JSON state is read back to see what the app changed there.
 */
package de.lorvenix.gba;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import de.lorvenix.AppTestSupport;
import de.lorvenix.R;
import de.lorvenix.gba.component.SplashScreen;
import de.lorvenix.gba.component.map.MapLinkActivity;
import de.lorvenix.gba.event.SelectComponentEvent;
import de.lorvenix.gba.navigation.MainActivity4;
import de.lorvenix.portal.dto.DeviceJWTToken;
import de.lorvenix.stubs.BackendServer;
import de.tellavio.component.member.ProfileActivationRequest;
import io.paperdb.Paper;

/** Web components against the stand-in server: ticketshop (Application), profil (Profile), the bridge, MapLinkActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebComponentsTest.Debugging.class)
public class WebComponentsTest {

    /** Keeps what the app asks of WebView's remote debugging. */
    @Implements(WebView.class)
    public static class Debugging extends ShadowWebView {
        /**
         * Null until the app calls the setter, so a test can tell "never set" apart from "set to
         * false".
         */
        static Boolean enabled;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean on) {
            enabled = on;
        }
    }

    /**
     * Starts the server before each test and stops it afterwards, starting it from its data file
     * every time.
     */
    @Rule
    public final ExternalResource server = AppTestSupport.server();

    /**
     * Must match port 8089, which AppTestSupport starts the server on; every expected url and the
     * cookie lookup are built on this value.
     */
    private static final String SERVER = "http://127.0.0.1:8089/";
    /**
     * Kept next to main so that answer can drive the main screen through pause, stop, restart and
     * resume.
     */
    private ActivityController<MainActivity4> host;
    private MainActivity4 main;
    private GbaApplication app;

    /**
     * Goes through SplashScreen, as the launcher does, so that the main screen is opened with what
     * the splash screen got from the server.
     */
    @Before
    public void start() throws Exception {
        host = AppTestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class));
        main = host.get();
        app = (GbaApplication) main.getApplication();
    }

    /**
     * Switches the main screen to the named component as the app would, lets its loading finish,
     * then looks the view up. The result is null when the current screen has no view with this id.
     */
    private <T extends View> T show(String component, int viewId) throws InterruptedException {
        app.getEventBus().post(new SelectComponentEvent(component));
        AppTestSupport.settle();
        return main.findViewById(viewId);
    }

    /**
     * Finds a toolbar menu item by title and, if asked, triggers it as a tap would. A missing
     * title fails the test with that title as the message.
     */
    private MenuItem menuItem(String title, boolean click) {
        MenuBuilder menu = (MenuBuilder) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                if (click) menu.performItemAction(item, 0);
                return item;
            }
        }
        throw new AssertionError(title);
    }

    /**
     * Answers the latest started activity as the host would: the QR scanner with a code, the others with a file.
     * That activity covered the main screen, whose result arrives after onStart and before onResume.
     */
    private void answer(String code, File image) throws InterruptedException {
        // A scan answer carries the code as SCAN_RESULT with format QR_CODE; every other answer is
        // a plain intent whose data is the file's uri.
        Intent data = code != null ? new Intent("com.google.zxing.client.android.SCAN").putExtra("SCAN_RESULT", code)
                .putExtra("SCAN_RESULT_FORMAT", "QR_CODE") : new Intent().setData(Uri.fromFile(image));
        host.pause().stop().restart();
        // getNextStartedActivityForResult consumes the latest request, so each answer pairs with
        // exactly one started activity, and a request must be pending.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        host.resume();
        AppTestSupport.settle();
    }

    /**
     * Compresses a 40×30 bitmap as JPEG at quality 90. The file is small, but it is a real JPEG
     * for the app to read and encode.
     */
    private static File jpeg(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Returns the profile's deviceIds as JSON text, so callers check membership with a substring
     * test.
     */
    private static String devicesOfProfile(int index) {
        return BackendServer.state().getAsJsonArray("profiles").get(index).getAsJsonObject().get("deviceIds").toString();
    }

    private static String url(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    /**
     * Registered on the app's event bus in the first test, it collects the url of every
     * PageLoadFinishedEvent it receives.
     */
    public static class PageListener {
        public final List<String> urls = new ArrayList<>();

        public void onEvent(PageLoadFinishedEvent event) {
            urls.add(event.getUrl());
        }
    }

    @Test
    public void applicationFrameShowsItsUrlWithCookiesClientsAndBridge() throws Exception {
        // Stored before the component opens so that the frame can send it as the jwt cookie
        // checked below.
        Paper.book().write("jwtToken", new DeviceJWTToken("jwt-1"));
        WebView web = show("ticketshop", R.id.webview);
        assertEquals(SERVER + "pages/app.html", url(web));

        // The server keeps each device under its id, and that entry's connectToken and webToken
        // value must reappear as cookies.
        JsonObject device = BackendServer.state().getAsJsonObject("devices").getAsJsonObject(app.getDeviceId_2());
        // Splitting on "; " gives one name=value per element, so each expected cookie is checked
        // regardless of order.
        List<String> cookies = List.of(CookieManager.getInstance().getCookie(SERVER).split("; "));
        for (String cookie : new String[]{"appId=skyliners-app", "deviceId=" + app.getDeviceId_2(), "analyticsPageId=2", "jwt=jwt-1",
                "connectToken=" + device.get("connectToken").getAsString(), "webToken=" + device.getAsJsonObject("webToken").get("tokenValue").getAsString()}) {
            assertTrue(cookie + " in " + cookies, cookies.contains(cookie));
        }
        assertTrue(web.getSettings().getJavaScriptEnabled() && web.getSettings().getDomStorageEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        // Compared as a Boolean, so null (setter never called) fails just as true does.
        assertEquals("a release build", false, Debugging.enabled);
        assertSame(WebViewJavascriptInterface.instance, shadowOf(web).getJavascriptInterface("App"));

        WebViewClient client = shadowOf(web).getWebViewClient();
        PageListener listener = new PageListener();
        app.getEventBus().register(listener);
        // Calls the client directly, as WebView would after a load; the listener must receive
        // exactly that one url.
        client.onPageFinished(web, SERVER + "pages/app.html");
        assertEquals(List.of(SERVER + "pages/app.html"), listener.urls);

        // false lets the WebView load the server's own pages itself; true means the app handled
        // the tel: link by starting a view intent.
        assertFalse(client.shouldOverrideUrlLoading(web, SERVER + "pages/profile.html"));
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:+4969123"));
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " tel:+4969123", dial.getAction() + " " + dial.getDataString());

        // After this load error the frame shows the bundled connection-problem page instead.
        client.onReceivedError(web, -2, "net::ERR_CONNECTION_REFUSED", SERVER);
        assertEquals("file:///android_asset/Verbindungsprobleme.html", url(web));

        AppTestSupport.withdraw("ticketshop"); // the server answers 404
        // The newly shown frame loaded nothing, so its last url stays null.
        assertNull(url(show("ticketshop", R.id.webview)));
    }

    @Test
    public void profileShowsItsPageAndActivatesByCodeWhileTheDeviceIsNotYetIn() throws Exception {
        WebView web = show("profil", R.id.profile_webview);
        assertEquals(SERVER + "pages/profile.html", url(web));
        // Scan is offered while this device belongs to no profile.
        assertTrue(menuItem("Scan", false).isVisible());

        menuItem("Scan", true);
        // SKY-4711 activates: the success dialog appears and the device id is added to profile 0
        // on the server.
        answer("SKY-4711", null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(com.afollestad.materialdialogs.R.id.md_text_message);
        assertEquals(main.getString(R.string.userprofile_qr_code_activation_success), message.getText().toString());
        assertTrue(devicesOfProfile(0).contains(app.getDeviceId_2()));

        menuItem("Scan", true);
        answer("FALSCH", null);
        assertEquals("Der Aktivierungscode ist ungültig.", ShadowToast.getTextOfLatestToast());

        // Blanking the page first lets the next assertion prove that the profile page was reloaded
        // after the activation triggered by the event.
        web.loadUrl("about:blank");
        // The same activation requested by event rather than by scanner, with code SKY-0815 and
        // second argument 0, puts the device into profile 1.
        app.getEventBus().post(new ProfileActivationRequest("SKY-0815", 0));
        AppTestSupport.settle();
        assertEquals(SERVER + "pages/profile.html", url(web));
        assertTrue(devicesOfProfile(1).contains(app.getDeviceId_2()));

        // Leaving and reopening the component rebuilds the menu, now without Scan, since the
        // device is in a profile.
        show("ticketshop", R.id.webview);
        show("profil", R.id.profile_webview);
        assertFalse(menuItem("Scan", false).isVisible());

        // A scan result posted on the bus starts an activation whose answer arrives only after
        // destroy; settle must deliver it without throwing.
        app.getEventBus().post(IntentIntegrator.parseActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "SKY-4711")));
        host.pause().stop().destroy(); // the app left before the server answered
        AppTestSupport.settle();
        assertTrue(main.isDestroyed());
    }

    @Test
    public void bridgeHandsCameraScanPickerAndFileResultsToThePage() throws Exception {
        WebView web = show("ticketshop", R.id.webview);
        // Granted up front so that the bridge can start the camera without asking for permissions.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WebViewJavascriptInterface bridge = WebViewJavascriptInterface.instance;

        bridge.takePicture("foto");
        // peek leaves the request pending for answer to consume. The camera intent names the file
        // to write in EXTRA_OUTPUT.
        Intent camera = shadowOf(main).peekNextStartedActivityForResult().intent;
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the camera writes the file behind the FileProvider uri (cache-path "cache")
        answer(null, jpeg(new File(main.getCacheDir(), output.getPath().substring("/cache/".length()))));
        // The page receives the image as Base64 JPEG data through onImageResult, tagged with the
        // id given to takePicture.
        assertTrue(url(web), url(web).startsWith("javascript:onImageResult(\"foto\", '/9j/"));

        bridge.openCodeScanner();
        // Checks that an activity resolves for the scanner intent, not only that an intent was
        // started.
        assertNotNull(main.getPackageManager().resolveActivity(shadowOf(main).peekNextStartedActivityForResult().intent, 0));
        answer("TICKET-42", null);
        assertEquals("javascript:onScanResult(\"QR_CODE\", \"TICKET-42\")", url(web));

        File picked = jpeg(new File(main.getCacheDir(), "picked.jpg"));
        bridge.openImagePicker("bild");
        answer(null, picked);
        assertTrue(url(web), url(web).startsWith("javascript:onImageResult(\"bild\", '/9j/"));

        List<Uri[]> chosen = new ArrayList<>();
        // Simulates the page's file input; chosen::add is the callback that receives the picked
        // uris.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, chosen::add, null);
        answer(null, picked);
        // The attachment picker is also answered with the file, yet chosen keeps a single entry,
        // so only the file chooser's result reaches that callback.
        bridge.openAttachmentPicker();
        answer(null, picked);
        assertEquals(1, chosen.size());
        assertEquals(Uri.fromFile(picked), chosen.get(0)[0]);
        // Has no result to check; it only has to run without throwing.
        bridge.checkPasteboard();
    }

    @Test
    public void uploadHelpOpensMapLinkActivityWithItsPage() throws Exception {
        // Only the switch to the upload component matters here; the toolbar id just gives show a
        // view to return.
        show("fanfoto", R.id.toolbar);
        menuItem(main.getString(R.string.resourceuploadfragment_menu_info), true);
        // The info item starts MapLinkActivity, and building it from the started intent shows
        // which page it loads.
        MapLinkActivity link = Robolectric.buildActivity(MapLinkActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The WebView is the first child of the activity's content view.
        WebView page = (WebView) link.<android.view.ViewGroup>findViewById(android.R.id.content).getChildAt(0);
        assertEquals(SERVER + "pages/upload-help.html", url(page));
    }
}
