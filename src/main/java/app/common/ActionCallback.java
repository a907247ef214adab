package app.common;

import dagger.hilt.EntryPoint;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.FragmentComponent;

/**
 * Callback that receives the ServerDetailFragment to act on.
 */
@EntryPoint
@InstallIn(FragmentComponent.class)
public interface ActionCallback {
    void apply(final ServerDetailFragment fragment);
}
