/*
 * Holds the app-wide settings, the event bus and the state that screens share, and runs the
 * network work that the bus asks for. Most settings come from resources, but appId, appName and
 * appIconUrl are first looked up in the Paper book "config", which an AppSwitchRequest fills and
 * resetApp clears. onCreate must run before anything else, since it sets the static instance and
 * initializes Paper. A LoadComponentEvent is answered on a background thread by a synchronous
 * Tellavio call whose result is posted back on the same bus, where screens pick it up by type.
 */
package de.lorvenix.gba;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.gson.Gson;

import org.altbeacon.beacon.BeaconManager;
import org.matomo.sdk.Tracker;

import java.util.Date;
import java.util.UUID;

import de.greenrobot.event.EventBus;
import de.lorvenix.R;
import de.lorvenix.de.tellavio.api.chat.Tellavio;
import de.lorvenix.gba.component.loaders.ComponentActivator;
import de.lorvenix.gba.event.LoadComponentEvent;
import de.lorvenix.gba.event.PushTokenChangedEvent;
import de.lorvenix.gba.ibeacon.BeaconMonitoringService;
import de.lorvenix.gba.push.AsyncPushNotification;
import de.lorvenix.gba.push.NotificationUtilImpl16;
import de.lorvenix.gba.push.NotificationUtilImpl26;
import de.lorvenix.gba.utils.OpenListDetailEvent;
import de.lorvenix.portal.dto.AppColor;
import de.lorvenix.portal.dto.Beacon;
import de.lorvenix.portal.dto.Beacons;
import de.lorvenix.portal.dto.DeviceInfo;
import de.lorvenix.portal.dto.DeviceJWTToken;
import de.lorvenix.portal.dto.component.ListComponent;
import de.tellavio.AppSwitchRequest;
import de.tellavio.api.TellavioGraphQLAPI;
import io.paperdb.Paper;

/**
 * The app: its settings (from resources, see res/values/settings.xml), the event bus and the
 * state that the screens share. It also answers the events that nobody else hands on.
 */
public class GbaApplication extends Application {

    /**
     * Null until onCreate runs; set once per process.
     */
    private static GbaApplication instance;

    /**
     * A private bus, not EventBus.getDefault(): posters and subscribers must both use
     * getEventBus() to reach each other.
     */
    private final EventBus eventBus = new EventBus();
    private Tracker tracker;

    private int appColor;
    private AppColor appColorDTO;
    private View globalProgress;
    public int screenWidth;
    public int screenHeight;

    private boolean adminMode;
    private boolean restart;
    private boolean activityStarted;
    private String portalUserName;
    private String portalPassword;

    public static GbaApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so code reached from the calls below can already use getInstance().
        instance = this;
        // Must precede every Paper.book call, including the config and device id lookups.
        Paper.init(this);
        tracker = new Tracker();
        // EventBus 2 finds the onEventBackgroundThread and onEventMainThread methods below by name
        // and runs them on a background thread or on the main thread.
        eventBus.register(this);
        TellavioGraphQLAPI.INSTANCE.setup(this);
    }

    // ---------------------------------------------------------------- settings

    private String config(String key, int defaultRes) {
        // A stored value wins over the resource default: after an app switch to id X, getAppId
        // returns X until resetApp deletes the key.
        String value = Paper.book("config").read(key, null);
        return value != null ? value : getString(defaultRes);
    }

    public String getAppId() {
        return config("appId", R.string.app_id);
    }

    public String getAppName() {
        return config("appName", R.string.app_name);
    }

    public String getAppIconUrl() {
        return Paper.book("config").read("appIconUrl", null);
    }

    public boolean isAppSwitchEnabled() {
        // True by the resource flag alone, or once an app switch has stored an appId in the config
        // book.
        return getResources().getBoolean(R.bool.app_switch_enabled) || Paper.book("config").contains("appId");
    }

    public boolean isPreviewApp() {
        return getResources().getBoolean(R.bool.preview_app);
    }

    public boolean isShowAppName() {
        return getResources().getBoolean(R.bool.show_app_name);
    }

    public boolean isInvertedIcons() {
        return getResources().getBoolean(R.bool.inverted_icons);
    }

    public boolean needsBeaconSupport() {
        return getResources().getBoolean(R.bool.needs_beacon_support);
    }

    public int getAnalyticsPageId() {
        return getResources().getInteger(R.integer.analytics_page_id);
    }

    public String getServerUrl() {
        return getString(R.string.server_url);
    }

    public String getChatServerUrl() {
        return getString(R.string.chat_server_url);
    }

    public String getCDNRootUrl() {
        return getString(R.string.cdn_root_url);
    }

    public String getTrustedServer() {
        return getString(R.string.trusted_server_url);
    }

    public String getGraphQLEndpointURL() {
        return getString(R.string.graphql_endpoint_url);
    }

    public String getFileShareServerBaseUrl() {
        return getString(R.string.file_share_server_url);
    }

    public String getSecret() {
        return getString(R.string.app_secret);
    }

    /** The id this device is known by at the server, made once and kept. */
    public String getDeviceId_2() {
        // Generated on the first call and written to the config book, so later calls and later
        // starts return the same UUID; resetApp leaves this key alone.
        String deviceId = Paper.book("config").read("deviceId", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            Paper.book("config").write("deviceId", deviceId);
        }
        return deviceId;
    }

    public String getConnectToken() {
        // deviceInfo is written by SplashScreen and by the DeviceInfo branch of the component
        // loader; before either has run this returns null.
        DeviceInfo deviceInfo = Paper.book().read("deviceInfo", null);
        return deviceInfo != null ? deviceInfo.getConnectToken() : null;
    }

    public DeviceJWTToken getJwtToken() {
        return Paper.book().read("jwtToken", null);
    }

    public String getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public Bitmap getAppIcon() {
        return BitmapFactory.decodeResource(getResources(), R.drawable.appicon);
    }

    // ---------------------------------------------------------------- shared state

    public EventBus getEventBus() {
        return eventBus;
    }

    public Tracker getTracker() {
        return tracker;
    }

    public BeaconManager getBeaconManager() {
        return BeaconManager.getInstanceForApplication(this);
    }

    public Beacon findBeaconById(String beaconId) {
        // Beacon definitions live under the key config in the beacons book, beside the activation
        // dates that the component loader writes under each beacon id.
        Beacons beacons = Paper.book("beacons").read("config", new Beacons());
        return beacons.map.get(beaconId);
    }

    public int getAppColor() {
        return appColor;
    }

    public void setAppColor(int appColor) {
        this.appColor = appColor;
    }

    public AppColor getAppColorDTO() {
        return appColorDTO;
    }

    public void setAppColorDTO(AppColor appColorDTO) {
        this.appColorDTO = appColorDTO;
    }

    public View getGlobalProgress() {
        return globalProgress;
    }

    public void setGlobalProgress(View globalProgress) {
        this.globalProgress = globalProgress;
    }

    public void showGlobalProgress(boolean show) {
        if (globalProgress != null) {
            // Posting to the view runs the change on its UI thread, so this may be called from any
            // thread; without a registered progress view it does nothing.
            globalProgress.post(() -> globalProgress.setVisibility(show ? View.VISIBLE : View.GONE));
        }
    }

    public void showToast(Context context, String text, int gravity) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    public boolean weAreOnline() {
        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    public boolean isAdminMode() {
        return adminMode;
    }

    public void setAdminMode(boolean adminMode) {
        this.adminMode = adminMode;
    }

    public boolean isRestart() {
        return restart;
    }

    public void setRestart(boolean restart) {
        this.restart = restart;
    }

    public void setActivityStarted(boolean activityStarted) {
        this.activityStarted = activityStarted;
    }

    public void setPortalUserName(String portalUserName) {
        this.portalUserName = portalUserName;
    }

    public void setPortalPassword(String portalPassword) {
        this.portalPassword = portalPassword;
    }

    /** Forgets the app that a preview app switched to; the next start shows the preview app again. */
    public void resetApp() {
        // Only the three switchable keys go; deviceId in the same book survives, so the device
        // keeps its server id.
        Paper.book("config").delete("appId");
        Paper.book("config").delete("appName");
        Paper.book("config").delete("appIconUrl");
        // The global book holds the cached ProjectSpecification and deviceInfo belongs to the
        // previous app, so both must be cleared for the next start to load them anew.
        Paper.book("global").destroy();
        Paper.book().delete("deviceInfo");
    }

    public ImageLoader getImageLoader() {
        return new ImageLoader();
    }

    public class ImageLoader {
        public void load(ImageView view, String url, boolean circleCrop) {
            // Glide.with(view) binds the request to the lifecycle of the view's host; circleCrop
            // masks the image to a circle before it is set.
            RequestBuilder<?> request = Glide.with(view).load(url);
            (circleCrop ? request.circleCrop() : request).into(view);
        }
    }

    // ---------------------------------------------------------------- event subscribers

    public void onEventBackgroundThread(LoadComponentEvent event) {
        // Runs on a background thread, so the Retrofit calls use execute() and block. The
        // requested class picks the endpoint: activation answers, device info, or any other DTO
        // fetched through loadComponent by its simple class name.
        Object component;
        try {
            if (event.getClazz() == ComponentActivator.ComponentActivatorResponse.class) {
                // The first argument is the activation type and the event id is the activated code
                // or beacon id; an empty body makes the cast below throw, which the catch turns
                // into no event at all.
                component = Tellavio.getTellavioAPI().activateComponents(getAppId(), getDeviceId_2(), (String) event.args.get(0), event.getId()).execute().body();
                ((ComponentActivator.ComponentActivatorResponse) component).quiet = event.isQuiet();
                // BeaconMonitoringService skips a beacon once it has its activation date
                if (((ComponentActivator.ComponentActivatorResponse) component).success && ComponentActivator.TYPE_BEACON.equals(event.args.get(0))) {
                    Paper.book("beacons").write(event.getId(), new Date());
                }
            } else if (event.getClazz() == DeviceInfo.class) {
                component = Tellavio.getTellavioAPI().loadDeviceInfo(getAppId(), getDeviceId_2()).execute().body();
                // Cached in the same place SplashScreen uses, so getConnectToken reads this
                // answer.
                if (component != null) Paper.book().write("deviceInfo", component);
            } else {
                // The body arrives as a JsonElement tree, so it is written back to text and read
                // again into the requested class; a missing body leaves the component null.
                Object json = Tellavio.getTellavioAPI().loadComponent(event.getClazz().getSimpleName(), event.getId(), getAppId(), getDeviceId_2()).execute().body();
                Gson gson = new Gson();
                component = json == null ? null : gson.fromJson(gson.toJson(json), event.getClazz());
            }
        } catch (Exception e) {
            // Network and parse errors are dropped without posting anything, so a screen waiting
            // for this component gets no answer.
            return;
        }
        if (component == null) return;
        // With several OpenListDetailEvent arguments, the last one decides the selected entry.
        for (Object arg : event.args) {
            if (component instanceof ListComponent && arg instanceof OpenListDetailEvent) {
                ((ListComponent) component).setSelectedPoiId(((OpenListDetailEvent) arg).getPoiId());
            }
        }
        // Posted on the same bus, where subscribers match it by its runtime class, such as
        // ListComponent or DeviceInfo.
        eventBus.post(component);
    }

    public void onEventBackgroundThread(PushTokenChangedEvent event) {
        try {
            // The answer is not read and failures are swallowed; only a later
            // PushTokenChangedEvent makes a new attempt.
            Tellavio.getTellavioAPI().registerPushToken(getAppId(), getDeviceId_2(), event.getToken()).execute();
        } catch (Exception ignored) {
        }
    }

    /**
     * Android 8.0 (API 26) and later get NotificationUtilImpl26, older versions
     * NotificationUtilImpl16; every field of the push is handed on unchanged.
     */
    public void onEventBackgroundThread(AsyncPushNotification push) {
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new NotificationUtilImpl26() : new NotificationUtilImpl16())
                .showNotification(this, push.message, push.playSound, push.soundId, push.pIntent, push.imageURL, push.isChatRelated, push.badge);
    }

    public void onEventMainThread(Beacons beacons) {
        // Starting a running service again only delivers a new start command to it, so repeated
        // Beacons events reach one BeaconMonitoringService.
        startService(new Intent(this, BeaconMonitoringService.class));
    }

    /** Switches to another app of the portal and restarts. */
    public void onEventMainThread(AppSwitchRequest request) {
        // Clearing first drops the previous app's specification and device info before the new ids
        // are written, so the restart reads nothing of the previous app.
        resetApp();
        Paper.book("config").write("appId", request.getAppId());
        Paper.book("config").write("appName", request.getAppName());
        // Without a splash URL appIconUrl stays deleted and getAppIconUrl returns null.
        if (request.getSplashURL() != null) Paper.book("config").write("appIconUrl", request.getSplashURL());
        // Must come last, since the restart ends the process; the config written above is what the
        // next start reads.
        request.getMainActivity().resetMenuIndexAndKillYourself();
    }
}
