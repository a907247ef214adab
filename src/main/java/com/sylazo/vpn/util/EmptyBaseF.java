/*
 * Declares an empty abstract base with nothing for subclasses to inherit.
 */
package com.sylazo.vpn.util;

public abstract class EmptyBaseF {
}
