package de.lorvenix.gba;

import de.tellavio.project.fraport_skyliners.BuildConfig;

public final class Build {

    private Build() {
    }

    // shown after the app version, e.g. "Build 2 (release)"
    public static String getBuildInfo() {
        return "Build " + BuildConfig.VERSION_CODE + " (" + BuildConfig.BUILD_TYPE + ")";
    }
}
