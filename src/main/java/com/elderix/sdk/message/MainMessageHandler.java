/*
 * Handles session, background-fetch, preload and connectivity messages for EventDispatcher2.
 * Session start and end set core.sdkState to 1 or 2, send an OPEN or CLOSE tracking event, pause
 * the listener registry when ads can be requested, and reschedule the PrefetchScheduler. Session
 * start also arms an alarm through scheduleBackgroundFetch, and that alarm targets
 * ScheduleReceiver. TASK_BACKGROUND_FETCH rearms the alarm on newer APIs, can report battery and
 * free space, and runs AssetFilter.runBackgroundFetch. Preload requests are tracked, then fetched
 * once their placement is known. A connectivity broadcast is reissued as NETWORK_CHANGED when the
 * network type differs from the stored one.
 */
package com.elderix.sdk.message;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;

import com.elderix.sdk.config.AppConfig;
import com.elderix.sdk.config.UnitCache;
import com.elderix.sdk.contract.SdkContext;
import com.elderix.sdk.controller.EventDispatcher2;
import com.elderix.sdk.controller.EventDispatcher.EventType;
import com.elderix.sdk.model.PlacementInfo;
import com.elderix.sdk.tracking.EventField;
import com.elderix.sdk.tracking.EventRecord;
import com.elderix.sdk.tracking.EventReporter;
import com.elderix.sdk.tracking.EventSource;
import com.elderix.sdk.tracking.NetworkHelper;
import com.elderix.sdk.tracking.TrackingEvent;
import com.elderix.sdk.util.AssetFilter;
import com.elderix.sdk.util.DeviceInfo;
import com.elderix.sdk.util.ErrorReporter;
import com.elderix.sdk.util.FileStorage;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.util.SdkEnvironment;
import com.torrobex.sdk.InternalRequestInfo;
import com.torrobex.sdk.ScheduleReceiver;

import java.util.Calendar;

import org.json.JSONException;

public final class MainMessageHandler implements EventDispatcher2.MessageHandler
{
    private EventDispatcher2 core = null;
    /**
     * SdkContext that supplies the serving config, app id, placements and the stored network
     * value; core.dataStore is the separate PrefetchScheduler.
     */
    private SdkContext dataStore = null;
    private AssetFilter fetchManager = null;
    
    public MainMessageHandler(EventDispatcher2 core, SdkContext dataStore, AssetFilter fetchManager)
    { this.core = core; this.dataStore = dataStore; this.fetchManager = fetchManager; }
    
    @Override
    public final void handleMessage(Message msg)
    {
        try
        {
            // After shutdown, queued messages are dropped without touching any state.
            if (this.core.isShutDown) { return; }
            
            Bundle args = msg.getData();
            // A missing "type" reads as 0, the first constant; an ordinal out of range throws into
            // the catch below.
            final EventType type = EventType.values()[args.getInt("type")];
            
            switch (type)
            {
                case SESSION_START:
                {
                    // 1 marks a started session; SESSION_END writes 2.
                    this.core.sdkState = 1;
                    EventReporter reporter = this.core.taskManager;
                    // -1 means no device level is available, and the field is then left out of the
                    // record.
                    int deviceLevel = SdkEnvironment.getDeviceLevel();
                    try
                    {
                        EventRecord record = reporter.createEvent(TrackingEvent.OPEN, EventSource.APP);
                        if (deviceLevel != -1)
                        {
                            record.put(EventField.DEVICE_LEVEL, deviceLevel);
                        }
                        EventField field = EventField.NO_RETARGETING;
                        // The retargeting flag always goes into the record's properties as a
                        // Boolean, even when it is false.
                        boolean retargetingDisabled = reporter.store.isRetargetingDisabled();
                        EventRecord.putValue(record.properties, field, Boolean.valueOf(retargetingDisabled));
                        // The flag is set before send, so the reporter receives the record already
                        // marked for immediate sending.
                        record.sendImmediately = true;
                        reporter.send(record);
                    }
                    catch (JSONException e)
                    {
                        // A JSON failure loses only the OPEN event; the alarm, trigger, pause and
                        // reschedule steps below still run.
                        Logger.logThrowable(e);
                    }
                    this.scheduleBackgroundFetch();
                    this.core.initTriggerResponse();
                    checkAndPause();
                    this.core.dataStore.reschedule(EventType.SESSION_START);
                    break;
                }
                case SESSION_END:
                {
                    this.core.sdkState = 2;
                    EventReporter reporter = this.core.taskManager;
                    // A missing "duration" reads as 0 and is sent as such.
                    int duration = args.getInt("duration");
                    try
                    {
                        reporter.send(reporter.createEvent(TrackingEvent.CLOSE, EventSource.APP)
                                .put(EventField.DURATION, duration));
                    }
                    catch (JSONException e)
                    {
                        Logger.logThrowable(e);
                    }
                    // The status database is flushed before the pause check and the reschedule.
                    this.core.adProfileCache.flushStatusDatabase(); 
                    checkAndPause(); 
                    this.core.dataStore.reschedule(EventType.SESSION_END);
                    break;
                }
                case TASK_BACKGROUND_FETCH:
                {
                    AppConfig appState = this.dataStore.getServingConfig();
                    // With no config, or with prefetch missing or disabled, the alarm is not
                    // rearmed and no fetch runs.
                    if (appState == null) { break; }
                    
                    UnitCache prefetchSettings = appState.prefetchConfig;
                    if (prefetchSettings == null || prefetchSettings.disabled) { break; }
                    
                    // On API 19 and later scheduleBackgroundFetch sets a one-shot exact alarm, so
                    // each run must arm the next; older versions use a repeating alarm instead.
                    if (Build.VERSION.SDK_INT >= 19)
                    {
                        this.scheduleBackgroundFetch();
                    }
                    
                    // The rest runs only once the core is started; by then the alarm has already
                    // been rearmed.
                    if (this.core.isStarted() == false) { break; }

                    this.core.initTriggerResponse();
                    
                    // Device-status reporting needs both a reporter and the throttleEnc setting.
                    if (this.core.taskManager != null && prefetchSettings.throttleEnc)
                    {
                        long freeSpace = FileStorage.getAvailableSpace(FileStorage.getInstance(this.core.context).eventFolder);
                        // Bytes become whole megabytes: 157286400 / 1024 / 1024 = 150. A reading
                        // of -1 means the space is unknown and is sent as -1.
                        int mb = (freeSpace != -1L) ? (int)(freeSpace / 1024L / 1024L) : -1;
                        
                        DeviceInfo.BatteryInfo deviceInfo = DeviceInfo.getBatteryInfo(this.core.context);
                        // Without battery info the BACKGROUND_FETCH event is not sent, so free
                        // space goes unreported too.
                        if (deviceInfo != null)
                        {
                            EventReporter reporter = this.core.taskManager;
                            String batteryStatus = deviceInfo.status.toString();
                            int batteryLevel = deviceInfo.level;
                            try
                            {
                                EventRecord record = reporter.createEvent(TrackingEvent.BACKGROUND_FETCH, EventSource.APP);
                                record.put(EventField.BATTERY_STATUS, batteryStatus);
                                record.put(EventField.BATTERY_LEVEL, batteryLevel);
                                record.put(EventField.REMAINING_SPACE, mb);
                                reporter.send(record);
                            }
                            catch (JSONException e)
                            {
                                Logger.logThrowable(e);
                            }
                        }
                    }
                    
                    // core.pendingCount holds the latest network type, which NetworkMessageHandler
                    // writes. When the fetch returns false, the registry is paused if ads can be
                    // requested.
                    if (AssetFilter.runBackgroundFetch(this.dataStore.getAppId(), this.core.pendingCount, this.core.context, prefetchSettings) == false)
                    {
                        this.checkAndPause();
                    }
                    
                    break;
                }
                case PRELOAD_PROCESS:
                {
                    // A missing array ends handling, so nothing is tracked or fetched.
                    InternalRequestInfo[] infoList = (InternalRequestInfo[])args.getParcelableArray("request_info");
                    if (infoList == null) { break; }
                    
                    // Tracking runs only for external requests; a missing "is_internal" reads as 0
                    // and counts as external.
                    if (args.getInt("is_internal") == 0)
                    {
                        EventReporter reporter = this.core.taskManager;
                        try
                        {
                            // One record is filled and sent again for each request
                            EventRecord record = reporter.createEvent(TrackingEvent.PRELOAD, EventSource.ADREQ);
                            for (InternalRequestInfo info : infoList)
                            {
                                String placement = info.getPlacement();
                                record.put(EventField.PLACEMENT, placement);
                                record.put(EventField.COUNT, info.getPreloadCount());
                                EventReporter.addRequestInfo(record, info);
                                reporter.send(record);
                            }
                        }
                        catch (JSONException e)
                        {
                            // A JSON failure stops tracking for the remaining requests, but the
                            // fetch loop below still runs for all of them.
                            Logger.logThrowable(e);
                        }
                    }
                    
                    for (InternalRequestInfo info : infoList)
                    {
                        // Requests whose placement the SdkContext does not know are skipped. Known
                        // ones first get the placement's group name, then a group name derived
                        // from the request, and are then passed to fetchNow.
                        PlacementInfo unitInfo = this.dataStore.getPlacement(info.getPlacement());
                        if (unitInfo != null)
                        {
                            info.setPlacementGroupName(unitInfo.groupName);
                            info.setGroupName(InternalRequestInfo.generateGroupName(info));
                            this.core.dataStore.fetchNow(info);
                        }
                    }

                    break;
                }
                case AD_MODE_CHANGED:
                    // The registry is started only if it is not already running, so repeated mode
                    // changes do not restart it.
                    if (this.core.listenerRegistry.isRunning() == false) { this.core.listenerRegistry.start(); }
                    break;
                case CONNECTIVITY_ACTION:
                {
                    int connectionType = NetworkHelper.getNetworkType(this.dataStore.getContext());
                    Logger.debug("Update network status [%s]", new Object[] { NetworkHelper.getNetworkName(connectionType) });
                    
                    // State is not updated here. A differing type is reissued as a NETWORK_CHANGED
                    // event that carries it, and an unchanged type dispatches nothing.
                    if (this.dataStore.getOrientation() != connectionType)
                    {
                        Bundle eventArgs = new Bundle();
                        eventArgs.putInt("type", EventType.NETWORK_CHANGED.ordinal());
                        eventArgs.putInt("network_type", connectionType);
                        this.core.eventBus.dispatch(eventArgs);
                    }
                    
                    break;
                }
                default:
                    break;
            }
            
        }
        catch (Throwable t)
        {
            ErrorReporter.report(this.core.eventBus, t);
        }
    }
    
    /**
     * The registry is paused only when the core reports that it can request ads.
     */
    private void checkAndPause()
    {
        if (this.core.canRequestAd())
        {
            this.core.listenerRegistry.pause();
        }
    }

    /**
     * Any alarm already set for this ScheduleReceiver broadcast, request code 0, is cancelled
     * first, so repeated calls never stack alarms. With no config, or with prefetch disabled, the
     * method returns with no alarm armed.
     */
    @SuppressLint("NewApi")
	public final void scheduleBackgroundFetch()
    {
	   	Intent intent = new Intent(this.core.context, ScheduleReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this.core.context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager)this.core.context.getSystemService(Context.ALARM_SERVICE);
		
		if (alarmManager == null || pendingIntent == null) { return; }
		
		alarmManager.cancel(pendingIntent);

		AppConfig appState = this.dataStore.getServingConfig();
		if (appState == null) { return; }
        
        UnitCache prefetchSettings = appState.prefetchConfig;
        if (prefetchSettings == null || prefetchSettings.disabled) { return; }
		
	   	// Used as milliseconds, since it is added to or passed beside getTimeInMillis.
	   	long interval = prefetchSettings.prefetchInterval;
	   	
		Calendar calendar = Calendar.getInstance();
		if (calendar == null) { return; }
		
		if (Build.VERSION.SDK_INT >= 19)
		{
		    // One-shot alarm at now plus the interval; an interval of 3600000 fires one hour
		    // later, and the next alarm is armed when TASK_BACKGROUND_FETCH runs.
		    alarmManager.setExact(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + interval, pendingIntent);
		}
		else
		{
		    // The first alarm fires immediately and then repeats every interval.
		    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), interval, pendingIntent);
		}
    }
}
