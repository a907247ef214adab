/*
 * Provides a static method whose body is empty, so calling it does nothing.
 */
package com.sylazo.vpn.util;

public abstract class NoOpHelper {
    public static void noOp() {
    }
}
