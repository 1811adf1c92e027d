// Stand-in for org.matomo.sdk.Tracker of the Matomo Android SDK, which cannot be had here; written
// from the app's calls only. It sends nothing: it keeps what it was given (settings and the screens
// tracked through TrackHelper), so that a test can read it.
package org.matomo.sdk;

import java.util.ArrayList;
import java.util.List;

public class Tracker {

    /** A tracked screen: its path and title. */
    public static class Screen {
        public final String path;
        public final String title;

        public Screen(String path, String title) {
            this.path = path;
            this.title = title;
        }
    }

    private long dispatchInterval;
    private String userId;
    private final List<Screen> trackedScreens = new ArrayList<>();

    public long getDispatchInterval() {
        return dispatchInterval;
    }

    public void setDispatchInterval(long dispatchInterval) {
        this.dispatchInterval = dispatchInterval;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /** The screens tracked so far, oldest first. */
    public List<Screen> getTrackedScreens() {
        return trackedScreens;
    }

    /** Called by TrackHelper. */
    public void trackScreen(String path, String title) {
        trackedScreens.add(new Screen(path, title));
    }
}
