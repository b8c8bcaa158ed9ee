/*
 * Runs one provider's downloaded script and answers the calls that script makes back into the
 * repository. `start` compares the stored "updated_time" with the provider config and either loads
 * the cached script file or downloads a fresh one with retries. `loadScript` builds the
 * `ScriptEngine` and asks for ad units. `invokeScriptFunction` queues a script call on the
 * repository thread and turns its JSON result into an action through `ActionProcessor`. That
 * action's completion can cache a result under a key and chain another script function.
 * `pendingCalls`, `destroyed`, `readyEmitted` and `cache` are shared across these paths, and
 * `destroy` holds back releasing `host` and the engine until pending calls drain.
 */
package com.elderix.sdk.repository;

import com.elderix.script.engine.ScriptEngine;
import com.elderix.script.engine.ScriptHost;
import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.download.HttpExecutor;
import com.elderix.sdk.model.HierarchyConfig;
import com.elderix.sdk.model.PlacementInfo;
import com.elderix.sdk.config2.AdSourceSettings;
import com.elderix.sdk.config2.Provider;
import com.elderix.sdk.config2.Unit;
import com.elderix.sdk.util.ErrorReporter;
import com.elderix.sdk.util.FileUtil;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.util.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Incoming script calls arrive through `handleCall`; outgoing calls go through
 * `invokeScriptFunction`.
 */
public final class ScriptProvider implements ScriptHost{
	public static interface Result {
		public Object get();
	}
	
	public AdRepository host;
	public Provider providerConfig;
	public JSONObject appConfig;
	public JSONArray segments;
	public List<Unit> adUnits;
	public String scriptPath;
	
	/**
	 * Combined with the current time to form cache keys; for example, a value of 2 yields "2-"
	 * followed by the millisecond clock.
	 */
	int cacheSeq = 1;
	public ScriptEngine scriptEngine;
	/**
	 * Holds action results until the script refers back to them through the key passed along as
	 * "cache_key". The map is handed to `handleServerMessage`, and each entry is dropped 60 s
	 * after it is added.
	 */
	HashMap<String, Result> cache;
	
	JSONObject scriptMap;
	/**
	 * Rises when a call is queued and falls once that call finishes or fails. Whichever decrement
	 * reaches 0 after `destroy` clears `scriptEngine` and `host`.
	 */
	int pendingCalls = 0;
	public boolean adUnitsRequested;
	public boolean started;
	public boolean destroyed;
	public boolean readyEmitted;
	
	public ScriptProvider(AdRepository host, JSONObject appConfig, JSONArray segments, Provider ad_provider, List<Unit> adUnits) {
		this.host = host;
		this.appConfig = appConfig;
		this.segments = segments;
		this.providerConfig = ad_provider;
		this.adUnits = adUnits;
		
		// The script file and the per-provider folder share one `networkPath` base. The folder is
		// created up front so the download can write into it.
		this.scriptPath = this.host.storage.networkPath(ad_provider.providerId, ".script");
		this.scriptEngine = null;
		this.cache = new HashMap<String, Result>();
		
		File dir = new File(this.host.storage.networkPath(ad_provider.providerId, ""));
		if(!dir.exists()){
			dir.mkdirs();
		}
		
		this.started = false;
		this.destroyed = false;
		this.readyEmitted = false;
		
		// The numbers must match the `case` labels in `handleCall`; a name missing here is logged
		// as unknown.
		this.functionIds = new HashMap<String, Integer>();
		this.functionIds.put("emit", 0);
		this.functionIds.put("getAppProperty", 1);
		this.functionIds.put("getSDKProperty", 2);
		this.functionIds.put("getProviderProperty", 3);
		this.functionIds.put("getValue", 4);
		this.functionIds.put("setValue", 5);
		this.functionIds.put("md5", 6);
		this.functionIds.put("getCampaignStatus", 7);
		this.functionIds.put("random", 8);
		this.functionIds.put("getSDKConfig", 9);
		this.functionIds.put("isAdBlocked", 10);
		this.functionIds.put("log", 11);
		this.functionIds.put("invoke", 12);
	}
	
	/**
	 * Only the first call has an effect. The load-or-download choice runs on the repository thread
	 * and is skipped if `destroy` has run by then.
	 */
	public synchronized void start() {
		if(this.started || this.destroyed) {
			return;
		}
		
		this.started = true;
		this.host.runOnRepositoryThread(new Runnable() {
			@Override
			public void run() {
				if(!destroyed) {
					if(!isScriptOutdated()) {
						loadScript();
					} else {
						downloadScript(0);
					}
				}
			}
		});
	}
	
	/**
	 * The flag is set inside the queued task, so work queued earlier still runs first. If calls
	 * are still pending, the release is left to the last one that finishes in
	 * `invokeScriptFunction`.
	 */
	public synchronized void destroy() {
		if(this.destroyed) {
			return;
		}
		this.host.runOnRepositoryThread(new Runnable() {
			@Override
			public void run() {
				if(destroyed) {
					return;
				}
				
				destroyed = true;
				host.cancelScheduled(readyRunnable);
				// Resources are released here only when no script call is still running
				if(pendingCalls <= 0) {
					scriptEngine = null;
					host = null;
					for(String key: cache.keySet()) {
						Result result = cache.get(key);
					}
					cache.clear();
				}
			}
		});
	}
	
	/**
	 * When the script file is absent, `scriptEngine` stays null and `requestAdUnits` returns at
	 * once. The map read here is written back under "script_map" by a later repository-thread
	 * task.
	 */
	void loadScript() {
		if(destroyed) {
			return;
		}
		try {
			if(FileUtil.exists(this.scriptPath)) {
				try {
					String map = getStoredValue("script_map", "{}");
					// An unreadable stored map is replaced by an empty object rather than stopping
					// the load.
					this.scriptMap = new JSONObject(map);
				} catch(Throwable t) {
					this.scriptMap = new JSONObject();
				}
				
				try {
					this.scriptEngine = new ScriptEngine(this.scriptPath, this.scriptMap);
					this.scriptEngine.host = this;
				} catch(Throwable t) {
					reportError(this.host, t);
				}	
			}
			 
			requestAdUnits();
			
			this.host.runOnRepositoryThread(new Runnable() {
				@Override
				public void run() {
					if(ScriptProvider.this.scriptMap != null) {
						storeValue("script_map", ScriptProvider.this.scriptMap.toString());
					}
				}
			});
		} catch(Throwable t) {
			reportError(this.host, t);
		}
	}
	
	/**
	 * Tolerates a null host, which is the state after a release triggered by `destroy`.
	 */
	static void reportError(AdRepository host, Throwable t) {
		if(host != null && host.eventDispatcher!=null) {
			ErrorReporter.report(host.eventDispatcher, t);
		}
	}
	
	void invokeScriptFunction(final String function, final JSONObject params) {
		if(this.host!=null && !this.destroyed) {
			// Counted before queuing so that a `destroy` running in between sees the call as
			// pending.
			++this.pendingCalls;
			this.host.runOnRepositoryThread(new Runnable() {
				@Override
				public void run() {
					try {
						if(SdkConfig.developEnabled)Logger.log("Provider [%d] invoke function \"%s\"", providerConfig.providerId, function);
						
						JSONObject json;
						
						try {							
							// A null engine throws here and is handled like any script failure:
							// the count is lowered and the error is reported.
							json = scriptEngine.call(function, params);
						} catch(Throwable t) {
							--pendingCalls;
							if(pendingCalls==0 && destroyed) {
								scriptEngine = null;
								host = null;
							}
							reportError(ScriptProvider.this.host, t);
							return;
						}
						
						if(SdkConfig.developEnabled)Logger.log("Provider [%d] invoke function \"%s\" result : \n%s", providerConfig.providerId, function, json.toString(2));
						
						ActionProcessor processor = new ActionProcessor(ScriptProvider.this.host.sessionInfo.getContext(), ScriptProvider.this.host.adCache, providerConfig.providerId, json, new ActionProcessor.Callback2() {
							@Override
							public void onResult(String f, JSONObject args, Result result) {
								if(result != null) {
									try {
										// The key is put into `args`, so the chained function
										// receives the key of the result it can later hand back.
										final String cacheKey = cacheSeq + "-" + System.currentTimeMillis();
										args.put("cache_key", cacheKey);
										cache.put(cacheKey, result);
										
										// Drop the cached result if the script has not used it within a minute
										host.postOnRepositoryThread(new Runnable() {
											@Override
											public void run() {
												if(!destroyed && cache.containsKey(cacheKey)) {
													Result result = cache.get(cacheKey);
													cache.remove(cacheKey);
													if(SdkConfig.developEnabled)Logger.log("cache timeout remove [" + cacheKey + "]");
												}
											}
										}, 60000);
										
										if(SdkConfig.developEnabled)Logger.log("cache add [" + cacheKey + "]");
									} catch(Exception ex) {
										Logger.logError(ex);
									}
									++cacheSeq;
								}
								if(f != null) {
									// The chained call raises `pendingCalls` before this call
									// lowers it, so the count does not touch 0 in between and
									// trigger a release mid-chain.
									invokeScriptFunction(f, args);
								}
								
								--pendingCalls;
								if(pendingCalls==0 && destroyed) {
									scriptEngine = null;
									host = null;
								}
							}
						}, host.eventDispatcher);
						
						if(processor.handler!=null) {
							processor.handler.execute();
						} else {
							if(SdkConfig.developEnabled)Logger.log("[Error] No action processor be created");
						}					
					} catch(Throwable t) {
						--pendingCalls;
						if(pendingCalls==0 && destroyed) {
							scriptEngine = null;
							host = null;
						}
						reportError(ScriptProvider.this.host, t);
					}	
				}
			});
		}
	}
	
	/**
	 * Arms a 20 s timer that emits READY if the script does not. Provider types other than
	 * "ADLIST" or internal still arm it and then return. Internal providers request units only
	 * once per instance.
	 */
	public void requestAdUnits() {
		synchronized(this) {
			if(this.destroyed || this.scriptEngine == null) {
				return;
			}
			if(this.providerConfig.isInternal() && this.adUnitsRequested) {
				return;
			}
			
			this.readyEmitted = false;
			this.host.scheduleDelayed(this.readyRunnable, 20000);
			
			if(this.providerConfig.type.equals("ADLIST")) {
				try {
					JSONObject params = new JSONObject();
					JSONObject adListJson = this.host.getAdListJson(this.providerConfig.providerId);
					if(adListJson != null) {
						params.put("adlist", adListJson);
					}
					invokeScriptFunction("getAdListTag", params);
				} catch(Throwable t) {
					reportError(this.host, t);
				}				
			} else if(this.providerConfig.isInternal()) {
				if(this.adUnitsRequested) {
					return;
				}
				try {
					JSONObject params = new JSONObject();
					
					params.put("app", this.appConfig);
					params.put("segments", this.segments);
					params.put("provider", this.providerConfig.props);
					
					JSONObject segmentRoot = new JSONObject();
					segmentRoot.put("items", this.segments);
					// This replaces the bare array put above, so the script sees segments as
					// `{"items": [...]}`, the same shape as "units".
					params.put("segments", segmentRoot);
					
					JSONArray units = new JSONArray();
					for(Unit unit : this.adUnits) {
						units.put(unit.source);
					}
					JSONObject unitsRoot = new JSONObject();
					unitsRoot.put("items", units);
					params.put("units", unitsRoot);					
					
					HierarchyConfig hierarchyConfig = this.host.context.hierarchy;
					JSONObject groupsRoot = new JSONObject();
					for(PlacementInfo group : hierarchyConfig.placementGroups) {
						groupsRoot.put(group.key, group.value.toString());
					}
					params.put("placement_groups", groupsRoot);
					
					invokeScriptFunction("getAdUnits", params);
					
					// The flag is set only after queuing succeeds; an exception leaves it false so
					// a later call retries.
					this.adUnitsRequested = true;
				} catch(Throwable t) {
					reportError(this.host, t);
				}
			} else {
				return;
			}
		}
	}
	
	/**
	 * Only runs after `start`. The `ext` argument is changed in place: it gains a "unit" entry and
	 * is then sent whole as `params.ext`.
	 */
	public void resolveUnit(AdSourceSettings unit, JSONObject ext) {
		synchronized(this) {	
			if(this.destroyed || !this.started) {
				return;
			}
			try {
				JSONObject unitJson = new JSONObject();
				unitJson.put("unit_id", unit.width);
				unitJson.put("provider_id", unit.height);
				unitJson.put("weight", unit.ratio);
				unitJson.put("pkey", unit.title);
				unitJson.put("props", unit.extras);
				
				JSONArray groups = new JSONArray();
				for(String tag : unit.tags) {
					groups.put(tag);
				}
				unitJson.put("placement_groups", groups);
				
				JSONObject params = new JSONObject();
				params.put("unit", unitJson);
				if(ext.has("placement_group")) {
					params.put("placement_group", ext.get("placement_group"));
				}
				if(ext.has("placement")) {
					params.put("placement", ext.get("placement"));
				}
				ext.put("unit", unitJson);
				params.put("ext", ext);
				
				invokeScriptFunction("resolveUnit", params);
			} catch(Throwable t) {
				reportError(this.host, t);
			}
		}
	}
	
	/**
	 * Attempts 0 through 3 make four tries, waiting 5, 10, 15 and then 20 s after each failure.
	 * Attempt 4 gives up and emits READY so the provider does not hold back readiness.
	 */
	void downloadScript(final int attempt) {
		if(this.destroyed) {
			return;
		}
		
		if(attempt > 3) {
			if(SdkConfig.developEnabled)Logger.log("Disable ad network [%d] for this session : too many retries, skip download and emit ready", this.providerConfig.providerId);
			this.host.runOnRepositoryThread(this.readyRunnable);
			return;
		}
		
		if(SdkConfig.developEnabled)Logger.log("Start upgrading ad network [%d] ...", this.providerConfig.providerId);

		this.host.adCache.getJson(this.providerConfig.url, "", new HttpExecutor.JsonCallback() {
			
			@Override
			public void onSuccess(JSONObject json) {
				try {
					if(ScriptProvider.this.destroyed) {
						return;
					}
					
					if(SdkConfig.developEnabled)Logger.log("End upgrading ad network [%d] : Success", providerConfig.providerId);
					
					// Recording the config's `updatedTime` makes `isScriptOutdated` false on the
					// next start. The map is reset because the stored one belongs to the old
					// script.
					host.storage.putIfChanged(scriptPath, json.toString());
					storeValue("updated_time", String.valueOf(providerConfig.updatedTime));
					storeValue("script_map", "{}");
					loadScript();					
				} catch(Throwable t) {
					reportError(ScriptProvider.this.host, t);
				}	
			}
			
			@Override
			public void onFailure(int errorCode) {
				if(ScriptProvider.this.destroyed) {
					return;
				}
				
				if(SdkConfig.developEnabled)Logger.log("End upgrading ad network [%d] : error(%d)", providerConfig.providerId, errorCode);
				// Retry with a delay that grows with each attempt
				host.postOnRepositoryThread(new Runnable() {
					@Override
					public void run() {
						downloadScript(attempt + 1);
					}
				}, (attempt + 1) * 5000);
			}
		});
	}
	
	/**
	 * On an error, this returns the entries collected so far.
	 */
	private JSONArray buildAdStatuses() {
		JSONArray result = new JSONArray();
		try {
			List<AdRepository.UnitSnapshot> units = this.host.getAdItems(this.providerConfig.providerId);
			for(AdRepository.UnitSnapshot unit : units) {
				JSONObject map = new JSONObject();
				map.put("ad_id", unit.adId);
				map.put("creative_id", unit.campaignName);
				map.put("status", unit.status);
				result.put(map);
			}
		} catch(Throwable t) {
			reportError(this.host, t);
		}
		
		return result;
	}
	
	private Map<String, Integer> functionIds;
	
	@Override
	public JSONObject handleCall(String f, JSONObject args) {
		JSONObject result = new JSONObject();
		
		try {
			if(this.functionIds.containsKey(f)) {
				switch(this.functionIds.get(f)) {
				case 0: {// emit
					boolean valid = true;
					JSONObject msg = args;
					String type = msg.getString("type");
					// Only the first READY per round is forwarded, and it cancels the timer.
					// `requestAdUnits` clears `readyEmitted` to start a new round.
					if(type.equals("READY")) {
						if(!this.readyEmitted) {
							this.readyEmitted = true;
							this.host.cancelScheduled(this.readyRunnable);
						} else {
							valid = false;
						}
					}
					if(valid) {
						this.host.handleServerMessage(this.providerConfig.providerId, msg, this.cache);
					}
					break;
				}
				case 1: {// getAppProperty
					String key = args.optString("key");
					String value = null;
					if(key != null) {
						// A key "name:index" uses a 1-based index, so "banners:2" reads element 1
						// of `appConfig.banners`, and an out-of-range index gives "". A
						// non-numeric index throws, and the catch then returns an object without
						// "value".
						if(key.contains(":")) {
							String[] valueKeys = key.split(":");
							int valueIndex = Integer.parseInt(valueKeys[1]) - 1;
							JSONArray jsonArray = this.appConfig.optJSONArray(valueKeys[0]);
							value = (jsonArray != null && jsonArray.length() > valueIndex) ? jsonArray.optString(valueIndex, "") : null;
						} else {
							value = this.appConfig.optString(args.optString("key", ""), "");
						}
					}
					result.put("value", value == null ? "" : value);
					break;
				}
				case 2: {// getSDKProperty
					String key = args.optString("key", "");
					String value = this.host.context.userDataStore.getParam(key);
					result.put("value", value);
					break;
				}
				case 3: {// getProviderProperty
					String key = args.optString("key", "");
					String value = this.providerConfig.props.optString(key, "");
					result.put("value", value);
					break;
				}
				case 4: {// getValue
					String key = args.optString("key", "");
					String value = getStoredValue(key, "");
					result.put("value", value);
					break;
				}
				case 5: {// setValue
					// Both keys are required; otherwise nothing is stored and the result is empty.
					if(args.has("key") && args.has("value")) {
						String key = args.getString("key");
						String value = args.getString("value");
						storeValue(key, value);
					}
					break;
				}
				case 6: {// md5
					if(args.has("key")) {
						String value = args.getString("key");
						String md5 = StringUtils.md5(value);
						result.put("value", md5);
					}
					
					break;
				}
				case 7: {// getCampaignStatus
					result.put("value", buildAdStatuses());
					break;
				}
				case 8: {// random
					// A double in [0, 1) from `Math.random`.
					result.put("value", Math.random());
					break;
				}
				case 9: {// getSDKConfig
					result.put("value", this.host.context.getAppConfig().rawJson);
					break;
				}
				case 10: {// isAdBlocked
					String uri = args.getString("key");
					result.put("value", "N");
					break;
				}
				case 11: {// log
					if(SdkConfig.developEnabled)Logger.log("provider[" + this.providerConfig.providerId + "]" + args.getString("key"));
					
					break;
				}
				case 12: {// invoke
					// Delegates to `host.getSetting`. It yields "" when the host is gone or the
					// lookup throws.
					result.put("value", callCommand(args));
					break;
				}
				default: {
					break;
				}
				}
			} else {
				if(SdkConfig.developEnabled)Logger.log("Unknown function invokation [%s]", f);
			}
		} catch(Throwable t) {
			reportError(this.host, t);
		}
		
		return result;
	}
	
	// Emits READY on the script's behalf if it has not done so in time
	private Runnable readyRunnable = new Runnable() {
	    @Override
	    public void run() {
			JSONObject msg = new JSONObject();
			try {
				msg.put("type", "READY");
			} catch(JSONException e) {
				Logger.logError(e);
			}
	    	if(!ScriptProvider.this.readyEmitted) {
	    		ScriptProvider.this.readyEmitted = true;
	    		ScriptProvider.this.host.handleServerMessage(ScriptProvider.this.providerConfig.providerId, msg, ScriptProvider.this.cache);
			}
		}
	};
	
	private String getStoredValue(String key, String defaultValue) {
		// Falls back to the default once `host` has been cleared.
		return this.host!=null ? this.host.statusDatabase.getValue(this.providerConfig.providerId, key, defaultValue) : defaultValue;
	}
	
	private Object callCommand(JSONObject args) {
		try {
			if(host != null) {
				String command = args.optString("command");
				JSONObject param = args.optJSONObject("param");
				return host.getSetting(command, param);
			}
		} catch (Exception e) {
			Logger.logError(e);
		}
		return "";
	}
	
	void storeValue(String key, String value) {
		if(this.host!=null) {
			this.host.statusDatabase.putValue(this.providerConfig.providerId, key, value);
		}
	}
	
	/**
	 * A missing value reads as -1, so any config time of 0 or more counts as outdated. For
	 * example, stored 100 against config 120 is outdated, while equal times are not. An
	 * unparseable stored value also becomes -1.
	 */
	boolean isScriptOutdated() {
		long updatedTime;
		
		try {
			updatedTime = Long.parseLong(getStoredValue("updated_time", "-1"));
		} catch(Throwable t) {
			updatedTime = -1;
			Logger.logError(t);
		}
		
		return updatedTime < this.providerConfig.updatedTime;
	}
	
}
