/*
 * Abstract base that requires each concrete tracker to supply three sendEvent overloads: with no
 * properties, with properties, and with properties plus an outOfSession flag.
 */
package com.talmetec.tracking;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public abstract class BaseTracker
{
    boolean initialized = false;
    Queue<Object> pendingEvents = new LinkedList();
    private final String tag = getClass().getSimpleName();

    public abstract void sendEvent(String eventName);

    public abstract void sendEvent(String eventName, Map<String, Object> properties);

    public abstract void sendEvent(String eventName, Map<String, Object> properties, boolean outOfSession);
}
