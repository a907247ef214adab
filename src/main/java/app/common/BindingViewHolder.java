package app.common;

import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.ViewModel;
import androidx.recyclerview.widget.RecyclerView;

public final class BindingViewHolder extends RecyclerView.ViewHolder {
    private final ViewDataBinding binding;

    public BindingViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }

    /**
     * A null owner skips the call, so the binding keeps whatever owner it had before.
     */
    public final void bind(Object item, ViewModel lifecycleOwner) {
        // 6 and 3 are the generated binding variable ids
        if (lifecycleOwner != null) {
            this.binding.setVariable(6, lifecycleOwner);
        }
        // This is set on every bind because a recycled holder still carries its previous item.
        this.binding.setVariable(3, item);
        this.binding.executePendingBindings();
    }

    public final ViewDataBinding getBinding() {
        return this.binding;
    }
}
