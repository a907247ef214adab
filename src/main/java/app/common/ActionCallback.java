package app.common;

/**
 * Callback that receives the ServerDetailFragment to act on.
 */
public interface ActionCallback {
    void apply(final ServerDetailFragment fragment);
}
