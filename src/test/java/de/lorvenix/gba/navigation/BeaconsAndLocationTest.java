/*
 * Tests beacon handling and location tracking across MainActivity4 and BeaconMonitoringService.
 * LocationServices is shadowed by HostLocation, so every FusedLocationProviderClient call is
 * logged in the static calls list, as its method name followed by any LocationCallback argument.
 * Each call is answered with an already completed task, which holds the shared last location for
 * getLastLocation. Seen listens on the app's event bus and collects beacon ids and locations in
 * arrival order for the assertions. start() resets this shared state before each test; each test
 * then sets Bluetooth and permissions itself and settles the main looper after every post.
 */
package de.lorvenix.gba.navigation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.Location;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;

import com.google.android.gms.location.*;
import com.google.android.gms.tasks.Tasks;

import org.altbeacon.beacon.Beacon;
import org.junit.*;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.lang.reflect.Proxy;
import java.util.*;

import de.lorvenix.AppTestSupport;
import de.lorvenix.R;
import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.component.SplashScreen;
import de.lorvenix.gba.event.*;
import de.lorvenix.gba.ibeacon.BeaconMonitoringService;
import de.lorvenix.stubs.BackendServer;
import io.paperdb.Paper;

/** Beacons (src/test/res/values-mcc998: needs_beacon_support true) and location; Bluetooth, ranging and the fused location client are the host's, given here. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc998", shadows = BeaconsAndLocationTest.HostLocation.class, instrumentedPackages = "com.google.android.gms.location")
public class BeaconsAndLocationTest {

    @Rule
    public final ExternalResource server = AppTestSupport.server();
    /**
     * Static because the shadow method is static and cannot reach the test instance; start()
     * clears it before each test.
     */
    static final List<Object> calls = new ArrayList<>();
    /**
     * A single shared object, so the expected lists can match the exact Location instance that
     * getLastLocation handed out.
     */
    static final Location last = new Location("fused");

    @Implements(value = LocationServices.class, isInAndroidSdk = false)
    public static class HostLocation {
        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
            // Proxy.newProxyInstance accepts only interfaces, so this relies on
            // FusedLocationProviderClient being an interface.
            return (FusedLocationProviderClient) Proxy.newProxyInstance(HostLocation.class.getClassLoader(), new Class<?>[]{FusedLocationProviderClient.class}, (p, method, args) -> {
                calls.add(method.getName());
                // args is null for methods that take no parameters, hence the empty array. Any
                // LocationCallback argument is logged right after the method name, which lets the
                // tests check callback identity.
                for (Object arg : args == null ? new Object[0] : args) if (arg instanceof LocationCallback) calls.add(arg);
                // Every call resolves at once: getLastLocation with the shared last location, and
                // any other method with a null result.
                return Tasks.forResult(method.getName().equals("getLastLocation") ? last : null);
            });
        }
    }

    /**
     * Registered on the app's event bus in start(). Beacon events add the beacon's id and location
     * updates add the Location object, both into one list in arrival order.
     */
    public static class Seen {
        public final List<Object> events = new ArrayList<>();
        public void onEvent(de.lorvenix.portal.dto.Beacon beacon) { events.add(beacon.getId()); }
        public void onEvent(LocationUpdateEvent event) { events.add(event.location); }
    }

    static final String COARSE = android.Manifest.permission.ACCESS_COARSE_LOCATION, FINE = android.Manifest.permission.ACCESS_FINE_LOCATION;
    GbaApplication app;
    Seen seen = new Seen();

    @Before
    public void start() throws Exception {
        app = (GbaApplication) org.robolectric.RuntimeEnvironment.getApplication();
        app.getEventBus().register(seen);
        // Distance is computed as rssi / -1000, the inverse of at(): a beacon built for 2.5 m gets
        // rssi -2500 and reads back as 2.5 m, with txPower ignored.
        Beacon.setDistanceCalculator((txPower, rssi) -> rssi / -1000.0);
        calls.clear();
        // Reset because the field is static and therefore not tied to any one activity instance.
        MainActivity4.activeLocationPermissionsCallback = null;
    }

    static Beacon at(String major, String minor, double meters) {
        // The int cast truncates: 3.5 m gives rssi -3500, and 0.003 m gives -3, which the distance
        // calculator reads back as exactly 0.003 m.
        return new Beacon.Builder().setId1("f7826da6-4fa2-4e98-8024-bc5b71e0893e").setId2(major).setId3(minor).setRssi((int) (meters * -1000)).build();
    }

    void bluetooth(boolean le, boolean on) {
        // Sets the LE feature flag and the adapter's enabled state separately, so a test can reach
        // either the "not available" dialog or the "switched off" dialog.
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, le);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    void permission(MainActivity4 main, int code, String perm) {
        shadowOf(app).grantPermissions(perm);
        // Robolectric does not call onRequestPermissionsResult by itself. The permission is
        // granted in the shadow first, then a granted result (0,
        // PackageManager.PERMISSION_GRANTED) is delivered under the given request code.
        main.onRequestPermissionsResult(code, new String[]{perm}, new int[]{0});
    }

    void post(Object event) throws InterruptedException {
        app.getEventBus().post(event);
        AppTestSupport.settle();
    }

    @Test
    public void withoutBluetoothADialogSaysSoAndNoBeaconsAreLoaded() throws Exception {
        bluetooth(false, false);
        AppTestSupport.startApp();
        assertEquals("Bluetooth LE nich verfügbar", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        bluetooth(true, false);
        AppTestSupport.startApp();
        assertEquals("Bluetooth ist nicht eingeschaltet", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The beacon list path must have had no request across both starts.
        assertEquals(0, BackendServer.requestCount("/api/apps/skyliners-app/beacons"));
    }

    @Test
    public void aBeaconNearbyActivatesItsComponentAndItsNotificationOpensTheApp() throws Exception {
        bluetooth(true, true);
        MainActivity4 main = AppTestSupport.startApp();
        // With Bluetooth on, the activity asks for a permission on start; the test answers under
        // the same request code.
        assertEquals(10001, shadowOf(main).getLastRequestedPermission().requestCode);
        permission(main, 10001, COARSE);
        AppTestSupport.settle();
        // Built from the intent the app itself started, so the service receives whatever extras a
        // real start would carry.
        BeaconMonitoringService service = Robolectric.buildService(BeaconMonitoringService.class, shadowOf(app).getNextStartedService()).create().get();
        // A single beacon at 2.5 m. After settling, its component shows the activation toast,
        // appears in the drawer and becomes the activity title.
        service.didRangeBeaconsInRegion(List.of(at("100", "1", 2.5)), null);
        AppTestSupport.settle();
        assertEquals(app.getString(R.string.activation_success), ShadowToast.getTextOfLatestToast());
        assertTrue(AppTestSupport.drawerTitles(main).contains("Halbzeit-Aktion"));
        assertEquals("Halbzeit-Aktion", main.getTitle().toString());

        // Looks up the posted notification by its id and unwraps its content PendingIntent to the
        // Intent saved in it.
        ShadowPendingIntent pending = shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(21).contentIntent);
        Intent open = pending.getSavedIntent();
        assertEquals(SplashScreen.class.getName(), open.getComponent().getClassName());
        assertEquals("beacon-halle-nord", open.getStringExtra("beaconId"));
        // Reuses the notification's intent with only beaconId changed, so the error toast can come
        // from the unmatched id alone.
        AppTestSupport.startApp(open.putExtra("beaconId", "beacon-kasse")); // bound to no component
        assertEquals(app.getString(R.string.activation_error_qr), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rangingPicksTheNearestEnabledBeaconWithinItsProximityOnceAndClearWipes() throws Exception {
        bluetooth(true, true);
        shadowOf(app).grantPermissions(COARSE);
        AppTestSupport.startApp();
        BeaconMonitoringService service = Robolectric.buildService(BeaconMonitoringService.class).create().get();
        // beyond "near", disabled, unknown; then "clear" is nearest but not near enough to wipe
        service.didRangeBeaconsInRegion(List.of(at("100", "1", 3.5), at("100", "2", 0.1), at("1", "1", 0.1)), null);
        // 999/999 at 0.1 m is the nearest beacon in this batch, yet only the 0.003 m sighting
        // further down wipes, so beacon 100/1 at 2 m still counts here.
        service.didRangeBeaconsInRegion(List.of(at("100", "1", 2), at("999", "999", 0.1)), null);
        // The expected event list has two entries: the sightings before settling together with the
        // one after it yield exactly two beacon events and, per the tone count, a single tone.
        service.didRangeBeaconsInRegion(List.of(at("100", "1", 2)), null);
        service.didRangeBeaconsInRegion(List.of(at("100", "1", 2)), null);
        AppTestSupport.settle(); // the app activates it and keeps the date
        service.didRangeBeaconsInRegion(List.of(at("100", "1", 2)), null);
        assertEquals(List.of("beacon-halle-nord", "beacon-halle-nord"), seen.events);
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());

        service.didRangeBeaconsInRegion(List.of(at("999", "999", 0.003)), null);
        // Index 1 is the second tone played in this test, the one caused by the wiping sighting;
        // its type is compared as a plain number.
        assertEquals(97, ShadowToneGenerator.getPlayedTones().get(1).type());
        // After the wipe, the stored beacon config is gone and no notification remains.
        assertFalse(Paper.book("beacons").contains("config"));
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void locationRequestsReachTheFusedClientAndItsLocationsTheBus() throws Exception {
        MainActivity4 main = AppTestSupport.startApp();
        // Posted before any location permission is granted, so calls has to stay empty.
        post(new RequestLocationEvent(true));
        assertEquals("without permission", List.of(), calls);
        shadowOf(app).grantPermissions(FINE);
        // Each of the two events produces one getLastLocation, but only the one flagged true also
        // starts updates, as the expected call list shows.
        post(new RequestLocationEvent());
        post(new RequestLocationEvent(true));
        // The callback the activity registered; the proxy logged this same object after
        // requestLocationUpdates, so the list can be checked by identity.
        LocationCallback callback = main.getMyLocationCallback();
        Location update = new Location("fused");
        // Calls the callback directly with one new location, as the fused client would on an
        // update.
        callback.onLocationResult(LocationResult.create(List.of(update)));
        post(new StopLocationTrackingEvent());
        // Destroying the activity removes updates a second time, which produces the final
        // removeLocationUpdates entry in the list.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
        assertEquals(List.of("getLastLocation", "getLastLocation", "requestLocationUpdates", callback, "removeLocationUpdates", callback,
                "removeLocationUpdates", callback), calls);
        // The first two bus events carry the shared last location, one per getLastLocation; the
        // third is the pushed update.
        assertEquals(List.of(last, last, update), seen.events);
    }

    @Test
    public void theWebViewsGeolocationPromptIsAnsweredOncePermissionIsGranted() throws Exception {
        MainActivity4 main = AppTestSupport.startApp();
        // The same request code is used for the WebView prompt further down.
        permission(main, 9865, FINE); // no prompt yet: asks for the location instead
        AppTestSupport.settle();
        assertEquals(List.of("getLastLocation"), calls);

        // Denied again so that the prompt below has to request permission instead of answering
        // straight away.
        shadowOf(app).denyPermissions(FINE);
        post(new SelectComponentEvent("ticketshop"));
        List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);
        // Calls the WebChromeClient of the page the ticketshop component loaded, the way WebView
        // does when a page asks for geolocation.
        shadowOf((WebView) main.findViewById(R.id.webview)).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1:8089", callback);
        assertEquals(9865, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(List.of(), answers);
        permission(main, 9865, FINE);
        // The answer records origin, allow=true and retain=true, and it arrives only after the
        // grant.
        assertEquals(List.of("http://127.0.0.1:8089 true true"), answers);
        permission(main, 9865, FINE); // answered once: a later grant asks for the location again
        AppTestSupport.settle();
        assertEquals(1, answers.size());
        assertEquals(List.of("getLastLocation", "getLastLocation"), calls);
    }
}
