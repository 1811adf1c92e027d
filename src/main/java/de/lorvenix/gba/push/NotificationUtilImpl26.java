/*
 * Before each notification, creates a channel whose id comes from the sound, then returns a
 * Builder on that channel. Calling createNotificationChannel again with an existing id does not
 * change that channel's sound or importance. The first settings made for each id therefore stay in
 * force.
 */
package de.lorvenix.gba.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;

import de.lorvenix.gba.GbaApplication;

// Android 8.0 and later: the sound belongs to the channel, so each sound gets its own channel
public class NotificationUtilImpl26 extends NotificationUtil {

    @Override
    protected Notification.Builder createBuilder(GbaApplication application, Uri sound) {
        String channelId = sound == null ? "push_silent" : "push_" + sound.getLastPathSegment();
        // Silent pushes get low importance, which makes no sound. Pushes with a sound get default
        // importance.
        NotificationChannel channel = new NotificationChannel(channelId, "Push Nachrichten",
                sound == null ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_DEFAULT);
        // Audio attributes are built only when a sound exists. A null sound leaves the channel
        // silent.
        channel.setSound(sound, sound == null ? null : new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        channel.setShowBadge(true);
        ((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        return new Notification.Builder(application, channelId);
    }
}
