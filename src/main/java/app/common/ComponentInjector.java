package app.common;

public interface ComponentInjector {
    /**
     * BaseHiltDialogFragment casts its generated component to this type to inject itself.
     */
    void inject(ServerSelectFragment fragment);
}
