package tn.lib.recyclerhelper.recycler;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import tn.lib.recyclerhelper.recycler.item.RenderItem;

/**
 * Shows a list of render items; each item makes the view holder for its type and binds itself
 * into it.
 */
public abstract class DataSectionRVAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<RenderItem<?>> mItems = new ArrayList<>();

    /**
     * Loads the data and hands it to refresh.
     */
    public abstract void onStartLoadData();

    public void refresh(List<RenderItem<?>> items) {
        mItems = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).getType();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every item of a type makes the same holder, so the first one found makes it.
        for (RenderItem<?> item : mItems) {
            if (item.getType() == viewType) {
                return item.makeViewHolder(parent.getContext());
            }
        }
        throw new IllegalStateException("No item of view type " + viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((RenderItem<RecyclerView.ViewHolder>) mItems.get(position)).bindViewHolder(holder);
    }
}
