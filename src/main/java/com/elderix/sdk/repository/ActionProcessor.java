/*
 * Turns the JSON result of one script function call into a single executable action object. The
 * constructor reads `retValue.action` and chooses a handler. "NOP" gives a no-op. "HTTP" is split
 * by `type` (JSON or VAST) and `method` (GET or POST). "CUSTOM_EVENT" builds a request action from
 * extra fields. All branches fill one shared `ActionParams`, and a null input, an unknown value or
 * any thrown error falls back to `NopAction`. The caller reads `handler` and calls `execute()` on
 * it; the handler's result is passed on to the caller's `Callback2`.
 */
package com.elderix.sdk.repository;

import android.content.Context;

import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.controller.EventDispatcher;
import com.elderix.sdk.download.HttpExecutor;
import com.elderix.sdk.h.action.ActionParams;
import com.elderix.sdk.h.action.HttpGetAction;
import com.elderix.sdk.h.action.HttpPostAction;
import com.elderix.sdk.h.action.NopAction;
import com.elderix.sdk.h.action.ProviderAction;
import com.elderix.sdk.h.action.RequestAdAction;
import com.elderix.sdk.h.action.VastGetAction;
import com.elderix.sdk.h.action.VastPostAction;
import com.elderix.sdk.util.ErrorReporter;
import com.elderix.sdk.util.Logger;

import org.json.JSONObject;

public final class ActionProcessor {
	public static interface Callback2 {
		public void onResult(String f, JSONObject args, ScriptProvider.Result result);
	}
	
	ProviderAction handler;
	
	/**
	 * Branches add only the fields their handler reads: the HTTP client for "HTTP", and the
	 * context plus the event fields for "CUSTOM_EVENT". A "NOP" handler gets just the provider id,
	 * reporter and action JSON.
	 */
	ActionProcessor(Context context, HttpExecutor httpClient, int providerId, JSONObject json, final Callback2 callback, EventDispatcher reporter) {
		this.handler = null;
		ActionParams params = new ActionParams();
		params.providerId = providerId;
		params.reporter = reporter;
		
		try {
			if(json!=null) {
				// `getJSONObject` and `getString` throw `JSONException` when a key is missing or
				// has the wrong type. The catch below then installs a `NopAction` and reports the
				// error instead of leaving the processor without a handler.
				JSONObject jsonValue = json.getJSONObject("retValue");
				String action = jsonValue.getString("action");
				params.actionJson = jsonValue;
				if(action.equals("NOP")) {
					this.handler = new NopAction(params);
				} else if(action.equals("HTTP")) {
					params.httpClient = httpClient;
					String method = jsonValue.getString("method");
					String type = jsonValue.getString("type");
					if(type.equals("JSON")) {
						if(method.equals("GET")) {
							this.handler = new HttpGetAction(params);
						} else if(method.equals("POST")) {
							this.handler = new HttpPostAction(params);
						} else {
							if(SdkConfig.developEnabled)Logger.log("Provider [%d] failed to handle callback: Unknown http method %s", providerId, method);
						}
					} else if(type.equals("VAST")) {
						if(method.equals("GET")) {
							this.handler = new VastGetAction(params);
						} else if(method.equals("POST")) {
							this.handler = new VastPostAction(params);
						} else {
							if(SdkConfig.developEnabled)Logger.log("Provider [%d] failed to handle vast callback: Unknown http method %s", providerId, method);
						}
					} else {
						if(SdkConfig.developEnabled)Logger.log("Provider [%d] failed to handle type: %s", providerId, type);
					}
				} else if(action.equals("CUSTOM_EVENT")) {
					params.context = context;
					params.actionType = jsonValue.getString("type");
					params.sizeJson = optObjectOrEmpty(jsonValue, "local_extra");
					params.extraJson = optObjectOrEmpty(jsonValue, "server_extra");
					// A missing "timeout" gives 60000 ms.
					params.timeoutMs = jsonValue.optLong("timeout", 60000);
					// The "class_name" value is required here; without it the whole action becomes
					// a no-op through the catch.
					params.placementId = jsonValue.getString("class_name");
					params.allowCache = jsonValue.optBoolean("is_video_ad", false);
					this.handler = new RequestAdAction(params);
				} else {
					if(SdkConfig.developEnabled)Logger.log("Provider [%d] failed to handle action: %s", providerId, action);
				}
			} else {
				if(SdkConfig.developEnabled)Logger.log("Init failed json data is null");
			}
			// Unhandled or invalid actions fall back to a no-op
			if(this.handler==null) {
				this.handler = new NopAction(params);
			}
		} catch(Throwable t) {
			// Catching `Throwable` also covers failures thrown by the handler constructors
			// themselves, not only JSON parsing.
			this.handler = new NopAction(params);
			ErrorReporter.report(reporter, t);
		}
		
		if(this.handler!=null) {
			// The wrapper checks `callback` at delivery time, so a null `Callback2` makes the
			// action run with its result dropped.
			this.handler.setParams(new ProviderAction.ResultCallback() {
				@Override
				public void onResult(String f, JSONObject args, ScriptProvider.Result result) {
					if(callback != null)callback.onResult(f, args, result);
				}
			});
		}
	}
	
	/**
	 * `optJSONObject` yields null both for an absent key and for a non-object value, so
	 * `{"local_extra": 5}` also comes back as a new empty object.
	 */
	private static JSONObject optObjectOrEmpty(JSONObject obj, String key) {
		JSONObject nested = obj.optJSONObject(key);
		return nested == null ? new JSONObject() : nested;
	}
}
