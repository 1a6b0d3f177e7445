/*
 * Inflates the main layout and caches its toolbar, drawer, navigation view, tabs, pager and
 * banner, each looked up once by id.
 */
package databinding;

import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.zendetor.appbackuprestore.R;

/**
 * View binding of layout/activity_main.
 */
public final class ActivityMainBinding {
    private final DrawerLayout rootView;
    public final DrawerLayout drawerLayout;
    public final NavigationView navigationView;
    public final ViewPager2 pager;
    public final TextView promoBanner;
    public final TabLayout tabLayout;
    public final Toolbar toolbar;

    private ActivityMainBinding(DrawerLayout rootView) {
        this.rootView = rootView;
        // The root itself is the drawer, so drawerLayout and getRoot() return the same view.
        drawerLayout = rootView;
        navigationView = rootView.findViewById(R.id.navigation_view);
        pager = rootView.findViewById(R.id.pager);
        promoBanner = rootView.findViewById(R.id.promo_banner);
        tabLayout = rootView.findViewById(R.id.tab_layout);
        toolbar = rootView.findViewById(R.id.toolbar);
    }

    public DrawerLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent, then cast to DrawerLayout, which throws ClassCastException if
        // the layout's root is anything else; the caller attaches it, e.g. through setContentView.
        return new ActivityMainBinding((DrawerLayout) inflater.inflate(R.layout.activity_main, null, false));
    }
}
