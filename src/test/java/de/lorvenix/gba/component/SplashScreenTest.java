/*
 * Drives the app from its launch activity to the main activity under Robolectric, once with the
 * backend server answering and once after it has been stopped. The first test checks the drawer
 * titles. It then opens the drawer, draws the whole window into a bitmap, and writes that bitmap
 * plus a text summary to target/screens. The second test checks that a toast appears, that no
 * further activity is started and that the splash activity is not finishing. Both tests run inside
 * the rule that AppTestSupport.server() supplies.
 */
package de.lorvenix.gba.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import de.lorvenix.AppTestSupport;
import de.lorvenix.R;
import de.lorvenix.gba.navigation.MainActivity4;
import de.lorvenix.stubs.BackendServer;

/** The start: SplashScreen against the stand-in server reaches the main screen. Also leaves target/screens/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SplashScreenTest {

    /**
     * JUnit wraps each test in this rule; what it sets up and tears down is defined by
     * AppTestSupport.server().
     */
    @Rule
    public final ExternalResource server = AppTestSupport.server();

    @Test
    public void startReachesMainScreenWithTheComponentsTheDeviceMaySee() throws Exception {
        MainActivity4 main = AppTestSupport.startApp();

        List<String> titles = AppTestSupport.drawerTitles(main);
        // List equality compares element by element, so a reordered drawer fails here just as a
        // missing or renamed item does.
        assertEquals(List.of("Neuigkeiten", "Spielplan", "Fan-Foto senden", "Ticketshop", "Mein Profil", "Fan-Chat", "Anfahrt", "Hilfe & Einstellungen"), titles);

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The false argument opens the drawer without animation, so settle() only has to drain
        // pending work before the open drawer is drawn.
        main.drawer.getDrawerLayout().openDrawer(Gravity.START, false);
        AppTestSupport.settle();
        View root = main.getWindow().getDecorView();
        // createBitmap throws for a zero width or height, so the decor view must already be laid
        // out at this point.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File dir = new File("target/screens");
        // The result of mkdirs is ignored; if the folder cannot be created, the FileOutputStream
        // below throws instead.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "start.png"))) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Records the toolbar title and the drawer titles joined by ", ", encoded as UTF-8 so that
        // the umlaut in "Menü" is written correctly.
        Files.write(new File(dir, "start.txt").toPath(), ("Titel: " + toolbar.getTitle() + "\nMenü: "
                + String.join(", ", titles) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void withoutServerTheSplashScreenSaysSoAndStays() throws Exception {
        // The server is stopped before the splash activity is built, so nothing answers while it
        // starts up.
        BackendServer.stop();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        AppTestSupport.settle();

        assertEquals(splash.getString(R.string.splash_server_not_reachable), ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity returns null only when no startActivity call was recorded.
        // Together with the isFinishing check, this shows the splash screen neither moved on nor
        // closed.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }
}
