/*
 * RecyclerView adapter that lists the servers held in the activity's view model, followed by one
 * footer row. Each row shows remarks, type, address, test delay and subscription name, read from
 * the server cache, the server repository and MMKV stores that open lazily on first use. A row's
 * menu button opens an action list handled by onPopupItemClick. Its select button stores the
 * chosen guid under SELECTED_SERVER, repaints the old and new rows and, while the connected flag
 * set through setConnected is true, reloads the core 500 ms later through DelayedReloadConsumer.
 */
package app.common;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.helper.ToastHelper;

import com.google.gson.Gson;
import com.sylazo.vpn.R;
import com.sylazo.vpn.databinding.ItemFooterBinding;
import com.sylazo.vpn.databinding.ItemMainBinding;
import com.sylazo.vpn.databinding.DialogQrBinding;
import com.sylazo.vpn.dto.EConfigType;
import com.sylazo.vpn.dto.ServerAffiliationInfo;
import com.sylazo.vpn.dto.ServerConfig;
import com.sylazo.vpn.dto.ServersCache;
import com.sylazo.vpn.dto.SubscriptionItem;
import com.sylazo.vpn.dto.V2rayConfig;
import com.sylazo.vpn.ui.MainActivity;
import com.sylazo.vpn.util.ServerRepository;
import com.sylazo.vpn.util.ServerShareHelper;
import com.sylazo.vpn.util.StatusFormatter;
import com.tencent.mmkv.MMKV;

import kotlin.Lazy;
import kotlin.LazyKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public final class ServerListAdapter extends RecyclerView.Adapter<ServerListAdapter.ViewHolder> {
    public static final Companion Companion = new Companion();
    private final MainActivity activity;
    /**
     * Each MMKV store opens on first access; MULTI_PROCESS_MODE lets other processes read and
     * write the same IDs.
     */
    private final Lazy mainStoreLazy = LazyKt.lazy(
	() -> {
	    return ServerListAdapter.createMainStore();
	}
    );
    /**
     * Pushed in through setConnected; onSelectClick reloads the core only while it is true.
     */
    private boolean connected;
    private final Lazy subStoreLazy = LazyKt.lazy(() -> {
    return ServerListAdapter.createSubStore();
});
    private final Lazy settingStoreLazy = LazyKt.lazy(() -> {
    return ServerListAdapter.createSettingStore();
});
    /**
     * Read from resources on first bind and then reused for every row's menu.
     */
    private final Lazy stringArrayLazy = LazyKt.lazy(() -> {
    return ServerListAdapter.loadStringArray(ServerListAdapter.this);
});
    private MainActivity mainActivity;

    public ServerListAdapter(MainActivity activity) {
	super();
	this.activity = activity;
	this.mainActivity = activity;
    }

    /**
     * Static accessor that DelayedReloadConsumer uses to reach the activity.
     */
    public static final MainActivity getActivity(ServerListAdapter adapter) {
	return adapter.mainActivity;
    }

    private final MMKV getMainStore() {
	return (MMKV)this.mainStoreLazy.getValue();
    }

    private final String[] getStringArray() {
	Object value = this.stringArrayLazy.getValue();
	return (String[])value;
    }

    private final MMKV getSubStore() {
	return (MMKV)this.subStoreLazy.getValue();
    }

    private static final MMKV createMainStore() {
	return MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE);
    }

    /**
     * The chosen index is passed on together with the config and guid captured when the row was
     * bound, so the action applies to that row's server.
     */
    private static final void showPopupMenu(ServerListAdapter adapter, List<String> items, ServerConfig config, String guid, View it) {
	(new AlertDialog.Builder(adapter.mainActivity))
	    .setItems(
		(CharSequence[])items.toArray(new String[0]), (dialog, index) -> ServerListAdapter.onPopupItemClick(index, config, guid, adapter, dialog)
	    )
	    .show();
    }

    /**
     * index is a position in the list that was shown. For custom configs that list is the third
     * string of the array, then the second. Any exception from an action is printed and swallowed, so a
     * failed QR code or share never reaches the dialog.
     */
    private static final void onPopupItemClick(int index, ServerConfig config, String guid, ServerListAdapter adapter, DialogInterface dialog) {
	try {
	    switch (index) {
		case 0:
		    // Custom configs have no QR code, so the first entry behaves like the third one
		    if (config.getConfigType() == EConfigType.CUSTOM) {
			adapter.applyServer(guid);
		    } else {
			DialogQrBinding layoutQrBinding = DialogQrBinding.inflate(LayoutInflater.from(adapter.mainActivity));
			Bitmap imgQr = ServerShareHelper.INSTANCE.createQrCode(guid);
			layoutQrBinding.qrImage.setImageBitmap(imgQr);
			(new AlertDialog.Builder(adapter.mainActivity)).setView(layoutQrBinding.getRoot()).show();
		    }
		    break;
		case 1:
		    // A result of 0 shows the success toast; any other value shows the failure toast.
		    if (ServerShareHelper.INSTANCE.shareConfig(adapter.mainActivity, guid) == 0) {
			ToastHelper.showToast(adapter.mainActivity, R.string.msg_success);
		    } else {
			ToastHelper.showToast(adapter.mainActivity, R.string.msg_failure);
		    }
		    break;
		case 2:
		    adapter.applyServer(guid);
		    break;
		default:
		    ToastHelper.showFallback(adapter.mainActivity, "else");
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Does nothing when the tapped server is already selected. Otherwise it stores the new guid
     * and notifies both the previous row (skipped when none was stored) and the new row, so that
     * onBindViewHolder repaints their highlight.
     */
    private static final void onSelectClick(ServerListAdapter adapter, String guid, View it) {
	MMKV store = adapter.getMainStore();
	String lastSelected = store != null ? store.decodeString("SELECTED_SERVER") : null;
	if (!Objects.equals(guid, lastSelected)) {
	    MMKV store2 = adapter.getMainStore();
	    if (store2 != null) {
		store2.encode("SELECTED_SERVER", guid);
	    }

	    if (!TextUtils.isEmpty(lastSelected)) {
		adapter.notifyItemChanged(adapter.mainActivity.getMainViewModel().indexOfServer(lastSelected));
	    }

	    adapter.notifyItemChanged(adapter.mainActivity.getMainViewModel().indexOfServer(guid));
	    // While connected, the activity shows its connecting views and the status text is
	    // refreshed before the delayed reload.
	    if (adapter.connected) {
		adapter.mainActivity.showConnectingViews();
		StatusFormatter.INSTANCE.updateStatus(adapter.mainActivity);
		// Reload the core shortly after switching to the newly selected server
		io.reactivex.rxjava3.core.Observable.timer(500L, TimeUnit.MILLISECONDS)
		    .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
		    .subscribe(new DelayedReloadConsumer(adapter));
	    }
	}
    }

    private static final MMKV createSettingStore() {
	return MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE);
    }

    /**
     * Shared by the Apply menu entry and by entry 0 for custom configs; a result of 0 counts as
     * success.
     */
    private final void applyServer(String guid) {
	if (ServerShareHelper.INSTANCE.importConfigText(mainActivity, guid) == 0) {
	    ToastHelper.showToast(mainActivity, R.string.msg_success);
	} else {
	    ToastHelper.showToast(mainActivity, R.string.msg_failure);
	}
    }

    private static final String[] loadStringArray(ServerListAdapter adapter) {
	return adapter.mainActivity.getResources().getStringArray(R.array.serverTypes);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
	if (holder instanceof ItemViewHolder) {
	    ItemViewHolder itemHolder = (ItemViewHolder)holder;
	    // Server rows use position to index the cache directly; the footer position equals the
	    // cache size and goes to the else branch, so it never reaches get().
	    String guid = ((ServersCache)mainActivity.getMainViewModel().getServersCache().get(position)).getGuid();
	    ServerConfig config = ((ServersCache)mainActivity.getMainViewModel().getServersCache().get(position)).getConfig();
	    V2rayConfig.OutboundBean outbound = config.getProxyOutbound();
	    ServerAffiliationInfo aff = ServerRepository.INSTANCE.getServerAffiliation(guid);
	    itemHolder.getBinding().remarks.setText(config.getRemarks());
	    // Reset because holders are recycled and may carry a previous row's colour.
	    holder.itemView.setBackgroundColor(0);
	    TextView delayView = itemHolder.getBinding().delay;
	    String delayText = aff != null ? aff.getTestDelayString() : null;
	    if (delayText == null) {
		delayText = "";
	    }

	    delayView.setText(delayText);
	    // Any negative delay gets the error colour; a missing affiliation counts as 0 and gets the
	    // ok colour.
	    if ((aff != null ? aff.getTestDelayMillis() : 0L) < 0L) {
		itemHolder.getBinding().delay.setTextColor(ContextCompat.getColor(mainActivity, R.color.delay_error));
	    } else {
		itemHolder.getBinding().delay.setTextColor(ContextCompat.getColor(mainActivity, R.color.delay_ok));
	    }

	    String lastSelected = null;
	    
	    MMKV store = getMainStore();
	    if (store != null) {
		lastSelected = store.decodeString("SELECTED_SERVER");
	    }

	    // The selection is re-read on every bind, which is why notifyItemChanged in onSelectClick
	    // is enough to move the highlight.
	    if (Objects.equals(guid, lastSelected)) {
		itemHolder.getBinding().cardLayout.setBackgroundResource(R.color.bg_selected_server);
	    } else {
		itemHolder.getBinding().cardLayout.setBackgroundResource(R.color.bg_server);
	    }

	    // Cleared first so a recycled row never keeps another server's subscription name.
	    itemHolder.getBinding().subRemark.setText("");
	    String subJson = null;
	    store = getSubStore();
	    if (store != null) {
		subJson = store.decodeString(config.getSubscriptionId());
	    }

	    // The SUB store maps a subscription id to a SubscriptionItem in JSON; missing or blank
	    // JSON leaves the field empty.
	    if (subJson != null && !subJson.trim().isEmpty()) {
		SubscriptionItem sub = (SubscriptionItem)(new Gson()).fromJson(subJson, SubscriptionItem.class);
		itemHolder.getBinding().subRemark.setText(sub.getRemarks());
	    }

	    // A fresh list per bind, so the reordering for CUSTOM never touches the cached array
	    // shared by all rows.
	    List<String> popupItems = new ArrayList<>(Arrays.asList(getStringArray()));
	    switch (config.getConfigType()) {
	    case CUSTOM:
		itemHolder.getBinding().typeText.setText(mainActivity.getString(R.string.custom_config));
		// Custom configs have no QR code: their menu shows Apply, then Share
		popupItems = Arrays.asList(popupItems.get(2), popupItems.get(1));
		break;
	    case VLESS:
		itemHolder.getBinding().typeText.setText(config.getConfigType().name());
		break;
	    // Other types show the enum name in lower case using the root locale, so a constant named
	    // ABC appears as abc on every device locale.
	    default:
		TextView typeView = itemHolder.getBinding().typeText;
		String typeName = config.getConfigType().name();
		String lowerName = typeName.toLowerCase(Locale.ROOT);
		typeView.setText(lowerName);
	    }

	    final List<String> menuItems = popupItems;
	    // Without a proxy outbound, string concatenation shows "null : null".
	    itemHolder.getBinding().addressText.setText((outbound != null ? outbound.getServerAddress() : null) + " : " + (outbound != null ? outbound.getServerPort() : null));
	    // Listeners are replaced on every bind so they capture this row's guid, config and menu,
	    // not those from a holder's earlier use.
	    itemHolder.getBinding().menuButton
		.setOnClickListener((view) -> ServerListAdapter.showPopupMenu(ServerListAdapter.this, menuItems, config, guid, view));
	    itemHolder.getBinding().selectButton
		.setOnClickListener((view) -> ServerListAdapter.onSelectClick(ServerListAdapter.this, guid, view));
	} else {
	    // Visibility 4 is View.INVISIBLE: the add button is hidden but keeps its space.
	    if (holder instanceof FooterViewHolder) {
		((FooterViewHolder)holder).getBinding().addButton.setVisibility(4);
	    }

	}
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	// Type 1 is a server row; any other value, which in practice is 2 from getItemViewType, builds
	// the footer.
	if (viewType == 1) {
	    ItemMainBinding itemBinding = ItemMainBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
	    return new ItemViewHolder(itemBinding);
	} else {
	    ItemFooterBinding footerBinding = ItemFooterBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
	    return new FooterViewHolder(footerBinding);
	}
    }

    @Override
    public int getItemCount() {
	// The extra item is the footer, so an empty server cache still yields one row.
	return this.mainActivity.getMainViewModel().getServersCache().size() + 1;
    }

    public final void setConnected(boolean value) {
	this.connected = value;
    }

    // The last position holds the footer
    @Override
    public int getItemViewType(int position) {
	return position == this.mainActivity.getMainViewModel().getServersCache().size() ? 2 : 1;
    }

    private static final MMKV createSubStore() {
	return MMKV.mmkvWithID("SUB", MMKV.MULTI_PROCESS_MODE);
    }

    public static final class Companion {
	private Companion() {
	}
    }

    public static final class FooterViewHolder extends ViewHolder {
	private final ItemFooterBinding binding;

	public FooterViewHolder(ItemFooterBinding itemFooterBinding) {
	    super(itemFooterBinding.getRoot());
	    this.binding = itemFooterBinding;
	}

	public final ItemFooterBinding getBinding() {
	    return this.binding;
	}
    }

    public static final class ItemViewHolder extends ViewHolder {
	private final ItemMainBinding binding;

	public ItemViewHolder(ItemMainBinding itemMainBinding) {
	    super(itemMainBinding.getRoot());
	    this.binding = itemMainBinding;
	}

	public final ItemMainBinding getBinding() {
	    return this.binding;
	}
    }

    /**
     * A common base lets one adapter type serve both row kinds; onBindViewHolder tells them apart
     * with instanceof.
     */
    public abstract static class ViewHolder extends RecyclerView.ViewHolder {
	public ViewHolder(View itemView) {
	    super(itemView);
	}
    }
}
