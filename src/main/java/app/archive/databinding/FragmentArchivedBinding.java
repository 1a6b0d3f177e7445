/*
 * Inflates the archived-apps layout and keeps direct references to its buttons, select-all box,
 * empty view, progress bar and list, each looked up once by id in the constructor.
 */
package app.archive.databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zendetor.appbackuprestore.R;

/**
 * View binding of layout/fragment_archived.
 */
public final class FragmentArchivedBinding {
    private final LinearLayout rootView;
    public final Button buttonRestore;
    public final ImageButton buttonDelete;
    public final ImageButton buttonRefresh;
    public final ImageButton buttonShare;
    public final CheckBox checkBoxAll;
    public final TextView emptyView;
    public final ProgressBar progress;
    public final RecyclerView recycler;

    private FragmentArchivedBinding(LinearLayout rootView) {
        this.rootView = rootView;
        buttonRestore = rootView.findViewById(R.id.button_restore);
        buttonDelete = rootView.findViewById(R.id.button_delete);
        buttonRefresh = rootView.findViewById(R.id.button_refresh);
        buttonShare = rootView.findViewById(R.id.button_share);
        checkBoxAll = rootView.findViewById(R.id.checkBox_all);
        emptyView = rootView.findViewById(R.id.empty_view);
        progress = rootView.findViewById(R.id.progress);
        recycler = rootView.findViewById(R.id.recycler);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentArchivedBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated with attachToParent false, so the parent's layout params apply but the returned
        // view is the root itself. The cast throws ClassCastException if that root is not a
        // LinearLayout.
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.fragment_archived, parent, false);
        if (attachToParent) {
            // Attaching by hand here keeps the inflated root as the binding's root in both cases.
            parent.addView(root);
        }
        return new FragmentArchivedBinding(root);
    }
}
