/*
 * Immutable: both values are set once in the constructor and only read back. The test passes 500
 * or 200 as the state code.
 */
package com.fw.ttze.model;

import android.content.Context;

/**
 * The result of a business request: the HTTP state code it ended with and the Context it ran in.
 */
public class BusinessDataContext<T> {
	private final Context context;
	private final int stateCode;

	public BusinessDataContext(Context context, int stateCode) {
		this.context = context;
		this.stateCode = stateCode;
	}

	public int getStateCode() {
		return stateCode;
	}

	public Context getContext() {
		return context;
	}
}
