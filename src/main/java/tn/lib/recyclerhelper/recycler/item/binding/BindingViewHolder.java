package tn.lib.recyclerhelper.recycler.item.binding;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A view holder whose view is the root of a data binding.
 */
public class BindingViewHolder extends RecyclerView.ViewHolder {

    private final ViewDataBinding mBinding;

    public BindingViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        mBinding = binding;
    }

    public ViewDataBinding getBinding() {
        return mBinding;
    }
}
