package de.lorvenix.gba;

import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

/**
 * Base of the app's component fragments (platform fragments, as MainActivity4 uses them).
 * It gives subclasses the application and their componentRef argument, registers them on the
 * app's event bus while they are shown so their onEvent... methods run, and posts itself when it
 * resumes, so that MainActivity4 knows the active fragment.
 */
public class GbaFragment extends Fragment implements IGbaFragment {

    protected GbaApplication application;

    /** The argument "componentRef" that MainActivity4.navigate sets. */
    protected String componentRef;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (GbaApplication) getActivity().getApplication();
        if (getArguments() != null) {
            componentRef = getArguments().getString("componentRef");
        }
    }

    /**
     * Shown by components that this version of the app names but does not implement:
     * their title and a note.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String title = getArguments() != null ? getArguments().getString("componentTitle") : null;
        TextView view = new TextView(getActivity());
        view.setGravity(Gravity.CENTER);
        view.setPadding(48, 48, 48, 48);
        view.setText((title != null ? title + "\n\n" : "") + "Dieser Bereich ist in dieser App-Version nicht verfügbar.");
        return view;
    }

    /**
     * On the bus only while its view is shown: a fragment on the back stack takes no events.
     * Registered before the subclass posts its own loads here, and still while the camera or the
     * scanner covers the screen, since their results arrive before onResume.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        EventBus bus = application.getEventBus();
        if (!bus.isRegistered(this)) {
            try {
                bus.register(this);
            } catch (EventBusException e) {
                // EventBus 2.4 refuses classes without onEvent... methods: nothing to receive then
                Log.d("GbaFragment", getClass().getSimpleName() + " receives no events");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        application.getEventBus().post(this);
    }

    @Override
    public void onDestroyView() {
        if (application.getEventBus().isRegistered(this)) {
            application.getEventBus().unregister(this);
        }
        super.onDestroyView();
    }

    @Override
    public int getRequestedOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }
}
