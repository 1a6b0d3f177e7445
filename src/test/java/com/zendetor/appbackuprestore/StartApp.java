/*
 * Shows the running app for inspection, with no assertions. It installs two apps, backs one up,
 * launches MainActivity and waits for the installed list to load. It then prints the toolbar
 * title, each tab with the current one marked, and the texts of each visible row. Finally it draws
 * the window's decor view into a bitmap for the PNG file. NATIVE graphics mode makes Robolectric
 * render real pixels, which that picture needs.
 */
package com.zendetor.appbackuprestore;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app in its host: Robolectric launches MainActivity, then this prints what the screen shows
 * and saves a picture of it to target/screen.png. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The device: two installed apps, and a backup of the first one's version in the backup folder.
        TestApps.install("com.example.notes", "2.1", "Notes");
        TestApps.install("com.example.weather", "5.0", "Weather");
        TestApps.apk(TestApps.backupFolder(), "Notes.apk", "com.example.notes", "2.1", "Notes");
        MainActivity activity = TestApps.launch().get();
        // Rows are read only after Weather appears, so the list has loaded.
        TestApps.waitFor(() -> TestApps.row(activity, 0, "Weather") != null);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Toolbar: " + toolbar.getTitle());
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        ViewPager2 pager = activity.findViewById(R.id.pager);
        // The tab marked current is the page ViewPager2 is showing.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab " + i + ": " + tabs.getTabAt(i).getText() + (i == pager.getCurrentItem() ? " (current)" : ""));
        }
        RecyclerView list = TestApps.list(activity, 0);
        // Only laid-out child views are walked, so rows that are off-screen are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder("Row:");
            collectTexts(list.getChildAt(i), row);
            System.out.println(row);
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target/ must exist there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }

    /**
     * Depth-first collection of non-empty TextView texts, each prefixed by two spaces; empty
     * TextViews add nothing.
     */
    private static void collectTexts(View view, StringBuilder out) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
