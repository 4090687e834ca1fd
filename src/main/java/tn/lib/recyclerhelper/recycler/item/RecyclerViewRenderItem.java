/*
 * Supplies defaults for render items; subclasses still create and bind the view holder.
 */
package tn.lib.recyclerhelper.recycler.item;

import androidx.recyclerview.widget.RecyclerView;

abstract public class RecyclerViewRenderItem<VH extends RecyclerView.ViewHolder>
        implements RenderItem<VH> {

    public int getType() {
        // All instances of one subclass share this type, since it comes from the class's hash.
        return this.getClass().hashCode();
    }

    public String getItemId() {
        return "";
    }

    public boolean isFullSpan() {
        return false;
    }
}
