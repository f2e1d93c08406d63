/*
 * The varargs array holds one result for what 1, or all the progress values for what 2.
 */
package com.fw.ttze.lidroid.xutils.d;

/**
 * A task with its data (a result or progress values), carried in a Message.
 */
class f<Data> {
	final c a;
	final Data[] b;

	@SafeVarargs
	f(c task, Data... data) {
		this.a = task;
		this.b = data;
	}
}
