/*
 * Shows AppEntry rows from a SortedList whose callback forwards each insert, move and removal to
 * this adapter, so callers change rows only through setApps, addApps, removeApp and clearApps. The
 * selection is a set of entry objects. Row clicks toggle it and report the checked and total
 * counts to the host through ArchivedAppsListener. A long click records the row's position, and
 * the holder then builds a context menu whose items depend on the AppFilter given at construction.
 */
package app.archive.adapter;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.recyclerview.widget.SortedListAdapterCallback;

import com.zendetor.appbackuprestore.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import app.archive.model.AppEntry;
import app.archive.model.AppFilter;
import app.archive.model.ArchivedAppsListener;
import app.util.AppUtils;

/**
 * Adapter for the installed and archived app lists, kept sorted by the current comparator. The
 * checks belong to the entries, not to the recycled CheckBox views.
 */
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.ViewHolder> {

    private final Context context;
    private final AppFilter filter;
    private final ArchivedAppsListener listener;
    /**
     * AppEntry defines no equals or hashCode, so membership is by object identity: an entry stays
     * checked as it moves in the order, but a new object for the same file is not checked.
     */
    private final Set<AppEntry> checkedApps = new HashSet<>();
    private Comparator<AppEntry> comparator;
    /**
     * Set on long click and read by the fragment's onContextItemSelected.
     */
    private int contextPosition;
    /**
     * compare reads the comparator field at each call, not a copy taken here.
     */
    private final SortedList<AppEntry> sortedList = new SortedList<>(AppEntry.class, new SortedListAdapterCallback<AppEntry>(this) {
        @Override
        public int compare(AppEntry a, AppEntry b) {
            return comparator.compare(a, b);
        }

        @Override
        public boolean areContentsTheSame(AppEntry oldItem, AppEntry newItem) {
            // Always false, so every matched entry counts as changed on replaceAll and its row is
            // rebound.
            return false;
        }

        @Override
        public boolean areItemsTheSame(AppEntry a, AppEntry b) {
            // Entries match when they are the same object or share a file path; two entries whose
            // paths are both null also match, since Objects.equals treats two nulls as equal.
            return a == b || Objects.equals(a.getFilePath(), b.getFilePath());
        }
    });

    /**
     * The context must implement ArchivedAppsListener, or this cast throws ClassCastException.
     */
    public AppListAdapter(Context context, AppFilter filter, Comparator<AppEntry> comparator) {
        this.context = context;
        this.filter = filter;
        this.comparator = comparator;
        this.listener = (ArchivedAppsListener) context;
    }

    public SortedList<AppEntry> getSortedList() {
        return sortedList;
    }

    /**
     * Takes effect for entries added afterwards.
     */
    public void setComparator(Comparator<AppEntry> comparator) {
        this.comparator = comparator;
    }

    public void setApps(List<AppEntry> apps) {
        // Checks are cleared because replaceAll can swap in new objects, which the identity-based
        // set would no longer match.
        checkedApps.clear();
        sortedList.replaceAll(apps);
    }

    public void addApps(List<AppEntry> apps) {
        // Unlike setApps, this keeps existing checks; the new entries start unchecked.
        sortedList.addAll(apps);
    }

    public void clearApps() {
        checkedApps.clear();
        sortedList.clear();
    }

    public void removeApp(AppEntry app) {
        // The check goes first so the set never holds an entry that has left the list.
        checkedApps.remove(app);
        sortedList.remove(app);
    }

    public void setAllChecked(boolean checked) {
        checkedApps.clear();
        // With checked false the loop condition fails at once and the set stays empty; with true
        // and three rows it ends up holding those three entries.
        for (int i = 0; checked && i < sortedList.size(); i++) {
            checkedApps.add(sortedList.get(i));
        }
        // Rebinds every row so each recycled CheckBox is set again from the set.
        notifyItemRangeChanged(0, getItemCount());
    }

    /**
     * Unchecks every entry and reports the empty selection to the host, as a row click does.
     */
    public void clearSelection() {
        setAllChecked(false);
        listener.onSelectionChanged(0, getItemCount());
    }

    /**
     * Scans in list order, so positions come out ascending, and checked objects no longer in the
     * list are skipped.
     */
    public List<Integer> getCheckedPositions() {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < sortedList.size(); i++) {
            if (checkedApps.contains(sortedList.get(i))) {
                positions.add(i);
            }
        }
        return positions;
    }

    public int getCheckedCount() {
        return getCheckedPositions().size();
    }

    public int getContextPosition() {
        return contextPosition;
    }

    @Override
    public int getItemCount() {
        return sortedList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_card_item, parent, false);
        final ViewHolder holder = new ViewHolder(v);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time because the holder may since have been bound
                // to another row; it is NO_POSITION while the row is being removed or a layout is
                // pending.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    AppEntry app = sortedList.get(position);
                    // remove returns false when the entry was unchecked, which is the cue to add
                    // it, so one click toggles.
                    if (!checkedApps.remove(app)) {
                        checkedApps.add(app);
                    }
                    // Only this row's box is updated rather than notifying the adapter, then the
                    // host hears the new counts, e.g. 1 of 2.
                    holder.checkBox.setChecked(checkedApps.contains(app));
                    listener.onSelectionChanged(getCheckedCount(), getItemCount());
                }
            }
        });
        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                contextPosition = holder.getAdapterPosition();
                // Not consumed, so the view goes on to show its context menu.
                return false;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AppEntry app = sortedList.get(position);
        holder.appName.setText(app.getAppName());
        holder.imageView.setImageDrawable(app.getIcon());
        holder.versionName.setText(app.getVersionName());
        // Size and date share one line, e.g. 1536 bytes gives "1.50 KB | " followed by the
        // formatted date.
        holder.appTime.setText(AppUtils.formatSize(app.getSize()) + " | " + AppUtils.formatDate(app.getDate()));
        holder.appStatus.setText(app.getStatus());
        // Set on every bind because the CheckBox view is recycled and would otherwise keep the
        // previous row's state.
        holder.checkBox.setChecked(checkedApps.contains(app));
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        final ImageView imageView;
        final TextView appName, versionName, appTime, appStatus;
        final CheckBox checkBox;

        ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.appic);
            appName = itemView.findViewById(R.id.appname);
            versionName = itemView.findViewById(R.id.appver);
            appTime = itemView.findViewById(R.id.apptime);
            appStatus = itemView.findViewById(R.id.appStatus);
            checkBox = itemView.findViewById(R.id.checkbox_app);
            itemView.setOnCreateContextMenuListener(this);
        }

        /**
         * The item ids are the ones the fragments switch on in onContextItemSelected.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            AppEntry app = sortedList.get(getAdapterPosition());
            menu.setHeaderTitle(app.getAppName());
            menu.setHeaderIcon(AppUtils.scaleDrawable(context, app.getIcon(), 60, 60));
            // Both filters add six items with ids 0 to 5, all in group 0 with order 0, so they
            // appear in the order added. The same id means a different action per filter, e.g. 0
            // is Backup for installed apps and Install for archived ones.
            switch (filter) {
                case INSTALLED:
                    menu.add(0, 0, 0, "Backup");
                    menu.add(0, 1, 0, "Uninstall");
                    menu.add(0, 2, 0, "Launch");
                    menu.add(0, 3, 0, "App info");
                    menu.add(0, 4, 0, "Share market link");
                    menu.add(0, 5, 0, "On google play");
                    break;
                case ARCHIVED:
                    menu.add(0, 0, 0, "Install");
                    menu.add(0, 1, 0, "On google play");
                    menu.add(0, 2, 0, "Details");
                    menu.add(0, 3, 0, "Delete");
                    menu.add(0, 4, 0, "Send");
                    menu.add(0, 5, 0, "Share market link");
                    break;
            }
        }
    }
}
