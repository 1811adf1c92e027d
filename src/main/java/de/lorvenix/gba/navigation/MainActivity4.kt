/*
 * Hosts the app's main screen: it reads the project specification and device info from the
 * launching intent, styles the toolbar and a side drawer from the spec's colors, and fills the
 * drawer with entries for the spec's components. Choosing an entry swaps a fragment into the
 * content frame and pushes it on the fragment back stack under the component's ref, which later
 * drives the title and back handling. Most other work arrives as bus events that this activity
 * registers for in onCreate and unregisters in onDestroy: icon downloads, badge counts, admin
 * mode, component activation, location tracking and progress dialogs. Drawer item identifiers are
 * positions in navigationItems, so click, icon and navigate code all index that list directly.
 */
package de.lorvenix.gba.navigation

import android.Manifest
import android.app.Activity
import android.app.Fragment
import android.app.FragmentManager
import android.app.PendingIntent
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.webkit.GeolocationPermissions
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.bumptech.glide.Glide
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.zxing.integration.android.IntentIntegrator
import com.mikepenz.materialdrawer.Drawer
import com.mikepenz.materialdrawer.DrawerBuilder
import com.mikepenz.materialdrawer.holder.BadgeStyle
import com.mikepenz.materialdrawer.holder.ImageHolder
import com.mikepenz.materialdrawer.holder.StringHolder
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.theartofdev.edmodo.cropper.CropImage

import de.tellavio.ActivateAdminModeEvent
import de.tellavio.Constants
import de.tellavio.UpdateBatchIconsEvent
import de.tellavio.UpdateChatUnreadCountEvent
import de.lorvenix.R
import de.lorvenix.de.tellavio.api.chat.Tellavio
import de.lorvenix.gba.GbaApplication
import de.lorvenix.gba.IGbaFragment
import de.lorvenix.gba.WebViewJavascriptInterface
import de.lorvenix.gba.activities.ListDetailActivity
import de.lorvenix.gba.component.GbaMainActivity
import de.lorvenix.gba.component.PushNotificationFragment
import de.lorvenix.gba.component.ResourceUploadFragment
import de.lorvenix.gba.component.SplashScreen
import de.lorvenix.gba.component.WebViewContainer
import de.lorvenix.gba.component.loaders.ComponentActivator
import de.lorvenix.gba.event.CameraAccessGrantedEvent
import de.lorvenix.gba.event.ExtStorageAccessGrantedEvent
import de.lorvenix.gba.event.LoadComponentEvent
import de.lorvenix.gba.event.LoadModuleIconsEvent
import de.lorvenix.gba.event.LocationUpdateEvent
import de.lorvenix.gba.event.NavigationItemSelectedEvent
import de.lorvenix.gba.event.RequestLocationEvent
import de.lorvenix.gba.event.ResumeEvent
import de.lorvenix.gba.event.SelectComponentEvent
import de.lorvenix.gba.event.StopLocationTrackingEvent
import de.lorvenix.gba.event.UpdateModuleIconsEvent
import de.lorvenix.gba.event.WifiStateAccessGrantedEvent
import de.lorvenix.gba.push.PushCommand
import de.lorvenix.gba.utils.CameraHelper
import de.lorvenix.gba.utils.OpenListDetailEvent
import de.lorvenix.gba.utils.ShowIntermediateProgressEvent
import de.lorvenix.gba.utils.SpecialUrlHandler
import de.lorvenix.gba.utils.StringUtils
import de.lorvenix.portal.dto.Barcodes
import de.lorvenix.portal.dto.Beacon
import de.lorvenix.portal.dto.DeviceInfo
import de.lorvenix.portal.dto.ProjectSpecification
import de.lorvenix.portal.dto.PushNotification
import de.lorvenix.portal.dto.S3ObjectListing
import de.lorvenix.portal.dto.component.ComponentReference.ComponentState
import de.lorvenix.portal.dto.component.ComponentType
import de.lorvenix.portal.dto.component.ListComponent

import io.paperdb.Paper

import java.net.URL

import kotlin.system.exitProcess

import okhttp3.Credentials

import org.apache.commons.io.IOUtils
import org.matomo.sdk.extra.TrackHelper

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity4 : AppCompatActivity(), FragmentManager.OnBackStackChangedListener, GbaMainActivity {

    /**
     * Forwards each delivered fix to the bus as a LocationUpdateEvent; results without a last
     * location are dropped. It is registered in the RequestLocationEvent handler and removed on
     * StopLocationTrackingEvent and in onDestroy.
     */
    var myLocationCallback: LocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            if(locationResult.lastLocation != null) {
                appContext.eventBus.post(LocationUpdateEvent(locationResult.lastLocation))
            }
        }

        // Availability changes are ignored; only actual fixes are forwarded.
        override fun onLocationAvailability(locationAvailability: LocationAvailability) {
        }
    }

    /**
     * Drawer row that carries the component ref, so the badge handlers can match drawer rows
     * against keys in badges.
     */
    data class GbaPrimaryDrawerItem(val componentRef: String) : PrimaryDrawerItem()

    lateinit var mySpec: ProjectSpecification
    lateinit var deviceInfo: DeviceInfo
    lateinit var appContext: GbaApplication

    lateinit var drawer: Drawer
    var fullscreenContainer: FrameLayout? = null

    /**
     * Last fragment announced through onEvent(IGbaFragment); onBackPressed asks it first when it
     * is a WebViewContainer.
     */
    var activeFragment: IGbaFragment? = null

    var cameraHelper: CameraHelper? = null

    val googleApiClient: GoogleApiClient? = null

    val pendingLocationTrackingIntent: PendingIntent? = null

    /**
     * Non-null exactly while the spinner dialog from ShowIntermediateProgressEvent is showing; the
     * handler uses it as a toggle.
     */
    var intermediateProgress: ProgressDialog? = null

    /**
     * Component name taken from a returned activity result; onResume posts it as a
     * SelectComponentEvent, and that handler clears it so it fires once.
     */
    var selectComponentIdOnResume: String?=null

    /**
     * Drawer colors default to white and are overridden in onCreate from the spec's hex strings
     * before adjustMenuVisibility applies them to each row.
     */
    var itemIconColor = Color.WHITE
    var itemTextColor = Color.WHITE
    var aos_selectedItemColor = Color.WHITE
    var aos_selectedItemBackgroundColor = Color.WHITE

    /**
     * Maps each device component name to its ref, or to the name itself when the ref is null.
     */
    var componentRefMappings:MutableMap<String, String> = HashMap()

    /**
     * Entries in menu order; each item's position equals its index here, which drawer identifiers
     * and navigate rely on.
     */
    var navigationItems: MutableList<NavigationItem> = mutableListOf()

    companion object {
        // Badge counts keyed by component ref (or name), shared across activity instances.
        // onResume replaces it from the server, the chat handler adjusts the chat entry, and
        // selecting an item removes its key; a totalCount key gates redrawing.
        var badges: MutableMap<String, Int> = mutableMapOf()
        // Origin and callback of a pending web geolocation request, held statically so
        // onLocationPermissionGranted can answer it after the permission dialog; the origin is
        // read only when a callback is present.
        lateinit var activeLocationOrigin : String
        @JvmField var activeLocationPermissionsCallback : GeolocationPermissions.Callback? = null
    }

    /**
     * Requires the projectSpec and deviceConfig extras and an appColor in the spec; the !! calls
     * throw otherwise. Order matters: the drawer is built before setupNavigationDrawer fills it,
     * and the bus is registered before that so events posted during setup reach this activity's
     * own handlers.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val extras = intent.extras
        mySpec = extras!!.get("projectSpec") as ProjectSpecification
        deviceInfo = extras.get("deviceConfig") as DeviceInfo
        appContext = applicationContext as GbaApplication

        val myColor = Color.rgb(mySpec.appColor!!.r, mySpec.appColor!!.g, mySpec.appColor!!.b)
        appContext.setAppColor(myColor)

        /* Screen Dimensions */
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        appContext.screenWidth = size.x
        appContext.screenHeight = size.y

        setContentView(R.layout.main_layout4)

        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)

        fullscreenContainer = findViewById<FrameLayout>(R.id.fullscreen_custom_content)

        // The header color falls back to the app color when aos_headerBgColor is blank; the same
        // blank-check-then-parse pattern applies to every color below.
        if (StringUtils.isNotBlank(mySpec.appColor.aos_headerBgColor)) {
            toolbar.setBackgroundColor(Color.parseColor(mySpec.appColor.aos_headerBgColor))
        } else {
            toolbar.setBackgroundColor(myColor)
        }

        appContext.appColorDTO = mySpec.appColor
        appContext.globalProgress = findViewById(R.id.progress_spinner)

        var drawerBackgroundColor = myColor

        if (StringUtils.isNotBlank(mySpec.appColor.aos_menuBgColor)) {
            drawerBackgroundColor = Color.parseColor(mySpec.appColor.aos_menuBgColor)
        }

        if (StringUtils.isNotBlank(mySpec.appColor.aos_menuTextColor)) itemTextColor =
            Color.parseColor(mySpec.appColor.aos_menuTextColor)
        if (StringUtils.isNotBlank(mySpec.appColor.aos_menuIconColor)) itemIconColor =
            Color.parseColor(mySpec.appColor.aos_menuIconColor)
        // The selected background defaults to the drawer background and the selected text to the
        // item text color, so these lines must follow the assignments they copy; e.g. with only
        // aos_menuBgColor set, a selected row keeps that background and the menu text color.
        aos_selectedItemBackgroundColor = drawerBackgroundColor
        if (StringUtils.isNotBlank(mySpec.appColor.aos_selectedItemBackgroundColor)) aos_selectedItemBackgroundColor =
            Color.parseColor(mySpec.appColor.aos_selectedItemBackgroundColor)
        aos_selectedItemColor = itemTextColor
        if (StringUtils.isNotBlank(mySpec.appColor.aos_selectedItemColor)) aos_selectedItemColor =
            Color.parseColor(mySpec.appColor.aos_selectedItemColor)

        // The click listener treats the item's identifier as an index into navigationItems, which
        // holds because adjustMenuVisibility sets each identifier to the item's position.
        // Returning true marks the click as handled.
        drawer = DrawerBuilder()
            .withActivity(this)
            .withToolbar(toolbar)
            .withActionBarDrawerToggle(true)
            .withActionBarDrawerToggleAnimated(true)
            .withCloseOnClick(true)
            .withSelectedItem(0)
            .withTranslucentStatusBar(false)
            .withDisplayBelowStatusBar(false)
            .withSliderBackgroundColor(drawerBackgroundColor)
            .withHeader(R.layout.appheader)
            .withCloseOnClick(true)
            .withOnDrawerItemClickListener { view, position, drawerItem ->
                navigate(drawerItem.identifier.toInt())
                true
            }.build()

        if (StringUtils.isNotBlank(mySpec.appColor.aos_headerTextColor)) {
            toolbar.setTitleTextColor(Color.parseColor(mySpec.appColor.aos_headerTextColor))
            // The drawer toggle arrow takes the same color as the title so both match on the
            // header.
            drawer.actionBarDrawerToggle!!.drawerArrowDrawable.color =
                Color.parseColor(mySpec.appColor.aos_headerTextColor)
        } else {
            toolbar.setTitleTextColor(Color.WHITE)
        }
        val veranstalterIcon = drawer.header!!.findViewById<View>(R.id.navigationHeaderIcon) as ImageView
        // Resolves a drawable named appicon by name at runtime, and Glide loads it into the header
        // icon.
        val appIconId = resources.getIdentifier("appicon", "drawable", applicationContext.packageName)
        Glide.with(this).load(appIconId).into(veranstalterIcon)
        // Preview apps show the name held on the application object; otherwise the manifest label
        // is used.
        if (appContext.isPreviewApp) {
            (drawer.header!!.findViewById<View>(R.id.appname) as TextView).text = appContext.appName
        } else {
            (drawer.header!!.findViewById<View>(R.id.appname) as TextView).text = getString(appContext.applicationInfo.labelRes)
        }
        if (!appContext.isShowAppName) {
            (drawer.header!!.findViewById<View>(R.id.appname) as TextView).visibility = View.GONE
        }
        // Guarded so this instance is not registered twice.
        if (!appContext.eventBus.isRegistered(this)) appContext.eventBus.register(this)
        setupNavigationDrawer()
        if (StringUtils.isNotBlank(mySpec.appColor.aos_menuHeaderTextColor)) {
            (drawer.header!!.findViewById<View>(R.id.appname) as TextView).setTextColor(
                Color.parseColor(
                    mySpec.appColor.aos_menuHeaderTextColor
                )
            )
        }
        if (StringUtils.isNotBlank(mySpec.appColor.aos_menuHeaderBgColor)) {
            drawer.header!!.setBackgroundColor(
                Color.parseColor(
                    mySpec.appColor.aos_menuHeaderBgColor
                )
            )
        } else {
            drawer.header!!.setBackgroundColor(myColor)
        }
        // App switching overrides both the header icon, now loaded from a remote URL, and the name
        // set above.
        if (appContext.isAppSwitchEnabled) {
            Glide.with(this).load(appContext.appIconUrl).into(veranstalterIcon)
            (drawer.header!!.findViewById<View>(R.id.appname) as TextView).text =
                appContext.appName
        }
        val ab = supportActionBar
        ab?.setDisplayHomeAsUpEnabled(false)
        ab?.setHomeButtonEnabled(true)
        // Back stack changes retitle the toolbar through onBackStackChanged.
        getFragmentManager().addOnBackStackChangedListener(this)

        // Beacon monitoring starts only when the Bluetooth check passes and coarse location is
        // granted; otherwise permission is requested with code 10001, and EasyPermissions calls
        // coarseLocationGranted once the user allows it.
        if (appContext.needsBeaconSupport() && verifyBluetooth()) {
            if (EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                startBeaconMonitoring()
            } else {
                EasyPermissions.requestPermissions(this, "Um iBeacons in der Nähe orten zu können, wird Standort Zugriff benötigt", 10001, Manifest.permission.ACCESS_COARSE_LOCATION)
            }
        }

        // Icon downloading happens in the LoadModuleIconsEvent handler, not here.
        appContext.eventBus.post(LoadModuleIconsEvent())
        this.cameraHelper = CameraHelper(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>,
                                            grantResults: IntArray) {
        // Hands results to EasyPermissions, which invokes the @AfterPermissionGranted method whose
        // code matches once all its permissions are held.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    @AfterPermissionGranted(10001)
    fun coarseLocationGranted() {
        startBeaconMonitoring()
    }

    /**
     * This and the following grant callbacks only announce the grant on the bus for whichever
     * screen asked.
     */
    @AfterPermissionGranted(ResourceUploadFragment.EXT_STORAGE_PERMISSION) fun onExtStoragePermissionGranted() {
        appContext.eventBus.post(ExtStorageAccessGrantedEvent())
    }

    @AfterPermissionGranted(ResourceUploadFragment.CAMERA_PERMISSION) fun onCameraPermissionGranted() {
        appContext.eventBus.post(CameraAccessGrantedEvent())
    }

    @AfterPermissionGranted(ResourceUploadFragment.LOCATION_PERMISSION) fun onLocationPermissionGranted() {
        // A pending web geolocation request is answered with allow and retain set to true, then
        // cleared so it is answered once; without one, the grant is treated as a native location
        // request.
        if(activeLocationPermissionsCallback != null) {
            activeLocationPermissionsCallback!!.invoke(activeLocationOrigin, true, true)
            activeLocationPermissionsCallback = null
        } else {
            appContext.eventBus.post(RequestLocationEvent())
        }
    }

    @AfterPermissionGranted(9901) fun onWifiStateAccessGranted() {
        appContext.eventBus.post(WifiStateAccessGrantedEvent())
    }

    /**
     * Builds navigationItems from the spec, rebuilds the visible drawer and opens the first
     * screen. Positions count only kept items: for components [W (Workbook), B, C (no fragment
     * class), D], B gets 0, D gets 1 and the push item 2, so positions stay equal to list indices.
     */
    fun setupNavigationDrawer() {

        for (reference in deviceInfo.components) {
            if (reference.ref != null) {
                componentRefMappings[reference.name] = reference.ref
            } else {
                componentRefMappings[reference.name] = reference.name
            }
        }

        // Optional component name from the launching intent; when it matches a kept component,
        // that position opens instead of the first visible one.
        val selectModuleById = intent.getStringExtra("selectedComponentId")
        var posModuleById: Int? = null

        var pos = 0
        for (reference in mySpec.components) {
            if (reference.type == ComponentType.Workbook) continue

            val item = createNavigationItemFromComponentRef(reference, pos)
            if (item.fragmentClazz == null) continue
            navigationItems.add(item)
            if(selectModuleById != null && selectModuleById == reference.name) {
                posModuleById = pos
            }
            pos++
        }

        // Admin-only push notification entry, appended after all component items so its position
        // is their count.
        val pushNotificationMenuItem = NavigationItem(
            "pushNotify",
            "Push Nachricht",
            resources.getDrawable(R.drawable.chat),
            "material",
            "chat_bubble_outline.png",
            "Push Nachricht",
            pos
        )
        pushNotificationMenuItem.fragmentClazz = PushNotificationFragment::class.java
        pushNotificationMenuItem.adminItem = true
        navigationItems.add(pushNotificationMenuItem)

        /**
         * Check if we have a default module (first shown in menu)
         */
        val firstVisibleIndex = adjustMenuVisibility()
        // Falls back to the first visible position, which is -1 when nothing is visible; navigate
        // ignores positions outside the list.
        var selectItemIndex = posModuleById ?: firstVisibleIndex

        // An index past the end of the list also falls back to the first visible position.
        if(selectItemIndex >= navigationItems.size)
            selectItemIndex = firstVisibleIndex

        /**
         * Check if a beaconId is transmitted with the intent and will navigate to the found beacon
         */
        if (intent.hasExtra("beaconId")) {
            val beaconId = intent.getStringExtra("beaconId")
            val beacon = appContext.findBeaconById(beaconId)
            if(beacon != null) {
                appContext.eventBus.post(beacon)
                return
            }
        }

        /**
         * Navigate to the component
         */
        navigate(selectItemIndex)

    }

    /**
     * Rebuilds the drawer rows from navigationItems according to admin mode and component states,
     * and returns the first visible position or -1. It is called again whenever admin mode or
     * device info changes, since removeAllItems discards the previous rows.
     */
    fun adjustMenuVisibility() : Int {

        drawer.removeAllItems()

        val myItems: MutableList<NavigationItem> = mutableListOf()
        for (item in navigationItems) {
            // Admin items appear only in admin mode and need no component ref lookup.
            if(item.adminItem && appContext.isAdminMode) {
                myItems.add(item)
                continue
            } else if (item.adminItem) {
                continue
            }

            // Other items show only if the device knows the component: PUBLIC for everyone, DRAFT
            // only on an admin device; any other state stays hidden.
            val componentRef = deviceInfo.getComponentRefByName(item.name)
            if (componentRef == null) continue

            if(componentRef.state == ComponentState.PUBLIC) {
                myItems.add(item)
            } else if(deviceInfo.isAdminDevice && componentRef.state == ComponentState.DRAFT) {
                myItems.add(item)
            }
        }

        for (item in myItems) {
            // The identifier is the item's position, not its drawer row, so hidden items leave
            // gaps; e.g. with positions 0 and 2 visible, the second row still navigates to index
            // 2.
            val drawerItem = GbaPrimaryDrawerItem(item.ref)
                .withIdentifier(item.position.toLong())
                .withName(item.title)
                .withIconTintingEnabled(true)
                .withTextColor(itemTextColor)
                .withIconColor(itemIconColor)
                .withSelectedColor(aos_selectedItemBackgroundColor)
                .withSelectedTextColor(aos_selectedItemColor)
                .withSelectedIconColor(aos_selectedItemColor)
                .withBadgeStyle(BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700)) as PrimaryDrawerItem

            drawer.addItem(drawerItem)
        }

        // Fresh rows carry no downloaded icons, so icons are reapplied through the icon update
        // handler.
        appContext.eventBus.post(UpdateModuleIconsEvent())

        return myItems.firstOrNull()?.position ?: -1

    }

    /**
     * Redraws badges from the shared map: rows whose ref has a count show it, all others are
     * cleared. Nothing happens when the map is empty or totalCount is 0; a missing totalCount does
     * not stop it.
     */
    fun onEventMainThread(evt: UpdateBatchIconsEvent) {

        if(badges.isEmpty()) return

        if(badges.get("totalCount") == 0) return

        for (drawerItem in drawer.drawerItems) {
            // Every row added by adjustMenuVisibility is a GbaPrimaryDrawerItem, which this cast
            // depends on.
            val myDrawerItem = drawerItem as GbaPrimaryDrawerItem
            if(badges.containsKey(myDrawerItem.componentRef)) {
                val badgeCount = badges[myDrawerItem.componentRef]!!
                drawer.updateBadge(drawerItem.getIdentifier(), StringHolder(badgeCount.toString()))
            } else {
                myDrawerItem.withBadge(null as StringHolder?)
                drawer.updateItem(drawerItem)
            }
        }

    }

    /**
     * Clears the badge of the opened component both on screen and in the map, so later redraws
     * keep it hidden until onResume reloads the counts.
     */
    fun onEventMainThread(evt: NavigationItemSelectedEvent) {

        if(badges.isEmpty()) return

        if(badges.containsKey(evt.item.ref)) {
            for (drawerItem in drawer.drawerItems) {
                val myDrawerItem = drawerItem as GbaPrimaryDrawerItem
                if(myDrawerItem.componentRef == evt.item.ref) {
                    myDrawerItem.withBadge(null as StringHolder?)
                    drawer.updateItem(drawerItem)
                    badges.remove(evt.item.ref)
                }
            }
        }

    }

    /**
     * Shows the item at pos in the content frame, pushes it on the back stack under its ref,
     * stores the choice in Paper, announces it on the bus and tracks the screen. Out-of-range
     * positions, including -1, do nothing.
     */
    fun navigate(pos: Int) {

        val navigationItem = navigationItems.getOrNull(pos) ?: return

        // A fragment tagged with the item's ref is reused; otherwise a new one is built from
        // fragmentClazz with the component ref, name and title as arguments.
        var fragment: Fragment? = fragmentManager.findFragmentByTag(navigationItem.ref)

        if (fragment == null) {
            val arguments = Bundle()
            arguments.putString("componentRef", navigationItem.ref)
            arguments.putString("componentName", navigationItem.name)
            arguments.putString("componentTitle", navigationItem.title)
            fragment = Fragment.instantiate(this, navigationItem.fragmentClazz.name, arguments)
        }

        // The back stack entry name is the ref, which onBackStackChanged matches to set the title.
        fragmentManager
            .beginTransaction()
            .replace(R.id.content_frame, fragment)
            .addToBackStack(navigationItem.ref)
            .commit()

        // lastPos and lastComponent persist the selection; resetMenuIndexAndKillYourself resets
        // lastPos to 0.
        Paper.book().write("lastPos", pos)
        Paper.book().write("lastComponent", navigationItem.name)
        appContext.eventBus.post(NavigationItemSelectedEvent(navigationItem))

        getWindow().setNavigationBarColor(Color.BLACK)

        drawer.closeDrawer()

        /*
         * Matomo analytics helper class
         */
        val tracker = appContext.tracker
        // Screen views are recorded under the device id as user, and only when analyticsPageId is
        // above 1.
        tracker.dispatchInterval=0
        tracker.userId=appContext.deviceId_2
        if (appContext.analyticsPageId > 1) {
            TrackHelper.track().screen("/module/" + navigationItem.name).title("module/" + navigationItem.title)
                .with(tracker)
        }
    }

    /**
     * Order of checks: an open drawer just closes, then a WebViewContainer may consume the press,
     * and only then is the fragment stack popped.
     */
    override fun onBackPressed() {
        if (drawer.isDrawerOpen) {
            drawer.closeDrawer()
            return
        }

        if(activeFragment is WebViewContainer) {
            if((activeFragment as WebViewContainer).handleBackPressed()) {
                return
            }
        }
        // popBackStack is asynchronous, so the count read next still includes the entry being
        // popped; a count of 1 means the last screen is leaving, and the activity exits with the
        // restart flag set.
        fragmentManager.popBackStack()
        if (fragmentManager.backStackEntryCount == 1) {
            userExit()
        }
    }

    /**
     * Caches menu icons for every spec component: stores each component's icon set name in the
     * iconSet book, then downloads missing icons from the CDN into a book named iconset-<set>,
     * keyed by icon file name. Cached icons are skipped, and a failed download is only logged, so
     * it is tried again the next time this event is handled. Ends by asking for an icon redraw.
     */
    fun onEventBackgroundThread(event: LoadModuleIconsEvent) {

        resources.getDrawable(R.drawable.info)

        for (reference in mySpec.components) {
            // Components without an icon set use default; e.g. icon home.png in set default is
            // fetched from cdnRootUrl + /assets/menuicons/default/android/home.png.
            val iconSet = if(reference.iconSet != null) reference.iconSet else "default"
            Paper.book("iconSet").write(reference.name, iconSet)

            if (reference.icon != null && !StringUtils.isBlank(reference.icon)) {

                if(Paper.book("iconset-" + iconSet).contains(reference.icon)) {
                    continue
                }
                val targetURL = appContext.cdnRootUrl + "/assets/menuicons/" + iconSet + "/android/" + reference.icon
                try {
                    Log.d("START", "Ref: " + reference.name + ": preloading icon " + targetURL)
                    val inputStream = URL(targetURL).openStream()
                    val bytes = inputStream.use { IOUtils.toByteArray(it) }
                    Paper.book("iconset-" + iconSet).write(reference.icon, bytes)
                } catch (e: Exception) {
                    Log.e("START", Log.getStackTraceString(e))
                }
            }
        }
        appContext.eventBus.post(UpdateModuleIconsEvent())
    }

    /**
     * Applies icons to each drawer row: the bundled drawable first, then the cached downloaded
     * bitmap, when one exists for the item's icon set and iconName, replaces it.
     */
    fun onEventMainThread(evt: UpdateModuleIconsEvent) {

        /**
         * Update icons
         */
        for (drawerItem in drawer.getDrawerItems()) {
            // Identifiers are navigationItems indices, so this lookup finds the row's item.
            val navigationItem = navigationItems.get(drawerItem.getIdentifier().toInt())
            if (navigationItem.icon != null) {
                drawer.updateIcon(drawerItem.getIdentifier(), ImageHolder(navigationItem.icon))
            }

            val iconSet: String? = if(navigationItem.iconSet != null) navigationItem.iconSet else "default"

            // Rows without an iconName or without cached bytes keep the bundled icon.
            val bytes = Paper.book("iconset-" + iconSet).read<ByteArray>(navigationItem.iconName ?: continue) ?: continue
            val bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            val menuIcon = BitmapDrawable(resources, bm)
            drawer.updateIcon(drawerItem.getIdentifier(), ImageHolder(menuIcon))
        }
    }

    /**
     * Turns on admin mode for app and device, which makes the push item and draft components
     * visible, then opens the drawer and shows the first visible item.
     */
    fun onEventMainThread(event: ActivateAdminModeEvent) {
        appContext.setAdminMode(true)
        deviceInfo.isAdminDevice = true

        val pos = adjustMenuVisibility()

        drawer.openDrawer()
        navigate(pos)
    }

    /**
     * Opens the component whose name equals componentId; args are stored under lastNavArgs, and
     * old args are deleted when none are given. An unknown id opens nothing, but the pending
     * resume selection is still cleared.
     */
    fun onEventMainThread(event: SelectComponentEvent) {
        selectComponentIdOnResume = null
        // pos counts alongside the loop, which matches item positions since they equal indices.
        var pos = 0
        for(item in navigationItems) {
            if(event.componentId == item.name) {

                /*
                 * Check for property parsing
                 */
                if (event.args != null) {
                    Paper.book().write("lastNavArgs", event.args)
                } else {
                    Paper.book().delete("lastNavArgs")
                }
                navigate(pos)
                return
            }
            pos++
        }
    }

    /**
     * Requests the list component by id through a LoadComponentEvent, carrying the original event
     * as an argument.
     */
    fun onEventMainThread(event: OpenListDetailEvent) {
        val loadEvent = LoadComponentEvent(
            ListComponent::class.java,
            event.listComponentId,
            false)
        loadEvent.args.add(event)
        appContext.eventBus.post(loadEvent)
    }

    /**
     * When a list component with a selected POI arrives, opens the detail screen for the first
     * entry with that poiId using request code 99; without a selection or a match nothing opens.
     */
    fun onEventMainThread(listComponent: ListComponent) {

        if(listComponent.selectedPoiId == null) return

        for (entry in listComponent.entries) {
            if(listComponent.selectedPoiId == entry.poiId) {
                val intent = Intent(this, ListDetailActivity::class.java)
                intent.putExtra("listEntry", entry)
                startActivityForResult(intent, 99)
                break
            }
        }
    }

    /**
     * Toggles a single spinner dialog: the first event shows it, the next dismisses and forgets
     * it, so posts must come in pairs.
     */
    fun onEventMainThread(event: ShowIntermediateProgressEvent){

        if(intermediateProgress == null) {
            intermediateProgress = ProgressDialog(this)
            intermediateProgress!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            intermediateProgress!!.setMessage("Bitte einen Augenblick Geduld...")
            intermediateProgress!!.show()
        } else {
            intermediateProgress!!.dismiss()
            intermediateProgress = null
        }
    }

    /**
     * Handles each activation result once, since processed stops repeat handling of the same
     * event. On success the new device info replaces the old, the menu is rebuilt and the first
     * activated component is opened; a failure always shows the error toast, a success only when
     * not quiet.
     */
    fun onEventMainThread(event: ComponentActivator.ComponentActivatorResponse) {
        if(event.processed) return
        val msg = if (event.success) {
            deviceInfo = event.deviceInfo
            adjustMenuVisibility()
            event.processed = true
            getString(R.string.activation_success)
        } else {
            getString(R.string.activation_error_qr)
        }
        if(!event.quiet || !event.success)
            appContext.showToast(this, msg, Gravity.CENTER)

        if(event.success) {
            val componentId = event.activatedComponents.get(0)
            appContext.eventBus.post(SelectComponentEvent(componentId))
        }
    }

    /**
     * Turns a beacon into a load request for a ComponentActivatorResponse, passing the beacon id
     * and the beacon type marker.
     */
    fun onEventMainThread(beacon: Beacon) {
        val evt = LoadComponentEvent(
            ComponentActivator.ComponentActivatorResponse::class.java,
            beacon.id
        )
        evt.args.add(ComponentActivator.TYPE_BEACON)
        appContext.eventBus.post(evt)
    }

    /**
     * Without fine location permission nothing happens. Otherwise the last known fix, if any, is
     * posted at once, and when startListener is set the shared callback also receives updates
     * every 20000 ms on the main looper.
     */
    fun onEventBackgroundThread(event: RequestLocationEvent) {

        if(!EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)) return

        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        fusedLocationClient.lastLocation
            .addOnSuccessListener { location : Location? ->
                if(location != null) {
                    appContext.eventBus.post(LocationUpdateEvent(location))
                }
            }
        if(!event.startListener) return

        fusedLocationClient.requestLocationUpdates(LocationRequest.create().setInterval(20000),
            myLocationCallback,
            Looper.getMainLooper())

    }

    /**
     * Only CLEAR-BONUSBOOKLET is handled here, case-insensitively: it deletes the stored booklet
     * for the component id.
     */
    fun onEventBackgroundThread(cmd: PushCommand) {
        if ("CLEAR-BONUSBOOKLET".equals(cmd.command, ignoreCase = true)) {
            Paper.book("bonusbooklet").delete(cmd.componentId)
        }
    }

    fun onEventBackgroundThread(event: StopLocationTrackingEvent) {
        LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(myLocationCallback)
    }

    /**
     * Fetches the unread chat count with Basic auth built from the connect token and device id,
     * then stores it as the badge of the first Chat component, keyed by ref or name, or removes
     * that badge at zero. Non-200 responses and failures change nothing; on success badges are
     * redrawn.
     */
    fun onEventBackgroundThread(event: UpdateChatUnreadCountEvent) {
        val authorizationString = Credentials.basic(
            appContext.getConnectToken(),
            appContext.getDeviceId_2()
        )
        Tellavio.getChatServerAPI()
            .getUnreadCount(authorizationString, appContext.getAppId())
            .enqueue(object : Callback<Any?> {
                override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
                    if (response.code() != 200) return
                    val result = response.body() as Map<*, *>?
                    val unreadCount = result!!["response"] as Int
                    for (ref in deviceInfo.components) {
                        if (ref.type == ComponentType.Chat) {
                            if (unreadCount > 0) {
                                badges[ref.ref ?: ref.name] = unreadCount
                            } else {
                                badges.remove(ref.ref ?: ref.name)
                            }
                            break
                        }
                    }
                    appContext.eventBus.post(UpdateBatchIconsEvent())
                }

                override fun onFailure(call: Call<Any?>, t: Throwable) {}
            })
    }

    /**
     * Clears the started-activity flag even for cancelled results, then routes only RESULT_OK
     * results by request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        appContext.setActivityStarted(false)
        if (resultCode != Activity.RESULT_OK) return

        val action = if (data != null) data.action else ""
        // Scan results are recognized by action, not request code; passing the library's own code
        // makes parseActivityResult accept them whatever code the result came back with.
        if (action == "com.google.zxing.client.android.SCAN") {
            // Asynchron
            val result =
                IntentIntegrator.parseActivityResult(IntentIntegrator.REQUEST_CODE, resultCode, data)
            appContext.eventBus.post(result)
        } else if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE) {
            // Picking an image leads straight into the crop screen at 900 by 900, whose result
            // returns under CROP_IMAGE_ACTIVITY_REQUEST_CODE below.
            CropImage.activity(CropImage.getPickImageResultUri(this, data))
                .setRequestedSize(900, 900)
                .setActivityTitle("Bild anpassen")
                .setAllowRotation(true)
                .start(this)
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            SpecialUrlHandler.processCameraResult(appContext, result)
        } else if (requestCode == CameraHelper.REQUEST_CODE_CAMERA) {
            cameraHelper!!.processCameraResult(data)
        } else if (requestCode == WebViewJavascriptInterface.CAMERA_RESULT) {
            WebViewJavascriptInterface.instance.processCameraResult(data)
        } else if (requestCode == WebViewJavascriptInterface.FILE_CHOOSER_RESULT) {
            WebViewJavascriptInterface.instance.processFileChooserResult(data)
        } else if (requestCode == WebViewJavascriptInterface.FILE_ATTACHMENT_PICKER_RESULT) {
            WebViewJavascriptInterface.instance.processAttachmentPickerResult(data)
        } else if (requestCode == 6543) {
            SpecialUrlHandler.processSelectedImageResult(this, data)
        } else if (requestCode == 8112) {
            SpecialUrlHandler.processCameraResult(data)
        } else if (requestCode == CameraHelper.REQUEST_CODE_GALLERY) {
            cameraHelper!!.processGalleryResult(data)
        } else if (requestCode == 157) {
            appContext.eventBus.post(ResumeEvent())
        } else if (requestCode == 1812) {
            appContext.eventBus.post(ResumeEvent())
        } else {

            /*
             * See if we will receive a componentId to select at return
             */
            if(data != null && data.getExtras() != null) {
                // Any other result may name a component to open; it is kept until onResume, which
                // Android runs after this method.
                val componentId = data.getStringExtra("componentId")
                if(componentId != null) {
                    selectComponentIdOnResume = componentId
                }
            }
        }
    }

    fun onEventMainThread(notification: PushNotification) {
        appContext.showToast(this, notification.message, Gravity.TOP)
    }

    /**
     * Shows the action bar again and sets the title from the top entry, whose name is the ref
     * given in navigate; entries with no matching item leave the title unchanged.
     */
    override fun onBackStackChanged() {
        supportActionBar!!.show()
        val count = fragmentManager.backStackEntryCount

        if (count > 0) {
            val info = fragmentManager.getBackStackEntryAt(count - 1)
            val currentFragmentTag = info.name
            if (currentFragmentTag != null) {
                for (item in navigationItems) {
                    if (currentFragmentTag == item.ref) {
                        setTitle(item.title)
                        break
                    }
                }

            }
        }
        getWindow().setNavigationBarColor(Color.BLACK)
    }

    /**
     * Each fragment posting itself becomes the active one, and its requested orientation is
     * applied to the activity.
     */
    fun onEvent(fragment: IGbaFragment) {
        activeFragment = fragment
        setRequestedOrientation(fragment.requestedOrientation)
    }

    /**
     * Reloads badges from the server on every resume, then asks for the chat count and a badge
     * redraw. After a back-out exit (isRestart) it also reloads barcodes and the S3 listing and
     * marks all stored components dirty. A component chosen in onActivityResult is opened last.
     */
    override fun onResume() {
        super.onResume()

        Tellavio.getTellavioAPI().getBadges(appContext.appId).enqueue(object : Callback<Any?> {
            override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
                // The map is emptied even for unsuccessful responses, so stale counts vanish; a
                // network failure leaves it as it was.
                badges.clear()
                if (response.isSuccessful) {
                    val result = response.body() as Map<String, Int>?
                    badges.clear()
                    badges.putAll(result!!)
                    appContext.eventBus.post(UpdateChatUnreadCountEvent())
                    appContext.eventBus.post(UpdateBatchIconsEvent())
                }
            }

            override fun onFailure(call: Call<Any?>, t: Throwable) {}
        })

        /*
         * Check if we had a restart and nav to project if true
         */
        if (appContext.isRestart) {
            appContext.setRestart(false)
            appContext.eventBus.post(ResumeEvent())
            appContext.eventBus.post(LoadComponentEvent(
                Barcodes::class.java,
                "barcodes",
                true
            ))
            appContext.eventBus.post(LoadComponentEvent(
                S3ObjectListing::class.java,
                "s3Listing",
                true
            ))

            /*
             * Mark all components as dirty to force reload
             */
            val deviceInfo = Paper.book().read<DeviceInfo>("deviceInfo")
            // Dirty flags are keyed by ref or name, the same keys the badge map uses.
            if (deviceInfo != null) {
                for (ref in deviceInfo.components) {
                    Paper.book("dirtyFlags").write(ref.ref ?: ref.name, true)
                }
            }
        }

        if(selectComponentIdOnResume != null) {
            appContext.eventBus.post(SelectComponentEvent(selectComponentIdOnResume!!))
        }
    }

    /**
     * Sets the restart flag that onResume reads before finishing.
     */
    private fun userExit() {
        appContext.setRestart(true)
        finish()
    }

    /**
     * Resets the stored position, starts the splash screen in a new task, then ends this activity
     * and the process so the app starts over.
     */
    override fun resetMenuIndexAndKillYourself() {
        Paper.book().write("lastPos", 0)
        val intent = Intent(this, SplashScreen::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
        exitProcess(0)
    }

    /**
     * Unregisters from the bus, stops location updates and broadcasts BROADCAST_DESTROY.
     */
    override fun onDestroy() {
        super.onDestroy()
        appContext.eventBus.unregister(this)
        LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(myLocationCallback)

        sendBroadcast(Intent(Constants.BROADCAST_DESTROY))
    }

}
