/*
 * A single-method callback; onResult takes the result as a plain Object of any type.
 */
package com.fw.ttze.ads;

/**
 * Receives the result of a business request.
 */
public interface ResultListener {
	void onResult(Object info);
}
