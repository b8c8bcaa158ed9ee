/*
 * Applies network changes to the shared request state. A NETWORK_CHANGED message stores the new
 * type in core.pendingCount and in the RequestState. When the type actually changes, a download
 * strategy is derived from it and announced as DOWNLOAD_STRATEGY_CHANGED through the
 * RequestState's owner. Connectivity also switches the event reporter's offline flag, and pending
 * events are flushed on reconnect. A strategy change notifies the profile listener, if one is set,
 * and reloads and reschedules the PrefetchScheduler.
 */
package com.elderix.sdk.message;

import android.os.Bundle;
import android.os.Message;

import com.elderix.sdk.controller.RequestState;
import com.elderix.sdk.controller.EventDispatcher2;
import com.elderix.sdk.controller.EventDispatcher.EventType;
import com.elderix.sdk.tracking.EventReporter;
import com.elderix.sdk.tracking.NetworkHelper;
import com.elderix.sdk.util.ErrorReporter;

public final class NetworkMessageHandler implements EventDispatcher2.MessageHandler
{
    private EventDispatcher2 core = null;
    
    public NetworkMessageHandler(EventDispatcher2 core)
    { this.core = core; }
    
    @Override
    public final void handleMessage(Message msg)
    {
        try
        {
            if (this.core.isShutDown) { return; }
            
            Bundle args = msg.getData();
            final EventType type = EventType.values()[args.getInt("type")];

            switch (type)
            {
                case NETWORK_CHANGED:
                    int connectionType = args.getInt("network_type");
                    // Written on every NETWORK_CHANGED, even an unchanged one; MainMessageHandler
                    // passes this value into background fetches.
                    this.core.pendingCount = connectionType;
                    RequestState requestState = this.core.listenerRegistry;
                    // The strategy is recomputed and announced only on a real change, so a
                    // repeated type dispatches nothing.
                    if (requestState.networkType != connectionType)
                    {
                        requestState.networkType = connectionType;
                        int strategy;
                        // A disconnected type gives STRATEGY_NONE. A connected type 3, for
                        // example, gives STRATEGY_LIMITED.
                        if (NetworkHelper.isConnected(requestState.networkType) == false)
                        {
                            strategy = RequestState.STRATEGY_NONE;
                        }
                        else
                        {
                            // Network types 2 and 5 get the full strategy
                            int networkType = requestState.networkType;
                            strategy = (networkType != 2 && networkType != 5) ? RequestState.STRATEGY_LIMITED : RequestState.STRATEGY_FULL;
                        }
                        requestState.strategy = strategy;
                        
                        Bundle eventArgs = new Bundle();
                        eventArgs.putInt("type", EventType.DOWNLOAD_STRATEGY_CHANGED.ordinal());
                        eventArgs.putInt("download_strategy", requestState.strategy);
                        // The new strategy travels in the bundle as "download_strategy" beside the
                        // event ordinal.
                        requestState.owner.dispatch(eventArgs);
                    }
                    
                    // Runs on every NETWORK_CHANGED, whether or not the type changed.
                    if (NetworkHelper.isConnected(connectionType) == true)
                    {
                        // The fetcher is reset only when ads can be requested; initTriggerResponse
                        // runs either way.
                        if (this.core.canRequestAd() == true) { this.core.resetFetcher(); }

                        this.core.initTriggerResponse();
                        
                        EventReporter reporter = this.core.taskManager;
                        // The offline flag is cleared before the pending events are flushed.
                        reporter.isOffline = false;
                        reporter.flushPending();
                    }
                    else
                    {
                        // While disconnected the reporter is only marked offline; nothing is
                        // flushed.
                        this.core.taskManager.isOffline = true;
                    }
                    break;
                case DOWNLOAD_STRATEGY_CHANGED:
                    if (this.core.profileListener != null)
                    {
                        // The listener is optional and receives null for both the first and the
                        // last argument.
                        this.core.profileListener.onProfileEvent(null, EventDispatcher2.EventType.NETWORK_CHANGE, null);
                    }
                    
                    this.core.dataStore.reload();
                    this.core.dataStore.reschedule(EventType.DOWNLOAD_STRATEGY_CHANGED);
                    break;
                default:
                    break;
            }        
        }
        catch (Throwable t)
        {
            // Catching Throwable keeps failures inside the handler; they are reported through the
            // event bus.
            ErrorReporter.report(this.core.eventBus, t);
        }
    }
}
