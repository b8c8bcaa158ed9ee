/*
 * Adds to an AtomicLong by a compare-and-set retry loop, returning the prior value and capping
 * overflowing sums at Long.MAX_VALUE.
 */
package io.reactivex.d.i;

import java.util.concurrent.atomic.AtomicLong;

public final class a_2 {
	public static long a(AtomicLong requested, long n) {
		long current, update;

		do {
			current = requested.get();
			if (current == Long.MAX_VALUE) {
				return Long.MAX_VALUE;
			}
			update = a(current, n);
		} while (!requested.compareAndSet(current, update));
		return current;
	}

	public static long a(long a, long b) {
		long u = a + b;
		// Signed overflow wraps negative, e.g. Long.MAX_VALUE + 1.
		if (u < 0) {
			return Long.MAX_VALUE;
		}
		return u;
	}
}
