/*
 * Hilt fragment-component entry point; BaseHiltDialogFragment casts its component to it for
 * injection.
 */
package app.common;

import dagger.hilt.EntryPoint;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.FragmentComponent;

@EntryPoint
@InstallIn(FragmentComponent.class)
public interface ComponentInjector {
    void inject(ServerSelectFragment fragment);
}
