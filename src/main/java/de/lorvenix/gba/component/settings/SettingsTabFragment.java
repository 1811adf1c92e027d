package de.lorvenix.gba.component.settings;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.lorvenix.gba.GbaFragment;
import de.lorvenix.gba.component.HelpFragment;

/**
 * The "Help" component: two tabs (support and notification settings) in a ViewPager, fed by
 * TabPagerAdapter. The adapter adds its fragments to the activity's fragment manager, into the
 * pager's container, so the pager gets an id of its own.
 */
public class SettingsTabFragment extends GbaFragment {

    private HelpFragment supportTab;
    private NotificationSettings settingsTab;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        TabLayout tabs = new TabLayout(getActivity());
        layout.addView(tabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ViewPager pager = new ViewPager(getActivity());
        pager.setId(View.generateViewId());
        layout.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        supportTab = new HelpFragment();
        settingsTab = new NotificationSettings();
        pager.setAdapter(new TabPagerAdapter(getActivity(), supportTab, settingsTab));
        tabs.setupWithViewPager(pager);
        return layout;
    }

    @Override
    public void onDestroyView() {
        // the tabs live in the activity's fragment manager: take them out with their pager
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        for (Fragment tab : new Fragment[]{supportTab, settingsTab}) {
            if (tab.isAdded()) {
                transaction.remove(tab);
            }
        }
        transaction.commitAllowingStateLoss();
        super.onDestroyView();
    }
}
