/*
 * Tests the help and settings screen, which is reached by tapping its drawer item. openHelp and
 * tab locate fragments through the fragment manager. scan hands a zxing result straight to
 * onActivityResult and wraps it in AppTestSupport.exitStatusOf, so a process exit in the handler
 * returns a status instead of ending the run. Tests seed and read Paper books and
 * BackendServer.state(), the JSON the stub backend keeps, so the effects on the server are
 * asserted directly. Some tests depend on step order, such as reusing an older help fragment after
 * newer ones were opened.
 */
package de.lorvenix.gba.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.firebase.messaging.RemoteMessage;
import com.google.zxing.integration.android.IntentIntegrator;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import de.greenrobot.event.SubscriberExceptionEvent;
import de.lorvenix.AppTestSupport;
import de.lorvenix.R;
import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.component.bonusbooklet.CaptureActivityPortrait;
import de.lorvenix.gba.navigation.MainActivity4;
import de.lorvenix.stubs.BackendServer;
import de.tellavio.fcm.MyFcmListenerService;
import io.paperdb.Paper;

/** Help & settings: the two tabs, the help screen, admin login by QR code and a preview app's switch. */
@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest {

    /**
     * Gives every test a fresh stub backend.
     */
    @Rule
    public final ExternalResource server = AppTestSupport.server();

    /** Taps "Hilfe & Einstellungen" in the drawer; returns the help tab. */
    private static HelpFragment openHelp(MainActivity4 main) throws Exception {
        // The cast requires every drawer item to be Nameable. setSelection with true fires the
        // click listener as a tap would, and if several names matched, each would be selected in
        // turn.
        for (IDrawerItem<?, ?> item : main.drawer.getDrawerItems()) {
            if (((Nameable<?>) item).getName().getText().toString().startsWith("Hilfe")) main.drawer.setSelection(item.getIdentifier(), true);
        }
        AppTestSupport.settle();
        // Throws if no HelpFragment is attached after the selection.
        return (HelpFragment) tab(main, HelpFragment.class);
    }

    private static Fragment tab(MainActivity4 main, Class<?> type) {
        // Calling get() on an empty Optional throws NoSuchElementException, so a missing tab fails
        // the test here.
        return main.getFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get();
    }

    /** The scanner's result as zxing hands it back; an exitProcess on the way does not end the test run. */
    private static void scan(HelpFragment help, String token) {
        // Inside the lambda, InterruptedException from settle has to be wrapped because
        // Runnable-style lambdas can't throw checked exceptions.
        AppTestSupport.exitStatusOf(() -> {
            // The result intent has the shape IntentIntegrator.parseActivityResult reads: the SCAN
            // action, the content in SCAN_RESULT and the format in SCAN_RESULT_FORMAT.
            help.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent("com.google.zxing.client.android.SCAN")
                    .putExtra("SCAN_RESULT", token).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
            try {
                // The second settle lets work that the first round scheduled run too, before the
                // caller asserts.
                AppTestSupport.settle();
                AppTestSupport.settle();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
    }

    private static View view(HelpFragment help, int id) {
        // getView() is null for a fragment without a view, so this needs a created HelpFragment.
        return help.getView().findViewById(id);
    }

    @Test
    public void settingsTabsAndThePushSwitchThatTheFcmServiceObeys() throws Exception {
        MainActivity4 main = AppTestSupport.startApp();
        openHelp(main);
        // The TabLayout is the first child of the view of the fragment in content_frame.
        TabLayout tabs = (TabLayout) ((ViewGroup) main.getFragmentManager().findFragmentById(R.id.content_frame).getView()).getChildAt(0);
        assertEquals("Support", tabs.getTabAt(0).getText());
        assertEquals("Benachrichtigungen", tabs.getTabAt(1).getText());

        // The push switch is the first child of the notifications tab's view.
        Switch push = (Switch) ((ViewGroup) tab(main, de.lorvenix.gba.component.settings.NotificationSettings.class).getView()).getChildAt(0);
        // An FCM data payload that clears the "stempel" component's bonus booklet.
        Bundle clear = new Bundle();
        clear.putString("appId", "skyliners-app");
        clear.putString("command", "1");
        clear.putString("message", "CLEAR-BONUSBOOKLET");
        clear.putString("componentId", "stempel");
        // Seeds a stamp entry so that its removal can be seen.
        Paper.book("bonusbooklet").write("stempel", 3);
        // After each click, on holds the switch state, so the switch starts on. The first click
        // turns push off, so the message is dropped and "stempel" stays. The second click turns it
        // back on, so the message clears the entry.
        for (boolean on : new boolean[]{false, true}) {
            push.performClick();
            // setupService creates the service and runs onCreate, and onMessageReceived is then
            // called directly with the payload.
            Robolectric.setupService(MyFcmListenerService.class).onMessageReceived(new RemoteMessage(clear));
            AppTestSupport.settle();
            assertEquals(on, !Paper.book("bonusbooklet").contains("stempel")); // dropped while off
        }
    }

    @Test
    public void helpShowsRevisionPinAppSwitchAndMailsSupport() throws Exception {
        Paper.book("config").write("appId", "skyliners-app"); // as the app switch leaves it
        MainActivity4 main = AppTestSupport.startApp();
        HelpFragment help = openHelp(main);
        // The PIN comes from the stub server's device record, keyed by this app's device id, so
        // the displayed PIN is tied to what the server holds.
        String deviceId = ((GbaApplication) main.getApplication()).getDeviceId_2();
        String pin = BackendServer.state().getAsJsonObject("devices").getAsJsonObject(deviceId).get("pin").getAsString();

        HelpFragment early = new HelpFragment(); // tapped before its device info arrived: no mail yet
        // commitNow runs the transaction at once, so the view exists without settling. Its device
        // info has not arrived yet.
        main.getFragmentManager().beginTransaction().add(early, "early").commitNow();
        early.getView().findViewById(R.id.helpcomponet_email_button).performClick();
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        // Revision, PIN and admin-mode visibility are read from the help fragment opened through
        // the drawer.
        assertEquals("App-Version 1.1 Build 2 (release)", ((TextView) view(help, R.id.helpcomponent_revision)).getText().toString());
        assertEquals(pin, ((TextView) view(help, R.id.helpcomponent_pin)).getText().toString());
        // A device that is not an admin keeps the admin-mode view hidden.
        assertEquals(View.GONE, view(help, R.id.helpcomponent_admin_mode).getVisibility());
        assertEquals(View.VISIBLE, view(help, R.id.helpcomponent_switch_on).getVisibility());

        view(help, R.id.helpcomponet_email_button).performClick();
        // ACTION_SENDTO carries the recipient as the first entry of EXTRA_EMAIL. The subject joins
        // the app name, PIN and device id with " * ".
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Problem mit der App * App: Lorvenix App * PIN: " + pin + " * " + deviceId + " *", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void adminLoginByQrCodeMakesThisDeviceAnAdminDevice() throws Exception {
        MainActivity4 main = AppTestSupport.startApp();
        HelpFragment help = openHelp(main);
        // The admin switch starts the scanner. The activity class and SCAN_FORMATS are checked as
        // the intent carries them.
        view(help, R.id.helpcomponet_admin_switch).performClick();
        Intent scanner = shadowOf(main).getNextStartedActivity();
        assertEquals(CaptureActivityPortrait.class.getName(), scanner.getComponent().getClassName());
        assertEquals("QR_CODE", scanner.getStringExtra("SCAN_FORMATS"));

        // A token the backend doesn't accept ends in the error toast and changes nothing.
        scan(help, "unbekannt");
        assertEquals("Fehler beim Verarbeiten des Login-Codes!", ShadowToast.getTextOfLatestToast());
        // A valid admin token sets adminDevice on the server's device record and adds admin
        // entries to the drawer.
        scan(help, "jwt-skyliners-admin");
        assertEquals("Anmeldung erfolgreich. Der Admin-Modus ist aktiv.", ShadowToast.getTextOfLatestToast());
        String deviceId = ((GbaApplication) main.getApplication()).getDeviceId_2();
        assertTrue(BackendServer.state().getAsJsonObject("devices").getAsJsonObject(deviceId).get("adminDevice").getAsBoolean());
        assertTrue(AppTestSupport.drawerTitles(main).containsAll(List.of("Gewinnspiel (Entwurf)", "Push Nachricht")));

        // A freshly opened help fragment shows the admin mode.
        assertEquals(View.VISIBLE, view(openHelp(main), R.id.helpcomponent_admin_mode).getVisibility());

        // A user record whose currentAppId names an app the backend has no entry for, so its token
        // must be refused.
        JsonObject stale = new JsonObject(); // a user whose app the portal no longer knows
        stale.addProperty("token", "jwt-alte-app");
        stale.addProperty("currentAppId", "alte-app");
        BackendServer.state().getAsJsonArray("users").add(stale);
        scan(openHelp(main), "jwt-alte-app");
        assertEquals("Fehler beim Verarbeiten des Login-Codes!", ShadowToast.getTextOfLatestToast());
        // The older help fragment, left since, still handles a scan result.
        scan(help, "jwt-skyliners-admin"); // answered after the first help screen was left
        assertEquals("Anmeldung erfolgreich. Der Admin-Modus ist aktiv.", ShadowToast.getTextOfLatestToast());
    }

    public static class Thrown { // EventBus 2.4 catches what a subscriber throws and posts it
        /**
         * Holds only the most recent throwable. It stays null if nothing was thrown.
         */
        public Throwable throwable;

        public void onEvent(SubscriberExceptionEvent event) {
            throwable = event.throwable;
        }
    }

    @Test
    @Config(qualifiers = "mcc999") // src/test/res/values-mcc999: preview_app true
    public void previewAppResetsOrSwitchesToTheScannedApp() throws Exception {
        // Runs with the mcc999 qualifier, under which the app acts as a preview app.
        MainActivity4 main = AppTestSupport.startApp();
        HelpFragment help = openHelp(main);
        GbaApplication app = (GbaApplication) main.getApplication();
        assertTrue(Paper.book().contains("deviceInfo"));
        // A preview app token resets the app, which removes deviceInfo from the default Paper
        // book.
        scan(help, "jwt-preview-app");
        assertEquals("Preview App wird zurückgesetzt...", ShadowToast.getTextOfLatestToast());
        assertFalse(Paper.book().contains("deviceInfo"));

        Thrown thrown = new Thrown();
        // Registered before the switch, so an exit thrown inside a subscriber is caught and kept.
        app.getEventBus().register(thrown);
        int users = BackendServer.state().getAsJsonArray("users").size();
        scan(help, "jwt-demo-app");
        // The switch adds exactly one temporary user on the server.
        assertEquals(users + 1, BackendServer.state().getAsJsonArray("users").size()); // temporary user
        assertEquals("Umschalten zur gewünschten App...", ShadowToast.getTextOfLatestToast());
        assertEquals("demo-app", app.getAppId());
        assertEquals("Demo-App", app.getAppName());
        // The restart intent targets SplashScreen in a new task, and the old activity finishes.
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(main.isFinishing());
        // Rethrowing the captured exception inside exitStatusOf turns it back into an exit status,
        // which must be 0. If nothing was caught, throwable is null, and the throw raises
        // NullPointerException instead.
        assertEquals(0, AppTestSupport.exitStatusOf(() -> {
            throw (RuntimeException) thrown.throwable; // exitProcess(0) as the bus caught it
        }));
    }
}
