/*
 * Contract for a list entry: its view type, id and span, and how to create and fill its holder.
 */
package tn.lib.recyclerhelper.recycler.item;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

public interface RenderItem<VH extends RecyclerView.ViewHolder> {

    int getType();

    String getItemId();

    boolean isFullSpan();

    VH makeViewHolder(Context context);

    void bindViewHolder(VH holder);

}
