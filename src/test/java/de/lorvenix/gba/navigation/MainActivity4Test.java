/*
 * Tests MainActivity4's drawer building, navigation, back handling, admin mode, progress dialog
 * and push events. startMain feeds the app description SPEC and the device record DEVICE, while
 * startApp uses whatever the backend server holds. Assertions read the fragment in content_frame,
 * values stored through Paper, the tracked screens, event bus registration and recorded
 * broadcasts. Every event goes through post(), which settles the looper so the activity has
 * reacted before the assertions run.
 */
package de.lorvenix.gba.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.Gravity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import de.lorvenix.AppTestSupport;
import de.lorvenix.R;
import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.IGbaFragment;
import de.lorvenix.gba.component.ApplicationFrameFragment;
import de.lorvenix.gba.component.ListFragment;
import de.lorvenix.gba.component.SplashScreen;
import de.lorvenix.gba.component.TextFragment;
import de.lorvenix.gba.component.WebViewContainer;
import de.lorvenix.gba.component.bluecode.BlueCodeFragment;
import de.lorvenix.gba.component.map.MapFragment2;
import de.lorvenix.gba.component.wikitude.WikitudeARViewerPlaceHolder;
import de.lorvenix.gba.event.ResumeEvent;
import de.lorvenix.gba.event.SelectComponentEvent;
import de.lorvenix.gba.utils.ShowIntermediateProgressEvent;
import de.lorvenix.portal.dto.Barcodes;
import de.lorvenix.portal.dto.DeviceInfo;
import de.lorvenix.portal.dto.PushNotification;
import de.lorvenix.portal.dto.S3ObjectListing;
import de.lorvenix.portal.dto.component.ComponentReference;
import de.tellavio.ActivateAdminModeEvent;
import io.paperdb.Paper;
import org.matomo.sdk.Tracker;

/** The main screen against the stand-in server: drawer, navigation, back, admin mode and its events. */
@RunWith(RobolectricTestRunner.class)
public class MainActivity4Test {

    @Rule
    public final ExternalResource server = AppTestSupport.server();

    /**
     * Of seven components, the expected drawer keeps only news, code and ar. Mappe (Workbook) and
     * Quiz (Custom) are left out even though DEVICE lists them as PUBLIC, hidden is not listed by
     * DEVICE at all, and draft is DRAFT.
     */
    public static final String SPEC = "{name:'demo',appColor:{r:200,g:40,b:40},components:["
            + "{name:'news',type:'TextImage',title:'Neuigkeiten'},{name:'book',type:'Workbook',title:'Mappe'},"
            + "{name:'code',type:'BlueCode',title:'Bluecode'},{name:'ar',type:'Wikitude_AR',title:'AR'},"
            + "{name:'Quiz',type:'Custom',title:'Quiz'},{name:'hidden',type:'TextImage',title:'Versteckt'},"
            + "{name:'draft',ref:'r-draft',type:'TextImage',title:'Entwurf'}]}";
    /**
     * Lists every component of SPEC except hidden; draft carries the same ref and appears in the
     * drawer only when adminDevice is true.
     */
    public static final String DEVICE = "{deviceId:'d1',adminDevice:false,components:[{name:'news',state:'PUBLIC'},"
            + "{name:'book',state:'PUBLIC'},{name:'code',state:'PUBLIC'},{name:'ar',state:'PUBLIC'},"
            + "{name:'Quiz',state:'PUBLIC'},{name:'draft',ref:'r-draft',state:'DRAFT'}]}";

    public static class Recorder {
        /**
         * A concurrent list lets events be added from another thread while the test iterates it.
         */
        public final List<Class<?>> events = new CopyOnWriteArrayList<>();

        public void onEvent(Object event) {
            events.add(event.getClass());
        }
    }

    private static Fragment shown(MainActivity4 main) {
        // Uses the platform FragmentManager, so it finds only android.app.Fragment instances
        // placed in content_frame.
        return main.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static GbaApplication app() {
        return (GbaApplication) RuntimeEnvironment.getApplication();
    }

    private static void post(Object event) throws InterruptedException {
        app().getEventBus().post(event);
        AppTestSupport.settle();
    }

    @Test
    public void drawerHoldsMappedComponentsThatTheDeviceMaySee() throws Exception {
        MainActivity4 main = AppTestSupport.startMain(SPEC, DEVICE);
        assertEquals(List.of("Neuigkeiten", "Bluecode", "AR"), AppTestSupport.drawerTitles(main));
        assertEquals(BlueCodeFragment.class, main.getNavigationItems().get(1).getFragmentClazz());
        assertEquals(WikitudeARViewerPlaceHolder.class, main.getNavigationItems().get(2).getFragmentClazz());
        assertTrue(shown(main) instanceof TextFragment);

        // With adminDevice true, the DRAFT component "Entwurf" is added after the public ones.
        main = AppTestSupport.startMain(SPEC, DEVICE.replace("adminDevice:false", "adminDevice:true"));
        assertEquals(List.of("Neuigkeiten", "Bluecode", "AR", "Entwurf"), AppTestSupport.drawerTitles(main));

        // With every state DRAFT and adminDevice false, the drawer is empty and content_frame
        // holds no fragment.
        main = AppTestSupport.startMain(SPEC, DEVICE.replace("PUBLIC", "DRAFT")); // nothing to show
        assertEquals(List.of(), AppTestSupport.drawerTitles(main));
        assertEquals(null, shown(main));
    }

    @Test
    public void selectedComponentOpensFirstAndTappedItemIsShownKeptAndTracked() throws Exception {
        // The selectedComponentId extra on the splash intent opens halle first instead of the
        // first drawer item.
        MainActivity4 main = AppTestSupport.startApp(new Intent(app(), SplashScreen.class).putExtra("selectedComponentId", "halle"));
        assertTrue(shown(main) instanceof MapFragment2);

        main.drawer.openDrawer();
        AppTestSupport.settle();
        // Clicking adapter position 2 opens Spielplan, which is stored below as lastPos 1.
        main.drawer.getRecyclerView().findViewHolderForAdapterPosition(2).itemView.performClick();
        AppTestSupport.settle();

        assertTrue(shown(main) instanceof ListFragment);
        // Compared as Bundle.toString, so the keys, values and their printed order are all fixed
        // by this assertion.
        assertEquals("Bundle[{componentRef=spielplan, componentTitle=Spielplan, componentName=spielplan}]", shown(main).getArguments().toString());
        assertEquals("Spielplan", main.getSupportActionBar().getTitle());
        assertEquals(Integer.valueOf(1), Paper.book().read("lastPos"));
        assertEquals("spielplan", Paper.book().read("lastComponent"));
        List<Tracker.Screen> screens = app().getTracker().getTrackedScreens();
        // Only the latest tracked screen is checked; its path is /module/ followed by the
        // component name.
        assertEquals("/module/spielplan", screens.get(screens.size() - 1).path);
    }

    @Test
    public void backClosesDrawerLetsWebViewTakeItPopsAndExitsThenRestartReloads() throws Exception {
        MainActivity4 main = AppTestSupport.startApp();
        post(new SelectComponentEvent("ticketshop"));
        Fragment ticketshop = shown(main);

        // A proxy implementing both IGbaFragment and WebViewContainer answers true to
        // handleBackPressed and -1 to every other call. Posting it hands back presses to it, as to
        // a web view that still has history.
        post(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IGbaFragment.class, WebViewContainer.class},
                (proxy, method, args) -> method.getName().equals("handleBackPressed") ? (Object) true : (Object) (-1)));
        // This first back press goes to the posted container, which takes it.
        main.onBackPressed();
        main.drawer.getDrawerLayout().openDrawer(Gravity.START, false);
        assertTrue(main.drawer.isDrawerOpen());
        main.onBackPressed();
        // Sixty frames of 16 ms give about 960 ms for the slide; computeScroll advances the
        // drawer's scroller once per frame.
        for (int frame = 0; frame < 60; frame++) { // the closing slide, frame by frame as drawing runs it
            shadowOf(main.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            main.drawer.getDrawerLayout().computeScroll();
        }
        AppTestSupport.settle();
        assertFalse(main.drawer.isDrawerOpen());
        // Two back stack entries remain, so neither back press so far has popped a fragment.
        assertEquals(2, main.getFragmentManager().getBackStackEntryCount());

        // Makes the real ticketshop fragment the current container again.
        post(ticketshop); // the page has no history: it declines
        main.onBackPressed();
        AppTestSupport.settle();
        // This back press pops one entry and returns to the text fragment, without finishing the
        // activity.
        assertTrue(shown(main) instanceof TextFragment);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        // With nothing left to pop, the next back press finishes the activity and marks the app
        // for restart.
        assertTrue(app().isRestart());

        Recorder recorder = new Recorder();
        app().getEventBus().register(recorder);
        // The recorder was registered before this new start, so it must see these three event
        // classes among everything posted during startup.
        AppTestSupport.startApp();
        assertTrue(recorder.events.containsAll(List.of(ResumeEvent.class, Barcodes.class, S3ObjectListing.class)));
        // After the restart, every component in the stored device info is flagged true in the
        // dirtyFlags book.
        for (ComponentReference ref : Paper.book().<DeviceInfo>read("deviceInfo").getComponents()) {
            assertEquals(true, Paper.book("dirtyFlags").read(ref.getName()));
        }
    }

    @Test
    public void eventsOpenComponentsTurnOnAdminModeShowProgressAndPushMessages() throws Exception {
        MainActivity4 main = AppTestSupport.startApp();
        Map<String, String> args = new HashMap<>(Map.of("tab", "2"));
        post(new SelectComponentEvent("ticketshop", args));
        Fragment ticketshop = shown(main);
        assertTrue(ticketshop instanceof ApplicationFrameFragment);
        // The args map is stored as lastNavArgs and compared by equality with the map that was
        // posted.
        assertEquals(args, Paper.book().read("lastNavArgs"));
        post(new SelectComponentEvent("spielplan"));
        assertTrue(shown(main) instanceof ListFragment);
        // Opening spielplan puts ticketshop on the back stack, unregisters it from the bus, and
        // removes lastNavArgs, since spielplan came without args.
        assertFalse("on the back stack", app().getEventBus().isRegistered(ticketshop));
        assertFalse(Paper.book().contains("lastNavArgs"));

        // Delivers an activity result carrying componentId halle; the map fragment is expected
        // only after onResume and settling.
        shadowOf(main).callOnActivityResult(99, Activity.RESULT_OK, new Intent().putExtra("componentId", "halle"));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        AppTestSupport.settle();
        assertTrue(shown(main) instanceof MapFragment2);

        // Admin mode adds draft entries such as "Gewinnspiel (Entwurf)" and a final "Push
        // Nachricht" item, and the first item is shown again.
        post(new ActivateAdminModeEvent(false));
        assertTrue(app().isAdminMode());
        List<String> titles = AppTestSupport.drawerTitles(main);
        assertTrue(titles.contains("Gewinnspiel (Entwurf)"));
        assertEquals("Push Nachricht", titles.get(titles.size() - 1));
        assertTrue(shown(main) instanceof TextFragment);

        // The same event toggles the dialog: the first post shows it and the second hides it.
        post(new ShowIntermediateProgressEvent());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        post(new ShowIntermediateProgressEvent());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Gson's fromJson(String) parses leniently, so single quotes and unquoted keys are
        // accepted.
        post(new com.google.gson.Gson().fromJson("{message:'Einlass ab 17:30 Uhr'}", PushNotification.class));
        assertEquals("Einlass ab 17:30 Uhr", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetMenuIndexRestartsAtTheSplashScreenAndDestroyBroadcasts() throws Exception {
        MainActivity4 main = AppTestSupport.startMain(SPEC, DEVICE);
        // Expects exit status 0 from resetMenuIndexAndKillYourself, followed by lastPos reset to
        // 0, a new SplashScreen start and the activity finishing.
        assertEquals(0, AppTestSupport.exitStatusOf(main::resetMenuIndexAndKillYourself));
        assertEquals(Integer.valueOf(0), Paper.book().read("lastPos"));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());

        // On destroy, the activity leaves the event bus, and the last broadcast sent carries the
        // destroy action.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
        assertFalse(app().getEventBus().isRegistered(main));
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        assertEquals("de.tellavio.broadcast.destroy", sent.get(sent.size() - 1).getAction());
    }
}
