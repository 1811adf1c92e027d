/*
 * Builds and posts one system notification for a push message. Subclasses supply only the Builder
 * that matches the resolved sound, through createBuilder. showNotification resolves the sound and
 * fills in the icon, the app name as title, the text, the tap intent and the optional category,
 * number and large icon, then posts the result. The image download runs on the calling thread and
 * blocks it.
 */
package de.lorvenix.gba.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import de.lorvenix.R;
import de.lorvenix.gba.GbaApplication;

import java.io.InputStream;
import java.net.URL;

/**
 * Shows a push message as a system notification. Blocking (loads the image): call it off the main
 * thread, as FirebaseMessagingService.onMessageReceived does.
 */
public abstract class NotificationUtil {

    /** Builder for the running Android version; sound is null for a silent notification. */
    protected abstract Notification.Builder createBuilder(GbaApplication application, Uri sound);

    public void showNotification(GbaApplication application, String message, boolean playSound, String soundId,
                                 PendingIntent pIntent, URL imageUrl, boolean isChatRelated, Integer badge) {
        Uri sound = null;
        if (playSound) {
            // If soundId names no raw resource, getIdentifier returns 0. Such an id, or a null
            // soundId, falls back to the system default sound, not to silence.
            int soundRes = soundId == null ? 0 : application.getResources().getIdentifier(soundId, "raw", application.getPackageName());
            // When playSound is false, sound stays null and the subclass builds a silent
            // notification.
            sound = soundRes > 0
                    ? Uri.parse("android.resource://" + application.getPackageName() + "/" + soundRes)
                    : android.provider.Settings.System.DEFAULT_NOTIFICATION_URI;
        }

        // The full message goes in both the short text and the BigTextStyle, so an expanded
        // notification shows all of it.
        Notification.Builder builder = createBuilder(application, sound)
                .setSmallIcon(R.drawable.info)
                .setContentTitle(application.getAppName())
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setContentIntent(pIntent)
                .setAutoCancel(true);
        if (isChatRelated) {
            builder.setCategory(Notification.CATEGORY_MESSAGE);
        }
        // A null badge leaves the number unset. Zero is still passed on.
        if (badge != null) {
            builder.setNumber(badge);
        }
        // If the download or decode fails, only the large icon is lost; the notification is still
        // posted.
        if (imageUrl != null) {
            try (InputStream in = imageUrl.openStream()) {
                builder.setLargeIcon(BitmapFactory.decodeStream(in));
            } catch (Exception e) {
                Log.e("NotificationUtil", "could not load " + imageUrl, e);
            }
        }

        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is the current time modulo Integer.MAX_VALUE, so it fits in an int. For example,
        // 3,000,000,000 ms gives 3,000,000,000 − 2,147,483,647 = 852,516,353.
        manager.notify((int) (System.currentTimeMillis() % Integer.MAX_VALUE), builder.build());
    }
}
