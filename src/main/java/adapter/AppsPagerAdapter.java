/*
 * Supplies the two pages of a ViewPager2: position 0 builds an AppDetailsFragment and every other
 * position an ArchivedAppsFragment. ViewPager2 tags these fragments "f0" and "f1", which are the
 * tags the tab tests look them up by.
 */
package adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.archive.ui.AppDetailsFragment;
import app.archive.ui.ArchivedAppsFragment;

/**
 * The two tabs: 0 the installed apps, 1 the archived ones.
 */
public class AppsPagerAdapter extends FragmentStateAdapter {

    public AppsPagerAdapter(@NonNull FragmentActivity activity) {
        super(activity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return position == 0 ? new AppDetailsFragment() : new ArchivedAppsFragment();
    }

    @Override
    public int getItemCount() {
        return 2;
    }
}
