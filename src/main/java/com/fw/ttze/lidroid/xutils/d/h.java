/*
 * A Callable whose parameters live in field b, not in call()'s signature.
 */
package com.fw.ttze.lidroid.xutils.d;

import java.util.concurrent.Callable;

/**
 * The background call of a task, holding its params.
 */
abstract class h<Params, Result> implements Callable<Result> {
	Params[] b;
}
