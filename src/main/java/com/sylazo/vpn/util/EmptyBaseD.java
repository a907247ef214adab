/*
 * An empty abstract class: no fields, methods or constructors beyond the default.
 */
package com.sylazo.vpn.util;

public abstract class EmptyBaseD {
}
