/*
 * Builds a LocaleList from a Locale array in order; LocaleList requires API 24.
 */
package com.sylazo.vpn.util;

import android.os.LocaleList;

import java.util.Locale;

public abstract class LocaleListFactory {
    public static LocaleList toLocaleList(Locale[] localeArr) {
        return new LocaleList(localeArr);
    }
}
