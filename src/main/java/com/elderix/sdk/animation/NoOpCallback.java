/*
 * Implements Callback2 without declaring any members of its own.
 */
package com.elderix.sdk.animation;

import com.elderix.sdk.contract.Callback2;

public final class NoOpCallback implements Callback2 {
}
