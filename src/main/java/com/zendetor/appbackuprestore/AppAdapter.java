/*
 * Binds a list of app entries to card rows in a RecyclerView and tracks which rows are ticked, in
 * a SparseBooleanArray keyed by row position. A tap flips a row's checkbox, records the new state
 * and reports it to the hosting context. A long press stores the row's position so the fragment
 * can tell which entry a context-menu choice targets. The menu items offered depend on whether the
 * adapter shows installed or archived apps.
 */
package com.zendetor.appbackuprestore;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import app.archive.model.AppEntry;
import app.archive.model.AppFilter;
import app.util.AppUtils;

public class AppAdapter extends RecyclerView.Adapter<AppAdapter.ViewHolder>   {

    public final ArrayList<AppEntry> apps;
    /**
     * Maps each row position to its ticked state, with keys 0..n-1 in list order. It must be
     * rebuilt whenever the list changes size, since onBindViewHolder reads it by index with
     * valueAt, which matches the key only while the keys run 0..n-1 without gaps.
     */
    public SparseBooleanArray holderSelectArray;
    /**
     * Layout position of the row last long-pressed. The fragment reads it in onContextItemSelected
     * to pick the entry the menu acts on.
     */
    private int position;
    private AppFilter currentFragment;
    private Context context;
    private PackageChangeInterface packageChangeInterface;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public AppAdapter(Context context, ArrayList<AppEntry> data,AppFilter currentFragment) {
        this.context=context;
        this.currentFragment=currentFragment;
        // The context must implement PackageChangeInterface, or this cast throws
        // ClassCastException.
        this.packageChangeInterface= (PackageChangeInterface) context;

        apps = data;
        holderSelectArray=new SparseBooleanArray();
        for (int i=0; i<apps.size();i++){
            holderSelectArray.put(i,false);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_card_item, parent, false);

        final ViewHolder viewHolder=new ViewHolder(v);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int adapterPosition = viewHolder.getLayoutPosition();
                if (adapterPosition!= RecyclerView.NO_POSITION) {
                    // All three steps read the checkbox before it is toggled, so each uses the
                    // same new state. For example, an unticked row stores true, reports true, and
                    // then becomes ticked.
                    holderSelectArray.put(adapterPosition,!viewHolder.checkBox.isChecked());

                    packageChangeInterface.itemSelectionCount(!(viewHolder.checkBox.isChecked()));

                    viewHolder.checkBox.setChecked(!(viewHolder.checkBox.isChecked()));


                }
            }
        });

        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unconsumed, so the framework goes on to
                // build the context menu. By then the position is already stored.
                setPosition(viewHolder.getLayoutPosition());
                return false;
            }
        });

        return viewHolder;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        public ImageView imageView;
        public TextView appName,versionName,appTime,appStatus;
        public CheckBox checkBox;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView= itemView.findViewById(R.id.appic);
            appName = itemView.findViewById(R.id.appname);
            versionName = itemView.findViewById(R.id.appver);
            appTime= itemView.findViewById(R.id.apptime);
            appStatus= itemView.findViewById(R.id.appStatus);
            checkBox= itemView.findViewById(R.id.checkbox_app);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The item ids 0..5 (INSTALLED) and 0..4 (ARCHIVED) are the ones the fragments switch on
            // in onContextItemSelected. Keep both sides in step.
            menu.setHeaderTitle(apps.get(getLayoutPosition()).getAppName());

            // The header icon is the entry's icon scaled to 60 by 60.
            menu.setHeaderIcon(AppUtils.scaleDrawable(context,apps.get(getLayoutPosition()).getIcon(),60,60));
            switch (currentFragment){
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
                    menu.add(0, 1, 0, "Install from google play");
                    menu.add(0, 2, 0, "Delete");
                    menu.add(0, 3, 0, "Send");
                    menu.add(0, 4, 0, "Share market link");
                    break;
            }

        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.appName.setText(apps.get(position).getAppName());
        holder.imageView.setImageDrawable(apps.get(position).getIcon());
        holder.versionName.setText(apps.get(position).getVersionName());
        holder.appTime.setText(AppUtils.formatSize(apps.get(position).getSize())+" | "+AppUtils.formatDate(apps.get(position).getDate()));
        holder.appStatus.setText(apps.get(position).getStatus());
        // valueAt(position) gives the checked state for this row only while keys are contiguous
        // from 0, as resetBooleanArray and the constructor build them.
        holder.checkBox.setChecked(holderSelectArray.valueAt(position));
    }

    @Override
    public int getItemCount() {
        return this.apps.size();
    }

    public void changeAppState(AppEntry app){
        // indexOf relies on AppEntry equality. The entry must already be in the list, or the index
        // is -1 and set throws.
        int index=apps.indexOf(app);
        app.setStatus("Archived");
        apps.set(index,app);
        notifyItemChanged(index);
    }

    public void resetBooleanArray(){
        holderSelectArray=new SparseBooleanArray();
        for (int i=0; i<apps.size();i++){
            holderSelectArray.put(i,false);
        }
    }

    public void selectAllItems(boolean isChecked){
        // This loops over the array's own size, which equals the list size only if the array was
        // reset after the last change to the list.
        for (int i=0;i<holderSelectArray.size();i++){
            holderSelectArray.put(i,isChecked);
        }
        notifyItemRangeChanged(0,getItemCount());
    }

}
