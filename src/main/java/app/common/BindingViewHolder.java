package app.common;

import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.ViewModel;
import androidx.recyclerview.widget.RecyclerView;

import com.sylazo.vpn.BR;

public final class BindingViewHolder extends RecyclerView.ViewHolder {
    private final ViewDataBinding binding;

    public BindingViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }

    /**
     * A null view model skips the call, so the binding keeps whatever view model it had before.
     */
    public final void bind(Object item, ViewModel viewModel) {
        if (viewModel != null) {
            this.binding.setVariable(BR.viewModel, viewModel);
        }
        // This is set on every bind because a recycled holder still carries its previous item.
        this.binding.setVariable(BR.item, item);
        this.binding.executePendingBindings();
    }

    public final ViewDataBinding getBinding() {
        return this.binding;
    }
}
