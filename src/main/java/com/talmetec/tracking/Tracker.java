/*
 * Common tracking interface: session start and end, and events with optional properties and an
 * outOfSession flag.
 */
package com.talmetec.tracking;

import java.util.Map;

public abstract interface Tracker
{
  public abstract void startSession();
  
  public abstract void endSession();

  public abstract void trackEvent(String eventName);
  
  public abstract void trackEvent(String eventName, Map<String, Object> properties);
  
  public abstract void trackEvent(String eventName, Map<String, Object> properties, boolean outOfSession);
}
