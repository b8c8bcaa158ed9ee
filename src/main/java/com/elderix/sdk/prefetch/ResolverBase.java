/*
 * Holds the verbose logging flag shared by DepthResolver and LoopResolver.
 */
package com.elderix.sdk.prefetch;

public class ResolverBase {

	protected boolean verbose = false;

	public ResolverBase(boolean verbose) {
		super();
		this.verbose = verbose;
	}
}
