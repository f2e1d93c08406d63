package com.fw.ttze.lidroid.xutils.d;

class d<Params, Result> extends h<Params, Result> {

	final c<Params, ?, Result> a;

	d(c<Params, ?, Result> owner) {
		this.a = owner;
	}

	@Override
	public Result call() {
		// Set first so done() won't post the result again.
		a.g.set(true);

		android.os.Process.setThreadPriority(10);
		Result result = a.c(b);
		return a.d(result);
	}
}
