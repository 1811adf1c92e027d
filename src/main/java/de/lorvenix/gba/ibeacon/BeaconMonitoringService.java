/*
 * Runs as a sticky service that watches for configured iBeacons and turns the nearest qualifying
 * one into a notification and an event-bus post. On creation it reads the beacon configuration
 * from the Paper book "beacons" and, only if it is non-empty, sets up iBeacon parsing and a region
 * bootstrap over all beacons. Entering the region binds to the beacon manager, whose connect
 * callback starts ranging; each ranging result is filtered against the configuration, and exiting
 * unbinds and clears notifications. The same book holds an activation date per internal id, read
 * here to skip beacons, and the last candidate id.
 */
package de.lorvenix.gba.ibeacon;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import de.lorvenix.R;
import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.component.SplashScreen;
import de.lorvenix.portal.dto.Beacon;
import de.lorvenix.portal.dto.Beacons;

import io.paperdb.Paper;

import java.util.Collection;
import java.util.Date;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

public class BeaconMonitoringService extends Service implements BootstrapNotifier, BeaconConsumer, RangeNotifier {

    BeaconManager beaconManager;
    RegionBootstrap regionBootstrap;
    /**
     * All identifiers null, so the region matches every beacon the parser recognises.
     */
    Region region = new Region("currentApp", null, null, null);

    BackgroundPowerSaver backgroundPowerSaver;

    ToneGenerator toneG = null;

    /**
     * Compared by reference; since config is read once, the same configured beacon is the same
     * object in every ranging round.
     */
    Beacon lastCandidate = null;

    GbaApplication application;

    /**
     * Null or empty makes startMonitoring return early, leaving beaconManager, regionBootstrap and
     * notificationManager null.
     */
    Beacons config;

    NotificationManager notificationManager; // to publish a notification

    @Override
    public void onCreate() {
        super.onCreate();
        application = (GbaApplication) getApplicationContext();

        // Created before the config check, so onDestroy can release it in every case.
        toneG = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);

        startMonitoring();

    }

    private void startMonitoring() {

        // Abbrechen wenn kein Beacon konfiguriert ist.
        this.config = Paper.book("beacons").read("config", null);

        if (this.config == null || this.config.map.isEmpty()) {
            return;
        }

        beaconManager = application.getBeaconManager();
        // With background mode off, ranging uses the 5-second foreground scan period.
        beaconManager.setForegroundScanPeriod(5000);
        beaconManager.setBackgroundMode(false);

        // iBeacon layout
        beaconManager.getBeaconParsers().clear();
        // Standard iBeacon layout: prefix 0x0215 at bytes 2-3, 16-byte id1 (UUID), 2-byte id2 and
        // id3 (major, minor), and the measured power at byte 24.
        beaconManager.getBeaconParsers().add(new BeaconParser()
                .setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

        // Constructing the bootstrap starts region monitoring and reports entry and exit to
        // didEnterRegion and didExitRegion on this service.
        regionBootstrap = new RegionBootstrap(this, region);
        backgroundPowerSaver = new BackgroundPowerSaver(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /*
        Service Part
     */

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY has the system recreate the service after it is killed, which reruns
        // onCreate and the config check.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        // regionBootstrap is set only when a config was found, and beaconManager is set alongside
        // it.
        if (regionBootstrap != null) {
            regionBootstrap.disable();
            beaconManager.unbind(this);
        }
        toneG.release();
        super.onDestroy();
    }


    /*
        Methods
     */
    final String PROXIMITY_IMMEDIATE = "immediate";
    final String PROXIMITY_NEAR = "near";
    final String PROXIMITY_FAR = "far";

    @Override
    public void didRangeBeaconsInRegion(Collection<org.altbeacon.beacon.Beacon> beacons, Region region) {


        Log.d("BEACON", "ranging beacons...");

        Beacon beacon = null;
        // 500 m lies above every proximity threshold, so the first qualifying beacon always
        // replaces it.
        double minDistance = 500;

        for (org.altbeacon.beacon.Beacon b : beacons) {

            // The key is upper-case UUID, major and minor joined by "/", and must match the keys
            // of extId2intIdMap exactly.
            String extId = b.getId1().toString().toUpperCase()
                    + "/" + b.getId2()
                    + "/" + b.getId3();

            // anhand der map {extId:intId} müssen wir über {intId:message} nun 'wissen'
            // ob wir eine Meldung schreiben sollen ...
            if (!config.extId2intIdMap.containsKey(extId)) {
                Log.d("BEACON", extId + " not configured!");
                continue;
            }

            String intId = config.extId2intIdMap.get(extId);
            // A Date stored under the internal id marks that beacon as already activated.
            Date candidate = Paper.book("beacons").read(intId, null);

            // bereits aktivierte Beacons überspringen
            if (candidate != null) {
                Log.d("BEACON", "beacon " + extId + " schon aktiviert am " + candidate.toLocaleString());
                continue;
            }

            Beacon bc = config.map.get(intId);

            if (!bc.isEnabled()) {
                continue;
            }

            // Rounds to millimetres for the threshold test, e.g. 2.99949 m becomes 2.999 m and so
            // counts as near (under 3 m).
            double distanceRounded = Math.round(b.getDistance() * 1000) / 1000d;

            Log.d("BEACON", extId + " Dist: " + distanceRounded + " m (" + b.getDistance() + ")");

            // Thresholds: immediate under 0.2 m, near under 3 m, far under 20 m; any other
            // proximity value keeps the threshold at 0.
            double distCal = 0;

            if (PROXIMITY_IMMEDIATE.equals(bc.getProximity())) distCal = 0.2d;
            if (PROXIMITY_NEAR.equals(bc.getProximity())) distCal = 3d;
            if (PROXIMITY_FAR.equals(bc.getProximity())) distCal = 20d;

            // The threshold uses the rounded distance but minDistance keeps the raw one; a near
            // beacon at 1.2 m beats a far one at 8 m.
            if (distanceRounded < distCal && distanceRounded < minDistance) {
                minDistance = b.getDistance();
                beacon = bc;
            }
        }

        if (beacon != null) {

            // Meldung "clear": bei sehr kleiner Entfernung gespeicherte Beacon-Daten löschen
            if ("clear".equals(beacon.getMessage())) {
                // A "clear" beacon acts only within 5 mm: it wipes the whole "beacons" book,
                // including config, activation dates and candidate, and all notifications, while
                // this.config stays in memory until the service is recreated.
                if (minDistance < 0.005) {
                    playTone(ToneGenerator.TONE_CDMA_ABBR_ALERT);
                    Paper.book("beacons").destroy();
                    notificationManager.cancelAll();
                }
                return;
            }

            Log.d("BEACON", "Aktiviere: " + beacon.getName() + " Dist: " + minDistance + " m");

            // Benachrichtigung nur bei neuem Kandidaten
            if (lastCandidate != beacon) {
                playTone(ToneGenerator.TONE_CDMA_CONFIRM);
                notify(beacon);
                lastCandidate = beacon;
            }

            // als Kandidat merken
            Paper.book("beacons").write("candidate", beacon.getId());

            // The candidate id is written either way; only the event-bus post depends on
            // isRestart.
            if (!application.isRestart()) {
                application.getEventBus().post(beacon);
            }

        }


    }

    @Override
    public void didDetermineStateForRegion(int i, Region region) {

    }

    @Override
    public void didEnterRegion(Region region) {
        // Binding leads to onBeaconServiceConnect, which starts ranging, so ranging runs only
        // while inside the region.
        beaconManager.bind(this);
    }

    @Override
    public void didExitRegion(Region region) {
        // lastCandidate is not reset here, so re-entering near the same beacon triggers no new
        // tone or notification.
        beaconManager.unbind(this);
        notificationManager.cancelAll();
    }

    @Override
    public void onBeaconServiceConnect() {
        beaconManager.setRangeNotifier(this);
        try {
            beaconManager.startRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
        }
    }

    private void playTone(int tone) {
        if (toneG != null) {
            // Plays for 400 ms on the alarm stream at the volume set in onCreate.
            toneG.startTone(tone, 400);
        }
    }


    /**
     * Every notification uses id 21, so each one replaces the previous. Tapping it opens
     * SplashScreen with the beacon id in the extra "beaconId". Request code 0 with
     * FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extra is overwritten with the latest
     * beacon.
     */
    private void notify(Beacon beacon) {

        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentTitle(application.getAppName())
                .setContentText(beacon.getMessage())
                .setAutoCancel(true)
                .setLights(Color.RED, 300, 1000)
                .setLargeIcon(application.getAppIcon())
                .setSmallIcon(R.drawable.ic_settings_input_antenna_white_48dp);

        builder.setDefaults(Notification.DEFAULT_SOUND);

        Intent activityIntent = new Intent(application, SplashScreen.class);
        activityIntent.putExtra("beaconId", beacon.getId());
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pend = PendingIntent.getActivity(application, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pend);

        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle(builder);
        bigTextStyle.bigText(beacon.getMessage());

        Notification notification = bigTextStyle.build();
        notificationManager.notify(21, notification);
    }

}
