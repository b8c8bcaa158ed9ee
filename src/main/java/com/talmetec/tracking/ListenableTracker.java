/*
 * A Tracker to which other Trackers can be added as listeners.
 */
package com.talmetec.tracking;

public abstract interface ListenableTracker
  extends Tracker
{
  public abstract void addListener(Tracker listener);
}
