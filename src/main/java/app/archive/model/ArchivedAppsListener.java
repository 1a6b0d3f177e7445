package app.archive.model;

import java.util.ArrayList;

/**
 * Callbacks the host activity gets from the two app tabs.
 */
public interface ArchivedAppsListener {
    void onSelectionChanged(int selectedItemsCount, int totalItemsCount);

    /**
     * Gets the entries of newly written backups.
     */
    void onArchivedAppsChanged(ArrayList<AppEntry> newApps);

    /**
     * Gets the backups that were deleted.
     */
    void onPackagesRemoved(ArrayList<AppEntry> removedPackages);
}
