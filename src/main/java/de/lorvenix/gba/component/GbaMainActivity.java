package de.lorvenix.gba.component;

/**
 * The main activity as HelpFragment and AppSwitchRequest see it.
 */
public interface GbaMainActivity {

    /**
     * Starts the app anew from its first menu entry and ends the current process.
     */
    void resetMenuIndexAndKillYourself();

}
