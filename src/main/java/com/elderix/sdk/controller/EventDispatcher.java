/*
 * Routes Bundle events to registered listeners by the integer "type" extra, which is compared
 * against EventType ordinals. Each listener's subscribed types are read once, at registration,
 * into a bitmap. Dispatch walks a snapshot of the listener list and delivers only to listeners
 * whose bitmap holds the type, and it keeps each listener's failure apart from the rest.
 */
package com.elderix.sdk.controller;

import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

public final class EventDispatcher
{
    public interface EventListener
    {
        public List<EventType> getEventTypes();

        public void onEvent(Bundle event);
    }

    /**
     * The ordinals are the values carried in the "type" extra, so inserting or reordering
     * constants changes which event an existing number selects.
     */
    public enum EventType
    {
        UNKNOWN,
        SDK_INIT,
        SDK_FINI,
        SESSION_START,
        SESSION_END,
        APP_LAUNCH,
        APP_NEW_INIT,
        DATA_SERVING_CFG_CHANGED,
        DATA_PH_CFG_CHANGED,
        DATA_ADLIST_CHANGED,
        DATA_AD_SOURCE_CONFIG_CHANGED,
        DATA_ASSET_READY,
        DATA_GEO_CHANGED,
        DATA_TAG_SETTING_CHANGED,
        DATA_UNIT_RESOLVE_COMPLETE,
        DATA_AUDIENCE_TARGETING_CHANGED,
        CONFIG_UPDATE_FINISH,
        ACTIVE_PLACEMENT,
        PRELOAD_PROCESS,
        PRELOAD,
        TASK_BACKGROUND_FETCH,
        TASK_UNLOCK_REQUEST_POOL,
        TASK_ADPREVIEW,
        TASK_DOWNLOAD_PREVIEW_OK,
        TASK_SNAPSHOT,
        TASK_DEEPLINK_LOCATION,
        DOWNLOAD_STRATEGY_CHANGED,
        AD_EVENT,
        AD_REQUEST,
        AD_NETWORK_REQUEST,
        AD_FETCH,
        AD_REMOVE,
        AD_FLYING_REQUEST,
        AD_SHOW,
        AD_HIDE,
        VIDEO_VIEW,
        NETWORK_CHANGED,
        CONNECTIVITY_ACTION,
        LIMIT_AD_TRACKING_CHANGED,
        AD_VIEW_ATTACHED_TO_WINDOW_STATE,
        SDK_SHUT_DOWN,
        SDK_ERROR,
        SDK_DOWNLOAD_TRAFFIC,
        AD_MODE_CHANGED,
        APP_REQUEST,
        TRIGGER_EVENT,
        ACTIVITY_RESUME,
        ACTIVITY_PAUSE
    }

    /**
     * eventTypes maps the ordinal of each subscribed type to true, and absent types read as false;
     * later changes to the listener's getEventTypes result are never seen.
     */
    final class ListenerEntry
    {
        public EventListener    listener   = null;
        public SparseBooleanArray eventTypes = null;
        public ListenerEntry(EventListener listener)
        {
            this.listener = listener;
            this.eventTypes = new SparseBooleanArray();
            List<EventType> types = this.listener.getEventTypes();
            // A null list gives an empty map, so the listener is kept but receives nothing.
            if (types != null)
            {
                for (EventType type : types)
                {
                    this.eventTypes.put(type.ordinal(), true);
                }
            }
        }
    }

    private List<ListenerEntry>    listeners = null;

    public EventDispatcher()
    {
        this.listeners = new ArrayList<EventDispatcher.ListenerEntry>();
    }

    public void addListener(EventListener listener)
    {
        if (listener == null)
        {
            return;
        }
        
        try
        {
            // Duplicates are detected by reference, so registering the same object twice keeps a
            // single entry.
            for (ListenerEntry e : this.listeners)
            {
                if (e.listener == listener)
                {
                    return;
                }
            }
            this.listeners.add(new ListenerEntry(listener));
        }
        catch (Exception e)
        {
            return;
        }
    }

    public void dispatch(Bundle event)
    {
        if (event == null)
        {
            return;
        }
        
        try
        {
            // Bundle.getInt returns 0 when the key is absent, and 0 is UNKNOWN's ordinal, so
            // untyped events reach only listeners subscribed to UNKNOWN.
            int typeIndex = event.getInt("type");

            // Iterating a copy lets a listener register others during onEvent without disturbing
            // this loop; the new ones get the next event, not this one.
            for (ListenerEntry e : new ArrayList<ListenerEntry>(this.listeners))
            {
                if (e.eventTypes.get(typeIndex) == false || e.listener == null)
                {
                    continue;
                }

                try
                {
                    // Errors are caught as well as exceptions, so one failing listener does not
                    // stop delivery to the rest.
                    e.listener.onEvent(event);
                }
                catch (Exception | Error ex)
                {
                    Log.e("EventDispatcher", "Listener failed handling event type " + typeIndex, ex);
                }
            }
        }
        catch (Exception ex)
        {
            return;
        }
    }
}
