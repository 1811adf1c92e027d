// Stand-in for org.matomo.sdk.extra.TrackHelper of the Matomo Android SDK, which cannot be had here;
// written from the app's calls only: track().screen(path).title(title).with(tracker).
package org.matomo.sdk.extra;

import org.matomo.sdk.Tracker;

public class TrackHelper {

    private TrackHelper() {
    }

    public static TrackHelper track() {
        return new TrackHelper();
    }

    public Screen screen(String path) {
        return new Screen(path);
    }

    public static class Screen {

        private final String path;
        private String title;

        Screen(String path) {
            this.path = path;
        }

        public Screen title(String title) {
            this.title = title;
            return this;
        }

        /** Hands the screen to the tracker, which keeps it. */
        public void with(Tracker tracker) {
            tracker.trackScreen(path, title);
        }
    }
}
