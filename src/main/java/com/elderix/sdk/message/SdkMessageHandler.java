/*
 * Handles SDK-level messages for initialization, ad preview, download-traffic reporting and
 * shutdown. SDK_INIT resolves device ids into the CoreSession, then sends REGISTER on the first
 * run, or UPGRADE when the app version is newer than the stored one, and stores the current
 * version in those two cases. TASK_ADPREVIEW fetches an ad from the preview endpoint, relaxes its
 * delivery, cap and targeting settings, and adds it to the session. TASK_DOWNLOAD_PREVIEW_OK shows
 * a toast once a preview is ready. Unlike the other handlers it keeps its own shutdown flag, set
 * by SDK_SHUT_DOWN, rather than reading core.isShutDown.
 */
package com.elderix.sdk.message;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elderix.sdk.config.AppConfig;
import com.elderix.sdk.contract.SdkContext;
import com.elderix.sdk.controller.AdSdk;
import com.elderix.sdk.controller.EventDispatcher2;
import com.elderix.sdk.controller.EventDispatcher.EventType;
import com.elderix.sdk.download.HttpExecutor;
import com.elderix.sdk.layout.CoreSession;
import com.elderix.sdk.layout.DeviceIdResolver;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.tracking.EventField;
import com.elderix.sdk.tracking.EventRecord;
import com.elderix.sdk.tracking.EventReporter;
import com.elderix.sdk.tracking.EventSource;
import com.elderix.sdk.tracking.TrackingEvent;
import com.elderix.sdk.util.AppInfo;
import com.elderix.sdk.util.DeviceIds;
import com.elderix.sdk.util.Dialogs;
import com.elderix.sdk.util.DismissTask;
import com.elderix.sdk.util.ErrorReporter;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.util.SdkEnvironment;
import com.elderix.sdk.util.StringUtils;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SdkMessageHandler implements EventDispatcher2.MessageHandler
{
    EventDispatcher2 core = null;
    /**
     * Session that receives the device ids, the registration state, the stored app version and
     * preview ads, and is told when a preview fails.
     */
    CoreSession callbackTarget = null;
    
    private SdkContext appState = null;
    /**
     * Once set by SDK_SHUT_DOWN, every later message is ignored; nothing in this class clears it.
     */
    private boolean isShutDown = false;
    /**
     * Runs the reflective traffic callback as a submitted task instead of inside handleMessage.
     */
    private ExecutorService executor = null;
    
    Context context = null;
    
    public SdkMessageHandler(EventDispatcher2 core, CoreSession callbackTarget, SdkContext appState, ExecutorService executor)
    {
        this.core = core;
        this.callbackTarget = callbackTarget;
        this.appState = appState;
        this.executor = executor;
        
        // appState must be non-null here; the context is read once and reused for toasts, app info
        // and the preview failure path.
        this.context = this.appState.getContext();
    }
    
    @Override
    public final void handleMessage(Message msg)
    {
        try
        {
            if (this.isShutDown == true) { return; }
            
            final Bundle data = msg.getData();
            // A missing "type" reads as 0, the first constant; an out-of-range ordinal throws into
            // the outer catch.
            final EventType eventType = EventType.values()[data.getInt("type")];
            
            switch (eventType)
            {
                case SDK_INIT:
                    
                    // Resolution reports back through the callback, and the registration code
                    // below does not wait for it.
                    this.callbackTarget.deviceIdResolver.resolve(this.core.handler, new DeviceIds(), this.core.eventBus, new DeviceIdResolver.Callback()
                    {
                        @Override
                        public final void onIdReceived(String id)
                        {
                            callbackTarget.setDeviceId(id);
                        }

                        @Override
                        public final void onLimitTracking(boolean limited)
                        {
                            callbackTarget.setLimitTracking(limited);
                        }
                    });
                    // Pauses the listener registry, when ads can be requested, before registration
                    // events are built.
                    this.pauseIfActive();
                    
                    String appVersion = AppInfo.getAppVersion(this.context);
                    // First run: REGISTER is sent with device and app facts, then the session is
                    // marked registered and the version is stored.
                    if (this.callbackTarget.isRegistered() == false)
                    {
                        EventReporter reporter = this.core.taskManager;
                        String osVersion = AppInfo.getOsVersion();
                        String deviceModel = AppInfo.getDeviceModel();
                        String manufacturer = AppInfo.getManufacturer();
                        int sdkVersion = AppInfo.getSdkVersion();
                        int deviceLevel = SdkEnvironment.getDeviceLevel();
                        String carrier = AppInfo.getCarrier(this.context);
                        try
                        {
                            EventRecord record = reporter.createEvent(TrackingEvent.REGISTER, EventSource.APP)
                                    .put(EventField.OS_VERSION, osVersion).put(EventField.DEVICE_MODEL, deviceModel)
                                    .put(EventField.MANUFACTURER, manufacturer).put(EventField.APP_VERSION, appVersion)
                                    .put(EventField.SDK_VERSION, sdkVersion).put(EventField.CARRIER, carrier);
                            // -1 means no device level is available, and the field is then
                            // omitted.
                            if (deviceLevel != -1)
                            {
                                record.put(EventField.DEVICE_LEVEL, deviceLevel);
                            }
                            reporter.send(record);
                        }
                        catch (JSONException e)
                        {
                            Logger.logThrowable(e);
                        }
                        // Registration is marked even when building the record failed, so REGISTER
                        // is not tried again on a later init.
                        this.callbackTarget.setRegistered();
                        this.callbackTarget.setAppVersion(appVersion);
                    }
                    else if (compareVersions(appVersion, this.callbackTarget.getAppVersion()) > 0)
                    {
                        // Reached only for a registered session whose stored version is older. For
                        // example, "2.10" against "2.9" compares 10 with 9 and sends UPGRADE.
                        // Equal or older versions send nothing and leave the stored version
                        // unchanged.
                        EventReporter reporter = this.core.taskManager;
                        String osVersion = AppInfo.getOsVersion();
                        String deviceModel = AppInfo.getDeviceModel();
                        String manufacturer = AppInfo.getManufacturer();
                        int sdkVersion = AppInfo.getSdkVersion();
                        int deviceLevel = SdkEnvironment.getDeviceLevel();
                        String carrier = AppInfo.getCarrier(this.context);
                        try
                        {
                            EventRecord record = reporter.createEvent(TrackingEvent.UPGRADE, EventSource.APP)
                                    .put(EventField.OS_VERSION, osVersion).put(EventField.DEVICE_MODEL, deviceModel)
                                    .put(EventField.MANUFACTURER, manufacturer).put(EventField.APP_VERSION, appVersion)
                                    .put(EventField.SDK_VERSION, sdkVersion).put(EventField.CARRIER, carrier);
                            if (deviceLevel != -1)
                            {
                                record.put(EventField.DEVICE_LEVEL, deviceLevel);
                            }
                            reporter.send(record);
                        }
                        catch (JSONException e)
                        {
                            Logger.logThrowable(e);
                        }
                        this.callbackTarget.setAppVersion(appVersion);
                    }
                    
                    break;
                case TASK_DOWNLOAD_PREVIEW_OK:

                    try
                    {
                        // ADPROFILE carries the profile as a JSON string; a parse failure is
                        // reported by the inner catch and the switch still ends normally.
                        String msgProfile = data.getString("ADPROFILE");
                        
                        AdModel profile = AdModel.fromJson(new JSONObject(msgProfile));
                        
                        // Only the first placement's group decides which toast is shown; a splash
                        // preview needs the user to leave the app and come back.
                        if (Dialogs.isSplash(this.appState.getPlacementGroup(profile.getPlacements()[0])))
                        {
                            Dialogs.showToast(this.context, "Open Splash for preview is ready. Please use back button to exit and reenter", 5000);
                        }
                        else
                        {
                            Dialogs.showToast(this.context, "Ads for preview is ready. Please go to the corresponding ad space", 1000);
                            // The no-argument Handler posts to the current thread's looper, and
                            // DismissTask runs 3000 ms later.
                            new Handler().postDelayed(new DismissTask(this.context), 3000L);
                        }
                    }
                    catch (Throwable t)
                    {
                        ErrorReporter.report(this.core.eventBus, t);
                    }
                    
                    break;
                // SDK_FINI has no work here.
                case SDK_FINI: 
                    break;
                case TASK_ADPREVIEW:
                    
                    int adid = data.getInt("adid");
                    // A preview needs a connection, an app config and a non-empty previewEndpoint;
                    // if any is missing, handling ends silently.
                    if (this.appState.isConnected() == false) { break; }
                    
                    if (this.callbackTarget.getAppConfig() == null)
                    {
                        break;
                    }
                    
                    String url = this.callbackTarget.getAppConfig().previewEndpoint;
                    if (StringUtils.isEmpty(url))
                    {
                        break;
                    }
                    
                    // For example, adid 42 and device level 3 append
                    // "?adid=42&level=3&crystal_id=" followed by the session's crystalId, inserted
                    // as it is.
                    url = String.format("%s?adid=%d&level=%d&crystal_id=%s",
                            url,
                            adid,
                            SdkEnvironment.getDeviceLevel(),
                            this.callbackTarget.crystalId);
                    
                    this.core.connectivity.getJson(url, (String) null, new HttpExecutor.JsonCallback() {
                        
                        @Override
                        public void onSuccess(JSONObject jsonObj)
                        {
                            try
                            {
                                // The overrides below make the preview ad eligible for display: it
                                // is not globally capped, delivery is opened up and caps are
                                // lifted.
                                jsonObj.put("global_capped", false);
                                if (jsonObj.has("delivery_setting"))
                                {
                                    JSONObject deliverySetting = jsonObj.getJSONObject("delivery_setting");
                                    // 31536000000 ms is 365 days, and end_date is stored in
                                    // seconds. With now at 1000000 ms: (1000000 + 31536000000) /
                                    // 1000 = 31537000. start_date 0 means the ad has already
                                    // started.
                                    long currentTime = callbackTarget.clock.now();
                                    deliverySetting.put("start_date", 0L);
                                    deliverySetting.put("end_date", (currentTime + 31536000000L)/1000L);
                                    // Every one of the 24 characters is set to '1'.
                                    deliverySetting.put("time_slots", "111111111111111111111111");
                                    deliverySetting.put("impressions", 99999999);
                                    deliverySetting.put("geographic_constraints", new JSONObject());
                                }

                                if (jsonObj.has("impression_setting"))
                                {
                                    JSONObject impressionSetting2 = jsonObj.getJSONObject("impression_setting");
                                    // The list of caps is emptied and the single cap is set very
                                    // high, with a sliding window of 1.
                                    impressionSetting2.put("freq_caps", new JSONArray());
                                    impressionSetting2.put("sliding_window", 1);
                                    impressionSetting2.put("freq_cap", 999999);
                                }
                                
                                if (jsonObj.has("audience_targeting"))
                                {
                                    JSONObject targeting = jsonObj.getJSONObject("audience_targeting");
                                    // Emptying the tags leaves audience targeting with nothing to
                                    // match.
                                    targeting.put("tags", new JSONArray());
                                }
                                
                                jsonObj.put("allowed_imps", -1);
                                
                                // The mutated object itself is handed to the session; any JSON
                                // error on the way is reported instead.
                                callbackTarget.addPreviewAd(jsonObj);
                            }
                            catch (Throwable t)
                            {
                                ErrorReporter.report(core.eventBus, t);
                            }
                        }
                        
                        @Override
                        public void onFailure(int errCode)
                        {
                            // Any failure cancels the preview first. A non-null session is then
                            // told: errCode 0 gives "NETWORK_ERROR", and any other code gives
                            // "ERROR".
                            AdSdk.getInstance(context).cancelPreview();
                            
                            if (callbackTarget == null) { return; }
                            if (errCode == 0)
                            {
                                callbackTarget.onPreviewFailed("NETWORK_ERROR");
                            }
                            else
                            {
                                callbackTarget.onPreviewFailed("ERROR");
                            }
                        }
                    });
                    
                    break;
                case TASK_SNAPSHOT:
                    break;
                case SDK_DOWNLOAD_TRAFFIC:
                    
                    // The task reads the final bundle captured from this message, so it works
                    // whenever the executor runs it.
                    this.executor.execute(new Runnable(){
                        @Override
                        public void run()
                        {
                            try
                            {
                                long traffic = data.getLong("download_traffic");
                                EventDispatcher2 sdkCore = core;
                                Object listener;
                                // An absent reference, or one that yields null, means there is no
                                // listener to call.
                                if (sdkCore.listenerRef != null)
                                {
                                    listener = sdkCore.listenerRef.get();
                                }
                                else
                                {
                                    listener = null;
                                }
                                
                                // Called only for positive traffic. getMethod finds only a public
                                // onDownloadTaskEnded(long), and a listener without one throws,
                                // which is logged.
                                if (listener != null && traffic > 0L)
                                {
                                    Method m = listener.getClass().getMethod("onDownloadTaskEnded", new Class[]{long.class});
                                    m.invoke(listener, traffic);
                                }
                            }
                            catch (Throwable t)
                            {
                                Logger.logThrowable(t);
                            }
                        }});
                    
                    AppConfig appState = this.appState.getServingConfig();
                    // The listener task above is submitted regardless; the TRAFFIC event also
                    // needs a config that allows traffic tracking.
                    if (appState == null || appState.allowTrafficTracking != true) { break; }
                    
                    // "props" holds a JSON object string whose entries are all copied into the
                    // TRAFFIC event; if it is absent, only an error is logged.
                    if (data.containsKey("props"))
                    {
                        try
                        {
                            JSONObject props = new JSONObject(data.getString("props"));
                            EventReporter reporter = this.core.taskManager;
                            reporter.send(reporter.createEvent(TrackingEvent.TRAFFIC, EventSource.APP).putAll(props));
                        }
                        catch (Exception e)
                        {
                            Logger.logThrowable(e);
                        }
                    }
                    else
                    {
                        Logger.error("Tracking download traffic error");
                    }
                    
                    break;
                case SDK_SHUT_DOWN:
                    // Only this handler's own flag is set.
                    this.isShutDown = true; 
                    break;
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
     * Synchronized on this handler; the registry is paused only when the core can request ads.
     */
    private synchronized void pauseIfActive()
    {
        if (this.core.canRequestAd())
        {
            this.core.listenerRegistry.pause();
        }
    }
    
    /**
     * Compares dotted versions part by part, numerically where both parts are numbers.
     */
    private static int compareVersions(String a, String b)
    {
        // Splits on literal dots. A missing trailing part counts as "0", so "1.2" equals "1.2.0".
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++)
        {
            String p = i < x.length ? x[i] : "0";
            String q = i < y.length ? y[i] : "0";
            int c;
            // Parts are compared as numbers when both parse as Long, so "10" is above "9".
            // Otherwise they fall back to string order, so "1a" against "9" is negative because
            // '1' sorts before '9'.
            try { c = Long.valueOf(p).compareTo(Long.valueOf(q)); }
            catch (NumberFormatException e) { c = p.compareTo(q); }
            // The first differing part decides, and only the sign of the result matters to the
            // caller.
            if (c != 0) { return c; }
        }
        return 0;
    }
}
