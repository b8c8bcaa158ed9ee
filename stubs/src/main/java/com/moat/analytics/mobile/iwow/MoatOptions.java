// Stand-in for the Moat ad-verification SDK, partner build iwow (not available here).
package com.moat.analytics.mobile.iwow;

public class MoatOptions {
    public boolean loggingEnabled;
}
