/*
 * Holds the shared scheduler instances, each built once during class initialization. For four of
 * them, a Callable is null-checked and then handed either to the matching factory hook in
 * io.reactivex.e.a_2 or, when that hook is null, to the plain resolver there. d_3 comes straight
 * from k.c(). Each Callable reads a nested holder class, so its scheduler object is created when
 * the Callable is first called.
 */
package io.reactivex.f;

import io.reactivex.d.g.j;
import io.reactivex.d.g.k;
import io.reactivex.l;

import java.util.concurrent.Callable;

public final class a_2 {
	/**
	 * Returns the shared scheduler held in {@link #c}, passed through the
	 * handler in {@link io.reactivex.e.a_2} when one is set.
	 * @return the shared scheduler, possibly replaced by the handler.
	 */
	public static l a() {
		// The hook g is read on every call, so setting it later changes what this returns without
		// rebuilding c.
		l defaultScheduler = c;
		io.reactivex.c.e<l, l> f = io.reactivex.e.a_2.g;
		if (f == null) {
			return defaultScheduler;
		}
		return io.reactivex.e.a_2.a(f, defaultScheduler);
	}

	static final l b_3;

	static final l c;

	static final class b implements Callable<l> {
		@Override
		public l call() throws Exception {
			return a_3.a;
		}
	}

	/**
	 * Holder class: Java initializes it, and so constructs the scheduler, only on its first use,
	 * which is here from b.call().
	 */
	static final class a_3 {
		static final l a = new io.reactivex.d.g.b();
	}

	static final class c implements Callable<l> {
		@Override
		public l call() throws Exception {
			return d.a;
		}
	}

	static final class d {
		static final l a = new io.reactivex.d.g.c();
	}

	static final l e_3;

	static final class f implements Callable<l> {
		@Override
		public l call() throws Exception {
			return e.a;
		}
	}

	static final class e {
		static final l a = new io.reactivex.d.g.d();
	}

	static final l a;

	static final class h implements Callable<l> {
		@Override
		public l call() throws Exception {
			return g.a;
		}
	}

	static final class g {
		static final l a = new j();
	}

	static {
		h singleTask = new h();
		io.reactivex.d.b.b.a(singleTask, "Scheduler Callable can't be null");
		io.reactivex.c.e<Callable<l>, l> sf = io.reactivex.e.a_2.d;
		if (sf == null) {
			a = io.reactivex.e.a_2.a(singleTask);
		} else {
			a = io.reactivex.e.a_2.a(sf, singleTask);
		}

		b computationTask = new b();
		io.reactivex.d.b.b.a(computationTask, "Scheduler Callable can't be null");
		io.reactivex.c.e<Callable<l>, l> f = io.reactivex.e.a_2.c;
		if (f == null) {
			b_3 = io.reactivex.e.a_2.a(computationTask);
		} else {
			b_3 = io.reactivex.e.a_2.a(f, computationTask);
		}

		c ioTask = new c();
		io.reactivex.d.b.b.a(ioTask, "Scheduler Callable can't be null");
		io.reactivex.c.e<Callable<l>, l> f2 = io.reactivex.e.a_2.e;
		if (f2 == null) {
			c = io.reactivex.e.a_2.a(ioTask);
		} else {
			c = io.reactivex.e.a_2.a(f2, ioTask);
		}

		// No hook or Callable applies to this one.
		d_3 = k.c();

		f newThreadTask = new f();
		io.reactivex.d.b.b.a(newThreadTask, "Scheduler Callable can't be null");
		io.reactivex.c.e<Callable<l>, l> f4 = io.reactivex.e.a_2.f;
		if (f4 == null) {
			e_3 = io.reactivex.e.a_2.a(newThreadTask);
		} else {
			e_3 = io.reactivex.e.a_2.a(f4, newThreadTask);
		}
	}

	static final l d_3;
}
