package de.lorvenix;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Paths;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import de.lorvenix.gba.component.SplashScreen;
import de.lorvenix.gba.navigation.MainActivity4;
import de.lorvenix.portal.dto.DeviceInfo;
import de.lorvenix.portal.dto.ProjectSpecification;
import de.lorvenix.stubs.BackendServer;

/** What the tests share: the stand-in server, the start of the app and waiting for its background work. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Starts the stand-in server from its data file, on the port that the app's settings name. */
    public static void startServer() throws Exception {
        BackendServer.start(8089, Paths.get("stubs/data/app.json"));
    }

    /** The stand-in server for each test of a class: {@code @Rule public final ExternalResource server = AppTestSupport.server();} */
    public static ExternalResource server() {
        return new ExternalResource() {
            @Override
            protected void before() throws Exception {
                startServer();
            }

            @Override
            protected void after() {
                BackendServer.stop();
            }
        };
    }

    /** Takes a component off the stand-in server, as when the portal withdraws it. */
    public static void withdraw(String name) {
        BackendServer.state().getAsJsonArray("components").asList().removeIf(c -> c.getAsJsonObject().get("name").getAsString().equals(name));
    }

    /** Lets the app's background calls finish and their results arrive on the main thread. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the app as the launcher does: SplashScreen against the server, then the main screen it opens. */
    public static MainActivity4 startApp(Intent splashIntent) throws InterruptedException {
        return launch(splashIntent).get();
    }

    /** As startApp, with the main screen's controller (to take it through the lifecycle). */
    public static ActivityController<MainActivity4> launch(Intent splashIntent) throws InterruptedException {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, splashIntent).setup().get();
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            settle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull("SplashScreen started nothing", next);
        ActivityController<MainActivity4> main = Robolectric.buildActivity(MainActivity4.class, next).setup();
        settle();
        return main;
    }

    public static MainActivity4 startApp() throws InterruptedException {
        return startApp(new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class));
    }

    /** Starts the main screen directly with a specification and device info given as JSON. */
    public static MainActivity4 startMain(String spec, String device) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity4.class);
        intent.putExtra("projectSpec", new Gson().fromJson(spec, ProjectSpecification.class));
        intent.putExtra("deviceConfig", new Gson().fromJson(device, DeviceInfo.class));
        MainActivity4 activity = Robolectric.buildActivity(MainActivity4.class, intent).setup().get();
        settle();
        return activity;
    }

    public static List<String> drawerTitles(MainActivity4 activity) {
        List<String> titles = new ArrayList<>();
        for (IDrawerItem<?, ?> item : activity.drawer.getDrawerItems()) {
            titles.add(((Nameable<?>) item).getName().getText().toString());
        }
        return titles;
    }

    /** Runs code that ends the process (exitProcess) and returns the exit status instead of ending the test run. */
    @SuppressWarnings("removal")
    public static int exitStatusOf(Runnable code) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitCalled(status);
            }
        });
        try {
            code.run();
            return -1;
        } catch (ExitCalled exit) {
            return exit.status;
        } finally {
            System.setSecurityManager(previous);
        }
    }

    private static final class ExitCalled extends SecurityException {
        final int status;

        ExitCalled(int status) {
            this.status = status;
        }
    }
}
