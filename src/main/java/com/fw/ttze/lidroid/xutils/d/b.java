/*
 * Enum constants compare by declaration order, so a sorts before b, and b before c.
 */
package com.fw.ttze.lidroid.xutils.d;

/**
 * The priority a task carries; earlier constants run first.
 */
public enum b {
	a, b, c
}
