/*
 * Declares an abstract class with no members, so subclasses inherit nothing from it.
 */
package com.sylazo.vpn.util;

public abstract class EmptyBaseC {
}
