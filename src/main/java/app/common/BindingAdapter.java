/*
 * RecyclerView adapter that inflates each view type's layout with data binding. It binds the item
 * and the shared view model through BindingViewHolder.
 */
package app.common;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.ViewModel;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.functions.Function2;

/**
 * Subclasses supply the layouts, items and view model. Every bind also runs the onBind
 * callback with the holder's binding.
 */
public abstract class BindingAdapter extends RecyclerView.Adapter<BindingViewHolder> {
    private Function2 onBind;

    public BindingAdapter(Function2 onBind) {
        this.onBind = onBind;
    }

    public abstract ViewModel getViewModel();

    public abstract int getLayoutId(int viewType);

    public abstract Object getItem(int position);

    @Override
    public BindingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        ViewDataBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), getLayoutId(viewType), parent, false);
        return new BindingViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(BindingViewHolder holder, int position) {
        holder.bind(getItem(position), getViewModel());
        // Runs after bind has executed pending bindings, so the callback sees the item already
        // applied; it receives the binding and position.
        this.onBind.invoke(holder.getBinding(), position);
    }
}
