package de.lorvenix.gba.push;

import android.app.Notification;
import android.net.Uri;

import de.lorvenix.gba.GbaApplication;

// Android before 8.0: no notification channels, the sound is set on the notification
public class NotificationUtilImpl16 extends NotificationUtil {

    @Override
    protected Notification.Builder createBuilder(GbaApplication application, Uri sound) {
        Notification.Builder builder = new Notification.Builder(application);
        if (sound != null) {
            builder.setSound(sound);
        }
        return builder;
    }
}
