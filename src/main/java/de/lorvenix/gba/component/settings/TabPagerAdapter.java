/*
 * Drives a two-page ViewPager with platform (android.app) fragments supplied by the caller: the
 * support tab at position 0 and notification settings at position 1. The pager calls
 * instantiateItem for each page, which queues the fragment's addition in one shared transaction.
 * finishUpdate then commits that transaction and runs it at once, so the fragments have views when
 * isViewFromObject compares them.
 */
package de.lorvenix.gba.component.settings;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import de.lorvenix.R;
import de.lorvenix.gba.component.HelpFragment;

public class TabPagerAdapter extends PagerAdapter {

    private FragmentManager fragmentManager;
    private Activity activity;

    /**
     * Opened lazily by instantiateItem and cleared by finishUpdate, so all pages added in one
     * pager update share a single commit.
     */
    private FragmentTransaction mCurTransaction = null;
    HelpFragment supportTab;
    NotificationSettings settingsTab;

    public TabPagerAdapter(Activity activity, HelpFragment supportTab, NotificationSettings settingsTab) {
        this.activity = activity;
        this.fragmentManager = activity.getFragmentManager();
        this.supportTab = supportTab;
        this.settingsTab = settingsTab;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mCurTransaction == null) {
            mCurTransaction = fragmentManager.beginTransaction();
        }
        // Fragment tag joins container id and position, e.g. container id 7 at position 1 gives
        // "tab:71".
        String name = "tab:" + container.getId() + position;

        Fragment fragment = getItem(position);

        mCurTransaction.add(container.getId(), fragment, name);

        if (position > 0) { // only the first tab starts visible
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }

        return fragment;
    }

    private Fragment getItem(int position) {
        switch (position) {
            case 0:
                return supportTab;
            case 1:
                return settingsTab;
            default:
                return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return activity.getString(R.string.helpsetting_support_label);
            case 1:
                return activity.getString(R.string.helpsetting_notification_label);
            default:
                return null;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            // Running the transaction at once makes the added fragments create their views before
            // the pager calls isViewFromObject; commitAllowingStateLoss lets the commit go ahead
            // even after the activity's state was saved.
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public int getCount() {
        // Must match the cases in getItem and getPageTitle, which return null for any other
        // position.
        return 2;
    }

}
