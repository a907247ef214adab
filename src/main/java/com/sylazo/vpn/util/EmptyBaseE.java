/*
 * Abstract and empty; extending it adds no state or behaviour.
 */
package com.sylazo.vpn.util;

public abstract class EmptyBaseE {
}
