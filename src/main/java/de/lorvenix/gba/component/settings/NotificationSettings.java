/*
 * Builds the notification tab in code, with no layout file. It holds one switch bound to the Paper
 * default book's value under PUSH_MESSAGES_ACCEPTED. The switch starts from the stored value, and
 * every toggle writes the new state straight back, so no separate save step exists.
 */
package de.lorvenix.gba.component.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;

import de.lorvenix.gba.GbaFragment;

import io.paperdb.Paper;

/**
 * The notification tab of the settings: whether push messages are shown. MyFcmListenerService
 * reads the same value (default book, "push_messages_accepted", true when unset).
 */
public class NotificationSettings extends GbaFragment {

    static final String PUSH_MESSAGES_ACCEPTED = "push_messages_accepted";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        // The value 48 is raw pixels, not dp, so the visible margin gets smaller on denser
        // screens.
        layout.setPadding(48, 48, 48, 48);

        Switch pushSwitch = new Switch(getActivity());
        pushSwitch.setText("Push-Nachrichten empfangen");
        pushSwitch.setChecked(Paper.book().read(PUSH_MESSAGES_ACCEPTED, Boolean.TRUE));
        // The write happens on each change, so the stored value and the switch never drift apart
        // while the tab is open.
        pushSwitch.setOnCheckedChangeListener((button, checked) -> Paper.book().write(PUSH_MESSAGES_ACCEPTED, checked));
        layout.addView(pushSwitch, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }
}
