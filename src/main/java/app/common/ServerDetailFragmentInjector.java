/*
 * A Hilt entry point in the fragment component: inject fills the @Inject members of a
 * ServerDetailFragment from that fragment's bindings.
 */
package app.common;

import dagger.hilt.EntryPoint;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.FragmentComponent;

/**
 * Injects a ServerDetailFragment; BaseHiltFragment casts its generated component to this type.
 */
@EntryPoint
@InstallIn(FragmentComponent.class)
public interface ServerDetailFragmentInjector {
    void inject(ServerDetailFragment fragment);
}
