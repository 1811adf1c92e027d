/*
 * Calls MyFcmListenerService directly with RemoteMessage objects built from key/value bundles. It
 * checks stored values, server state and the notifications posted to the NotificationManager. A
 * fresh service is set up before each test. Some paths complete asynchronously, so tests settle
 * the looper, or poll, before reading notifications.
 */
package de.tellavio.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import de.lorvenix.AppTestSupport;
import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.component.SplashScreen;
import de.lorvenix.gba.navigation.MainActivity4Test;
import de.lorvenix.stubs.BackendServer;
import io.paperdb.Paper;

/** Push messages as Firebase hands them to the service; the notifications read back from the NotificationManager. */
@RunWith(RobolectricTestRunner.class)
public class MyFcmListenerServiceTest {

    @Rule
    public final ExternalResource server = AppTestSupport.server();

    private static final String APP = "skyliners-app";
    private MyFcmListenerService service;

    @Before
    public void setUp() throws Exception {
        service = Robolectric.setupService(MyFcmListenerService.class);
    }

    private static RemoteMessage message(String... keysAndValues) {
        Bundle data = new Bundle();
        // Reads the arguments two at a time as key then value; an odd count throws on the missing
        // value.
        for (int i = 0; i < keysAndValues.length; i += 2) data.putString(keysAndValues[i], keysAndValues[i + 1]);
        return new RemoteMessage(data);
    }

    private static NotificationManager manager() {
        return (NotificationManager) GbaApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static List<Notification> notifications() {
        return shadowOf(manager()).getAllNotifications();
    }

    @Test
    public void newTokenIsKeptAndHandedToTheServer() throws Exception {
        // The token is expected both in the config book and on the server under this device's id.
        service.onNewToken("fcm-token-1");
        AppTestSupport.settle();

        assertEquals("fcm-token-1", Paper.book("config").read("pushToken"));
        String deviceId = GbaApplication.getInstance().getDeviceId_2();
        assertEquals("fcm-token-1", BackendServer.state().getAsJsonObject("devices").getAsJsonObject(deviceId).get("pushToken").getAsString());
    }

    @Test
    public void messageShowsNotificationThatOpensTheComponent() throws Exception {
        // With sound, badge and chatChannelId set, the notification gets a channel with a sound,
        // number 4 and the message category, and the chat channel id is stored.
        service.onMessageReceived(message("appId", APP, "message", "Einlass ab 17:30 Uhr", "componentId", "spielplan",
                "sound", "1", "badge", "4", "chatChannelId", "kanal-7"));

        Notification n = notifications().get(0);
        assertEquals("Einlass ab 17:30 Uhr", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(4, n.number);
        assertEquals(Notification.CATEGORY_MESSAGE, n.category);
        assertNotNull(manager().getNotificationChannel(n.getChannelId()).getSound());
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashScreen.class.getName(), intent.getComponent().getClassName());
        assertEquals("spielplan", intent.getStringExtra("componentId"));
        // FLAG_UPDATE_CURRENT without a mutability flag is refused on Android 12+ from target 31 on
        assertTrue(GbaApplication.getInstance().getApplicationInfo().targetSdkVersion < android.os.Build.VERSION_CODES.S
                || (shadowOf(n.contentIntent).getFlags() & (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_MUTABLE)) != 0);
        assertEquals("kanal-7", Paper.book("pushNotificationInput").read("chatChannelId"));
        service.onMessageReceived(message("appId", APP, "message", "Anpfiff", "componentId", "halle"));
        // Read through the first notification n, so the second message, for halle, must leave the
        // intent saved there unchanged.
        assertEquals("spielplan", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("componentId")); // not the newer one's

        // Cleared so that index 0 below refers to the silent message's notification.
        manager().cancelAll();
        service.onMessageReceived(message("appId", APP, "message", "Ohne Ton"));
        Notification silent = notifications().get(0);
        // Without the sound key, the channel has no sound and the category is not message.
        assertEquals(null, manager().getNotificationChannel(silent.getChannelId()).getSound());
        assertNotEquals(Notification.CATEGORY_MESSAGE, silent.category);
    }

    @Test
    public void otherAppsSwitchedOffAndCommandsShowNothingAndCommandsReachTheMainScreen() throws Exception {
        // Starts a main screen first so that command messages have somewhere to arrive.
        AppTestSupport.startMain(MainActivity4Test.SPEC, MainActivity4Test.DEVICE);
        // demo-app differs from APP; the empty check at the end covers this message as well.
        service.onMessageReceived(message("appId", "demo-app", "message", "Fremd"));
        Paper.book("bonusbooklet").write("stempelkarte", 3);
        // A command message: its text names the action, and componentId names the key it removes
        // from the bonusbooklet book.
        service.onMessageReceived(message("appId", APP, "command", "1", "message", "CLEAR-BONUSBOOKLET", "componentId", "stempelkarte"));
        AppTestSupport.settle();
        assertFalse(Paper.book("bonusbooklet").contains("stempelkarte"));

        // With push switched off in the default book, even a plain message posts nothing.
        Paper.book().write("push_messages_accepted", false);
        service.onMessageReceived(message("appId", APP, "message", "Aus"));
        AppTestSupport.settle();
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void messageWithImageIsShownWithTheImageFromTheServer() throws Exception {
        String path = "/cdn/assets/menuicons/default/android/chat.png";
        service.onMessageReceived(message("appId", APP, "message", "Neues Foto", "imageUrl", "http://127.0.0.1:8089" + path));
        // Polls for up to 50 settles, since the notification is posted only after the image
        // arrives.
        for (int i = 0; i < 50 && notifications().isEmpty(); i++) AppTestSupport.settle();

        Notification n = notifications().get(0);
        assertEquals("Neues Foto", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(n.getLargeIcon());
        // The image path is requested from the server exactly once.
        assertEquals(1, BackendServer.requestCount(path));
    }
}
