package de.lorvenix.gba.push;

import android.app.PendingIntent;

import java.net.URL;

// Push notification with an image: shown by a bus subscriber off the receiving thread
public class AsyncPushNotification {
    public String message;
    public boolean playSound;
    public String soundId;
    public URL imageURL;
    public PendingIntent pIntent;
    public boolean isChatRelated;
    public Integer badge;
}
