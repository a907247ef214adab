/*
 * Builds a ContextWrapper whose resources resolve against a given Locale, through the static
 * Companion.wrapWithLocale. It sets the locale on the Configuration taken from the context's
 * Resources. On API 24 and later it also installs a one-entry default LocaleList. It then wraps
 * the configuration context created from that Configuration.
 */
package com.sylazo.vpn.util;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public abstract class LocaleContextWrapper extends ContextWrapper {
    public static final Companion Companion = new Companion(null);

    /**
     * Passes a null base to ContextWrapper, so a subclass instance has no context to delegate to
     * unless one is attached.
     */
    protected LocaleContextWrapper() {
        super(null);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

        public final ContextWrapper wrapWithLocale(Context context, Locale locale) {
            Context localizedContext;
            Intrinsics.checkNotNullParameter(context, "context");
            Resources resources = context.getResources();
            Intrinsics.checkNotNullExpressionValue(resources, "getResources(...)");
            Configuration configuration = resources.getConfiguration();
            Intrinsics.checkNotNullExpressionValue(configuration, "getConfiguration(...)");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                configuration.setLocale(locale);
                NoOpHelper.noOp();
                LocaleList localeList = LocaleListFactory.toLocaleList(new Locale[]{locale});
                // Changes the default LocaleList for the whole process, not just for the returned
                // context.
                LocaleList.setDefault(localeList);
                configuration.setLocales(localeList);
                localizedContext = context.createConfigurationContext(configuration);
            } else {
                // Before API 24 there is no LocaleList, so only the single locale is set.
                configuration.setLocale(locale);
                localizedContext = context.createConfigurationContext(configuration);
            }
            Intrinsics.checkNotNull(localizedContext);
            // Returns a plain ContextWrapper, not a LocaleContextWrapper.
            return new ContextWrapper(localizedContext);
        }
    }
}
