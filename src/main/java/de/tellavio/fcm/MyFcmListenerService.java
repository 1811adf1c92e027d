/*
 * Receives Firebase Cloud Messaging token updates and data messages. A new token is written to the
 * Paper "config" book and announced with a PushTokenChangedEvent. An incoming message is dropped
 * unless its appId matches the application and push messages are accepted. Command messages become
 * a PushCommand event. All others get a PendingIntent to SplashScreen and are either posted as an
 * AsyncPushNotification when they carry a valid image URL, or shown at once by the notification
 * utility for the device's SDK level.
 */
package de.tellavio.fcm;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.component.SplashScreen;
import de.lorvenix.gba.event.PushTokenChangedEvent;
import de.lorvenix.gba.push.AsyncPushNotification;
import de.lorvenix.gba.push.NotificationUtilImpl16;
import de.lorvenix.gba.push.NotificationUtilImpl26;
import de.lorvenix.gba.push.PushCommand;
import de.lorvenix.gba.utils.StringUtils;

import io.paperdb.Paper;

import java.net.URL;
import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService {

    @Override
    public void onNewToken(final String token) {
        Paper.book("config").write("pushToken", token);
        ((GbaApplication) getApplication()).getEventBus().post(new PushTokenChangedEvent(token));
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();

        Log.d("MyFcmListenerService", ">> received push notification");
        GbaApplication application = (GbaApplication) getApplicationContext();

        String appId = data.get("appId");

        // A message without appId gives null here, and equals(null) is false, so such messages are
        // dropped.
        if (!application.getAppId().equals(appId)) {
            return;
        }

        // Push messages count as accepted until the flag is stored as false.
        if (!Paper.book().read("push_messages_accepted", Boolean.TRUE)) {
            return;
        }


        String message = data.get("message");
        String componentId = data.get("componentId");
        String sound = data.get("sound");
        String chatChannelId = data.get("chatChannelId");
        String imageUrl = data.get("imageUrl");
        String soundId = data.get("soundId");

        // Only the presence of the "command" key matters; the message text is used as the command,
        // and no notification is shown.
        if (data.containsKey("command")) {
            PushCommand push = new PushCommand();
            push.setCommand(message);
            push.setComponentId(componentId);
            application.getEventBus().post(push);
            return;
        }

        Integer badge = null;
        // A missing or non-numeric badge leaves badge null.
        if (data.containsKey("badge")) {
            try {
                badge = Integer.parseInt(data.get("badge"));
            } catch (Throwable t) {

            }
        }

        Intent intent = new Intent(getApplicationContext(), SplashScreen.class);
        if (componentId != null) {
            intent.putExtra("componentId", componentId);
        }
        if (chatChannelId != null) {
            // The chat channel goes to Paper storage instead of the intent extras.
            Paper.book("pushNotificationInput").write("chatChannelId", chatChannelId);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is the component ID's hash, so each component keeps its own
        // PendingIntent and FLAG_UPDATE_CURRENT refreshes its extras. Messages without a component
        // all share request code 0.
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), componentId != null ? componentId.hashCode() : 0 /* one per component */, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        URL aURL = null;
        // When the image URL is malformed the exception is logged, aURL stays null, and the plain
        // notification below is shown without an image.
        if (StringUtils.isNotBlank(imageUrl)) {
            try {
                aURL = new URL(imageUrl);

                AsyncPushNotification asPush = new AsyncPushNotification();
                asPush.message = message;
                asPush.playSound = sound != null;
                asPush.imageURL = aURL;
                asPush.pIntent = pIntent;
                asPush.soundId = soundId;
                asPush.isChatRelated = chatChannelId != null;
                asPush.badge = badge;

                application.getEventBus().post(asPush);

                return;
            } catch (Exception e) {
                Log.e("MyFcmListenerService", e.getMessage());
            }
        }


        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new NotificationUtilImpl26() : new NotificationUtilImpl16())
                .showNotification(application, message, sound != null, soundId, pIntent, aURL, chatChannelId != null, badge);


    }
}
