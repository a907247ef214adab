/*
 * Registers the app module's mapper in its constructor, so DataBindingUtil resolves the app's
 * generated bindings through this merged mapper.
 */
package androidx.databinding;

/**
 * The mapper {@link DataBindingUtil} creates at class load, as the data-binding compiler would
 * generate it: it merges the app module's mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.sylazo.vpn.databinding.AppDataBinderMapper());
  }
}
