/*
 * Reacts to data-change messages by reading an EventType ordinal from the bundle's "type" entry
 * and updating the shared EventDispatcher2 state. A new serving config copies storage limits into
 * core.settings, reloads the PrefetchScheduler, reconfigures the event reporter, rearms background
 * fetching and, on request, resolves device ids again. Ad-list and placement-config changes reload
 * and reschedule the scheduler. Asset readiness and unit resolution act on the scheduler directly.
 * Any failure, including a bad ordinal, goes to ErrorReporter instead of leaving the handler.
 */
package com.elderix.sdk.message;

import android.os.Bundle;
import android.os.Message;

import com.elderix.sdk.config.AppConfig;
import com.elderix.sdk.contract.SdkContext;
import com.elderix.sdk.controller.EventDispatcher2;
import com.elderix.sdk.controller.EventDispatcher.EventType;
import com.elderix.sdk.prefetch.PrefetchScheduler;
import com.elderix.sdk.layout.CoreSession;
import com.elderix.sdk.layout.DeviceIdResolver;
import com.elderix.sdk.util.DeviceIds;
import com.elderix.sdk.util.ErrorReporter;
import com.elderix.sdk.util.Logger;
import com.torrobex.sdk.InternalRequestInfo;

import java.io.File;

public final class DataMessageHandler implements EventDispatcher2.MessageHandler
{
    private EventDispatcher2 core = null;
    /**
     * Despite its name this is the SdkContext that supplies the serving config and the
     * limit-tracking flag; core.dataStore below is a different object, the PrefetchScheduler.
     */
    private SdkContext dataStore = null;
    
    public DataMessageHandler(EventDispatcher2 core, SdkContext dataStore)
    { this.core = core; this.dataStore = dataStore; }
    
    @Override
    public final void handleMessage(Message msg)
    {
        try
        {
            // After shutdown, queued messages are dropped without touching any state.
            if (this.core.isShutDown) { return; }
            
            Bundle args = msg.getData();
            // A missing "type" reads as 0 and so maps to the first constant; an ordinal past the
            // end of values() throws and ends up in the catch below.
            final EventType type = EventType.values()[args.getInt("type")];
            
            switch (type)
            {
                case DATA_SERVING_CFG_CHANGED:
                    
                    AppConfig appState = this.dataStore.getServingConfig();
                    
                    // With no serving config yet, nothing changes: the limits, the reload, the
                    // reporter setup and the fetch rearm are all skipped.
                    if (appState != null)
                    {
                        this.core.settings.maxCacheSize = appState.maxStorageUsage;
                        this.core.settings.reservedSize = appState.preservedSpaceBytes;
                        
                        // Runs after the new size limits are written, so anything the reload reads
                        // from core.settings already sees them.
                        this.core.dataStore.reload();
                        
                        // getDir returns the app-private "I2WEVENTS" directory, creating it if
                        // absent; mode 0 is private.
                        File eventFolder = this.core.context.getDir("I2WEVENTS", 0);
                        this.core.taskManager.configure(this.core.handler, appState, eventFolder, this.dataStore, this.dataStore.isLimitAdTracking());
                        
                        // Rearms background fetching against the config that was just applied.
                        this.core.sessionEventHandler.scheduleBackgroundFetch();
                        
                        // Device ids are resolved again only when the sender flags a compliance
                        // change; a missing flag reads as 0. Results arrive later through the
                        // callback, which stores the id and the limit-tracking flag on the
                        // session.
                        if (args.getInt("is_compliance_changed") == 1)
                        {
                            final CoreSession session = this.core.adConfig;
                            session.deviceIdResolver.resolve(this.core.handler, new DeviceIds(), this.core.eventBus, new DeviceIdResolver.Callback()
                            {
                                @Override
                                public final void onIdReceived(String id)
                                {
                                    session.setDeviceId(id);
                                }

                                @Override
                                public final void onLimitTracking(boolean limited)
                                {
                                    session.setLimitTracking(limited);
                                }
                            });
                        }
                    }
                    
                    break;
                case DATA_ADLIST_CHANGED:

                    this.core.dataStore.reload();
                    
                    // The scheduler is rescheduled only while the unit is unresolved; with the
                    // flag set to 1 the reload alone is done.
                    if (args.getInt("is_unit_resolved") != 1)
                    {
                        this.core.dataStore.reschedule(EventType.DATA_ADLIST_CHANGED); 
                    }
                    
                    break;
                case DATA_PH_CFG_CHANGED:
                    this.core.dataStore.reload();
                    this.core.dataStore.reschedule(EventType.DATA_PH_CFG_CHANGED); 
                    break;
                case DATA_ASSET_READY:
                    PrefetchScheduler store = this.core.dataStore;
                    // The flag is set directly on the scheduler; the log line appears only when
                    // that scheduler's logging flag is on.
                    store.assetEnabled = true;
                    if (store.logEnabled)
                    {
                        Logger.info("isAssetReady[true]");
                    }
                    break;
                case DATA_UNIT_RESOLVE_COMPLETE:
                    // The request info is read back as a Parcelable under "request_info"; if it is
                    // absent, null is passed on.
                    this.core.dataStore.fetchByUnit((InternalRequestInfo)args.getParcelable("request_info"));
                    break;
                default:
                    break;
            }
            
        }
        catch (Throwable t)
        {
            // Catching Throwable keeps one bad message from escaping handleMessage; the error is
            // reported through the event bus.
            ErrorReporter.report(this.core.eventBus, t);
        }
    }
}
