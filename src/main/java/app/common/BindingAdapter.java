package app.common;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.S_2;
import androidx.recyclerview.widget.RecyclerView;

import functions.Action2;

/**
 * Subclasses supply the layouts, items and lifecycle owner. Every bind also runs the onBind
 * callback with the holder's binding.
 */
public abstract class BindingAdapter extends RecyclerView.Adapter<BindingViewHolder> {
    private Action2 onBind;

    public BindingAdapter(Action2 onBind) {
        this.onBind = onBind;
    }

    public abstract S_2 getLifecycleOwner();

    public abstract int getLayoutId(int viewType);

    public abstract Object getItem(int position);

    @Override
    public BindingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        ViewDataBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), getLayoutId(viewType), parent, false);
        return new BindingViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(BindingViewHolder holder, int position) {
        holder.bind(getItem(position), getLifecycleOwner());
        // This runs after bind, so the callback sees this position's item already set.
        this.onBind.invoke(holder.getBinding(), position);
    }
}
