/*
 * Supplies render item defaults for holders extending BindingViewHolder; subclasses create and
 * bind them.
 */
package tn.lib.recyclerhelper.recycler.item.binding;

import tn.lib.recyclerhelper.recycler.item.RenderItem;

public abstract class BindingRecyclerViewRenderItem<VH extends BindingViewHolder> implements
        RenderItem<VH> {

    public int getType() {
        return this.getClass().hashCode();
    }

    public String getItemId() {
        // The id is empty unless a subclass overrides this method.
        return "";
    }


    public boolean isFullSpan() {
        return false;
    }

}
