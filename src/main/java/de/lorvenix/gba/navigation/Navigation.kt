/*
 * Extension functions on MainActivity4 that turn portal component references into navigation
 * entries, sync beacon definitions and check Bluetooth before beacon use.
 * createNavigationItemFromComponentRef resolves a mapping key and title, then picks a fragment
 * class from the component type, loading some classes by name so they can be absent from the
 * build. startBeaconMonitoring fetches the app's beacons asynchronously, rebuilds the Paper
 * "beacons" store and then posts the result on the event bus. verifyBluetooth reports through its
 * return value and a dialog whether beacon features can run.
 */
package de.lorvenix.gba.navigation

import android.app.AlertDialog
import android.util.Log

import de.tellavio.component.member.UserProfileFragment
import de.lorvenix.R
import de.lorvenix.de.tellavio.api.chat.Tellavio
import de.lorvenix.gba.component.ApplicationFrameFragment
import de.lorvenix.gba.component.ImageNavigationFragment
import de.lorvenix.gba.component.ListFragment
import de.lorvenix.gba.component.PushHistoryFragment
import de.lorvenix.gba.component.RecommendationFragment
import de.lorvenix.gba.component.TextFragment
import de.lorvenix.gba.component.bonusbooklet.BonusBookletFragment2
import de.lorvenix.gba.component.bonuscampaign.BonusCampaignFragment2
import de.lorvenix.gba.component.chat.ChatFragment
import de.lorvenix.gba.component.chat.InteractiveListFragment
import de.lorvenix.gba.component.coupons.CouponFragment
import de.lorvenix.gba.component.fileshare.FileShareFragment
import de.lorvenix.gba.component.gallery.GalleryFragment2
import de.lorvenix.gba.component.imageupload.MultiImageUploaderFragment
import de.lorvenix.gba.component.itemtracker.GoogleMapsBasedItemTrackerFragment
import de.lorvenix.gba.component.map.MapFragment2
import de.lorvenix.gba.component.settings.SettingsTabFragment
import de.lorvenix.gba.component.sportausweis.DSAMainFragment
import de.lorvenix.gba.component.twoshot.TwoShotImageFragment
import de.lorvenix.gba.component.wifi.WifiConnectFragment
import de.lorvenix.gba.component.wikitude.WikitudeARViewerPlaceHolder
import de.lorvenix.portal.dto.Beacon
import de.lorvenix.portal.dto.Beacons
import de.lorvenix.portal.dto.component.ComponentReference
import de.lorvenix.portal.dto.component.ComponentType

import io.paperdb.Paper

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// container for extensions to MainActivity4

// returns a navigationItem from a componentReference
public fun MainActivity4.createNavigationItemFromComponentRef(ref: ComponentReference, pos: Int):NavigationItem {
    // The key is chosen in order: the componentRefMappings entry for ref.name, then ref.ref, then
    // ref.name. For example, a reference named "news" with no mapping and a null ref gets "news".
    val mapping = componentRefMappings.get(ref.name) ?: ref.ref ?: ref.name
    // A fixed info drawable is passed as the icon, while the reference's own iconSet and icon go
    // along separately. A null title falls back to the name.
    val icon = resources.getDrawable(R.drawable.info)
    val item = NavigationItem(mapping, ref.name, icon ,ref.iconSet,ref.icon, ref.title?:ref.name, pos)
    item.state = ref.state

    // map componentType to fragment we want to show
    if (ref.type == ComponentType.TextImage) item.fragmentClazz = TextFragment::class.java
    else if (ref.type == ComponentType.List) item.fragmentClazz = ListFragment::class.java
    else if (ref.type == ComponentType.Gallery) item.fragmentClazz = GalleryFragment2::class.java
    else if (ref.type == ComponentType.Map) item.fragmentClazz = MapFragment2::class.java
    else if (ref.type == ComponentType.Recommendation) item.fragmentClazz = RecommendationFragment::class.java
    else if (ref.type == ComponentType.Coupons) item.fragmentClazz = CouponFragment::class.java
    else if (ref.type == ComponentType.Help) item.fragmentClazz = SettingsTabFragment::class.java
    else if (ref.type == ComponentType.Booklet) item.fragmentClazz = BonusBookletFragment2::class.java
    else if (ref.type == ComponentType.ResourceUpload) item.fragmentClazz = MultiImageUploaderFragment::class.java
    else if (ref.type == ComponentType.PushHistory) item.fragmentClazz = PushHistoryFragment::class.java
    else if (ref.type == ComponentType.BonusCampaign) item.fragmentClazz = BonusCampaignFragment2::class.java
    else if (ref.type == ComponentType.ImageNavigation) item.fragmentClazz = ImageNavigationFragment::class.java
    else if (ref.type == ComponentType.InteractiveList) item.fragmentClazz = InteractiveListFragment::class.java
    else if (ref.type == ComponentType.Chat) item.fragmentClazz = ChatFragment::class.java
    else if (ref.type == ComponentType.ItemTracker) item.fragmentClazz = GoogleMapsBasedItemTrackerFragment::class.java
    else if (ref.type == ComponentType.TwoShotImageProvider) item.fragmentClazz = TwoShotImageFragment::class.java
    else if (ref.type == ComponentType.DSAWS_IDCard) item.fragmentClazz = DSAMainFragment::class.java
    else if (ref.type == ComponentType.Profile) item.fragmentClazz = UserProfileFragment::class.java
    else if (ref.type == ComponentType.Application) item.fragmentClazz = ApplicationFrameFragment::class.java
    else if (ref.type == ComponentType.FileShare) item.fragmentClazz = FileShareFragment::class.java
    else if (ref.type == ComponentType.BlueCode) {
        // Loaded by name so the app still runs when this class is not compiled in. On failure only
        // an error is logged and fragmentClazz keeps whatever value NavigationItem already had.
        try {
            item.fragmentClazz = Class.forName("de.lorvenix.gba.component.bluecode.BlueCodeFragment")
        } catch(e: ClassNotFoundException) {
            Log.e("MainActivity", "BlueCode component '${ref.name}' is not part of the build")
        }
    }
    else if (ref.type == ComponentType.Wikitude_AR) {
        // Unlike BlueCode, this branch sets a fragment class in both outcomes.
        try {
            item.fragmentClazz = Class.forName("de.lorvenix.gba.component.wikitude.WikitudeARViewerFragment")
        } catch(e: ClassNotFoundException) {
            // fall back to the placeholder when the Wikitude fragment is not part of the build
            item.fragmentClazz = WikitudeARViewerPlaceHolder::class.java
        }
    }
    else if (ref.type == ComponentType.WIFIConnect) item.fragmentClazz = WifiConnectFragment::class.java
    else if (ref.type == ComponentType.Custom) {
        // The class name is the app's package name plus the reference name. Package "a.b" and name
        // "Quiz" give "a.b.Quiz", so custom fragments must sit directly in that package under
        // exactly that name.
        val cName = this.appContext.packageName + "." +  ref.name
        try {
            item.fragmentClazz = Class.forName(cName)
        } catch(exc: ClassNotFoundException) {
            Log.e("MainActivity",  "could not instanciate custom component '${ref.name}'" )
        }
    }
    // Component types not matched above also come back with fragmentClazz untouched, so callers
    // must handle an item without a new fragment class.
    return item
}

//======================================================================================================================
//
// iBeacons
//
//======================================================================================================================

// load beacon definitions from AppPortal and add to the beacon store (paper)
fun MainActivity4.startBeaconMonitoring() {
    // enqueue runs the request asynchronously, so the store is updated some time after this
    // function returns.
    Tellavio.getTellavioAPI().loadBeacons(this.appContext.getAppId()).enqueue(object : Callback<Array<Beacon>> {
        override fun onResponse(call: Call<Array<Beacon>>, response: Response<Array<Beacon>>) {
            val beacons: Array<Beacon>? = response.body()
            // A response without a body leaves the stored beacon config as it was.
            val beaconList = beacons?.asList() ?: return

            // Both maps are cleared so that the store holds only the latest server list, replacing
            // rather than merging earlier entries.
            val bCfg = Paper.book("beacons").read<Beacons>("config", Beacons())
            bCfg.map.clear()
            bCfg.extId2intIdMap.clear()
            for (beacon in beaconList) {
                // The external id is the upper-cased UUID, major and minor joined by "/". For
                // example, uuid "f7a3", major 1 and minor 2 give "F7A3/1/2". A null UUID becomes
                // "null", and a later beacon with the same key overwrites the earlier mapping.
                val id = "" + (beacon.uuid?.toUpperCase()) + "/" + (beacon.majorVersion) + "/" + (beacon.minorVersion)
                bCfg.extId2intIdMap[id] = beacon.id
                bCfg.map[beacon.id] = beacon
            }
            // The config is saved before it is posted, so subscribers that read the book see the
            // new data.
            Paper.book("beacons").write("config", bCfg)
            // An empty list still clears and saves the store but posts no event.
            if (beaconList.size > 0) { // only if there are beacons, we repost
                appContext.getEventBus().post(bCfg)
            }
        }
        // Failures are ignored, which keeps the previously stored config.
        override fun onFailure(call: Call<Array<Beacon>>, t: Throwable) {
        }
    })
}


// checks that Bluetooth is available, otherwise informs the user with a dialog
fun MainActivity4.verifyBluetooth(): Boolean {
    try {
        // A false result shows a dialog asking the user to enable Bluetooth and restart.
        if (!appContext.getBeaconManager().checkAvailability()) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Bluetooth ist nicht eingeschaltet")
            builder.setIcon(R.drawable.outline_bluetooth_black_48)
            builder.setMessage("Bitte aktivieren Sie Bluetooth in den Einstellungen und Starten Sie die App neu, wenn Sie die iBeacon Funktionalität nutzen möchten.")
            // A null listener means OK only dismisses the dialog.
            builder.setPositiveButton(android.R.string.ok, null)
            builder.show()
            return false
        }
    } catch(e: RuntimeException) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Bluetooth LE nich verfügbar")
        builder.setMessage("Dieses Gerät unterstützt keine Bluetooth LE Funktionen")
        builder.setPositiveButton(android.R.string.ok, null)
        builder.show()

        return false
    }
    // True only when the availability check passed without throwing.
    return true
}
