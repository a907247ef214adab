/*
 * RxJava consumer for the timer that onSelectClick starts: when the tick arrives, it ignores the
 * value and reloads the core for the adapter's activity.
 */
package app.common;

import app.vpn.core.CoreController;

final class DelayedReloadConsumer implements io.reactivex.rxjava3.functions.Consumer {
    final ServerListAdapter adapter;

    DelayedReloadConsumer(ServerListAdapter adapter) {
	this.adapter = adapter;
    }

    @Override
    public void accept(Object value) {
	this.accept((Long)value);
    }

    public final void accept(Long it) {
	CoreController.INSTANCE.reload(ServerListAdapter.getActivity(adapter));
    }
}
