/*
 * Binds a list of port IDs to bookmark rows, looking up through PortManager on each bind the port
 * name and the name getKenName returns for the port's stateId. The list belongs to the caller, and
 * addItem, moveItem and removeItem change it in place without notifying, so the caller must send
 * the matching notify call. removeMode switches every row between a delete button and a sort
 * handle, and row clicks are ignored while it is on. Clicks and deletes go to the abstract
 * callbacks with the row's current position and port ID.
 */
package jp.gr.java_conf.hanitaro.tide.bookmarks;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import jp.gr.java_conf.hanitaro.tide.R;
import jp.gr.java_conf.hanitaro.tide.manager.PortManager;

public abstract class BookmarksAdapter extends RecyclerView.Adapter {

    private final static String TAG = "BookmarksAdapter";

    private boolean removeMode = false;
    private PortManager portManager;
    private final List<Integer> dataArray;

    public BookmarksAdapter(List<Integer> portArray) {
        this.portManager = PortManager.getInstance();
        this.dataArray = portArray;
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder");
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_bookmark, parent, false);
        // New holders take the current mode for their first visibility; onBindViewHolder sets it
        // again on each bind.
        ViewHolder viewHolder = new ViewHolder(v, removeMode);
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (removeMode) {
                    return;
                }
                // The position is read at click time because holders are reused; it is -1
                // (NO_POSITION) while unbound, and the range check drops that and any stale index.
                int indexClicked = viewHolder.getAbsoluteAdapterPosition();
                Log.d(TAG, "itemView position:" + indexClicked);
                if (indexClicked >= 0 && indexClicked < dataArray.size()) {
                    onItemClick(v, indexClicked, dataArray.get(indexClicked));
                }
            }
        });
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int indexDelete = viewHolder.getAbsoluteAdapterPosition();
                Log.d(TAG, "deleteButton position:" + indexDelete);
                // The delete button works in either mode, but it is only visible in remove mode.
                if (indexDelete >= 0 && indexDelete < dataArray.size()) {
                    onItemDelete(v, indexDelete, dataArray.get(indexDelete));
                }
            }
        });
        return viewHolder;
    }

    abstract void onItemClick(View view, int index, int portId);

    abstract void onItemDelete(View view, int index, int portId);

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Log.d(TAG, "onBindViewHolder");
        int portId = dataArray.get(position);
        // Each bind does three PortManager lookups for the port ID at this position.
        int stateId = portManager.getPortIdHolder(portId).stateId;
        String stateName = portManager.getKenName("" + stateId).toString();
        String portName = portManager.getPort(portId).getName();

        ViewHolder h = (ViewHolder) holder;
        h.portTextView.setText(portName);
        h.stateTextView.setText(stateName);
        // Set on every bind because a recycled holder may still show the other mode's visibility.
        h.deleteButton.setVisibility(removeMode ? View.VISIBLE : View.GONE);
        h.sortImageView.setVisibility(removeMode ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return dataArray.size();
    }

    public void addItem(int portId) {
        dataArray.add(portId);
    }

    public void moveItem(int fromPosition, int toPosition) {
        // remove(int) removes by index, not by value, and returns the boxed port ID; [a, b, c]
        // moved from 0 to 2 becomes [b, c, a].
        int portId = dataArray.remove(fromPosition);
        dataArray.add(toPosition, portId);
    }

    public void removeItem(int position) {
        // Removes by index, because the int argument selects List.remove(int) rather than
        // remove(Object).
        dataArray.remove(position);
    }

    public void setRemoveMode(boolean removeMode) {
        this.removeMode = removeMode;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageButton deleteButton;
        TextView portTextView;
        TextView stateTextView;
        ImageView sortImageView;

        ViewHolder(View v, boolean removeMode) {
            super(v);
            deleteButton = v.findViewById(R.id.bookmarkDeleteButton);
            deleteButton.setVisibility(removeMode ? View.VISIBLE : View.GONE);

            portTextView = v.findViewById(R.id.portTextView);
            stateTextView = v.findViewById(R.id.stateTextView);

            sortImageView = v.findViewById(R.id.bookmarkSortImage);
            sortImageView.setVisibility(removeMode ? View.GONE : View.VISIBLE);
        }
    }
}
