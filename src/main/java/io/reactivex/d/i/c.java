package io.reactivex.d.i;

public final class c<T> {
	/**
	 * The hash table keys.
	 */
	public T[] e;

	/**
	 * The mask for calculating the table index from the hash value. The table length minus one.
	 */
	public int b;

	/**
	 * The table element count.
	 */
	public int c;

	/**
	 * The table length times the load factor.
	 */
	public int d_3;

	public final float a = 0.75f;

	public c() {
		int n = d.a(16);
		b = n - 1;
		d_3 = (int) ((float) n * a);

		@SuppressWarnings("unchecked") T[] data = (T[]) new Object[n];
		e = data;
	}

	/**
	 * Removes the entry at slot k and shifts later entries of its probe chain back into the gap,
	 * so lookups never stop early on a hole.
	 */
	public final boolean a(int k, T[] s, int mask) {
		int incr = 1, last, slot;
		c--;
		for (; ; ) {
			last = (k + incr) & mask;
			for (; ; ) {
				T curr = s[last];
				if (curr == null) {
					s[k] = null;
					return true;
				}
				slot = a(curr.hashCode()) & mask;
				// The entry at last stays put when its home slot lies cyclically in (k, last];
				// otherwise it moves into the gap.
				if (k <= last ? (k >= slot || slot > last) : (k >= slot && slot > last)) {
					break;
				}
				last = (last + 1) & mask;
			}
			s[k] = s[last];
			k = last;
		}
	}

	public static int a(int x) {
		// Mixes the high bits into the low bits, because masking keeps only the low bits.
		int h = x * -1640531527;
		return h ^ h >>> 16;
	}
}
