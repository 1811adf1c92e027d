package de.lorvenix.gba.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import de.lorvenix.R;
import de.lorvenix.gba.navigation.MainActivity4;
import de.lorvenix.stubs.BackendServer;

/** The start: SplashScreen against the stand-in server reaches the main screen. Also leaves target/screens/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SplashScreenTest {

    @Before
    public void startServer() throws Exception {
        BackendServer.start(8089, Paths.get("stubs/data/app.json"));
    }

    @After
    public void stopServer() {
        BackendServer.stop();
    }

    /** Lets the app's background calls finish and their results arrive on the main thread. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static MainActivity4 startApp() throws InterruptedException {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            settle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull("SplashScreen started nothing", next);
        MainActivity4 main = Robolectric.buildActivity(MainActivity4.class, next).setup().get();
        settle();
        return main;
    }

    @Test
    public void startReachesMainScreenWithTheComponentsTheDeviceMaySee() throws Exception {
        MainActivity4 main = startApp();

        List<String> titles = de.lorvenix.gba.navigation.MainActivity4Test.drawerTitles(main);
        assertEquals(List.of("Neuigkeiten", "Spielplan", "Fan-Foto senden", "Ticketshop", "Mein Profil", "Fan-Chat", "Anfahrt", "Hilfe & Einstellungen"), titles);

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        main.drawer.getDrawerLayout().openDrawer(Gravity.START, false);
        settle();
        View root = main.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "start.png"))) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Files.write(new File(dir, "start.txt").toPath(), ("Titel: " + toolbar.getTitle() + "\nMenü: "
                + String.join(", ", titles) + "\n").getBytes(StandardCharsets.UTF_8));
    }
}
