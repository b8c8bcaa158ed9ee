/*
 * Mutable bag of inputs passed to each ProviderAction constructor; each subclass copies only the
 * fields it uses, such as the HTTP executor, action JSON or ad size JSON.
 */
package com.elderix.sdk.h.action;

import android.content.Context;

import com.elderix.sdk.controller.EventDispatcher;
import com.elderix.sdk.download.HttpExecutor;

import org.json.JSONObject;

public final class ActionParams {
  public int providerId;
  public Context context;
  public HttpExecutor httpClient;
  /**
   * Default load timeout in milliseconds; only RequestAdAction reads it.
   */
  public long timeoutMs = 60000;
  public JSONObject actionJson;
  public JSONObject sizeJson;
  public JSONObject extraJson;
  public String actionType;
  public String placementId;
  public EventDispatcher reporter;
  public boolean allowCache = false;
}
