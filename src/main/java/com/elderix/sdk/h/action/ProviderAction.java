/*
 * Base of the provider actions: the constructor pulls url, callback name, body and extra objects
 * out of the action JSON, and each subclass sends its request in execute. Replies come back
 * through the JSON or VAST listener built here, which wrap the payload with respondOk or
 * respondFail and then call dispatchResult, the single route to the ResultCallback stored by
 * setParams. If setParams has not been called when a reply arrives, that reply is dropped. The ext
 * object is copied into each wrapped response whenever it is present.
 */
package com.elderix.sdk.h.action;

import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.controller.EventDispatcher;
import com.elderix.sdk.download.HttpExecutor;
import com.elderix.sdk.repository.ScriptProvider;
import com.elderix.sdk.util.ErrorReporter;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.util.StringUtils;
import com.elderix.sdk.vast.VastParser;
import com.torrobex.sdk.CustomEventError;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

public abstract class ProviderAction {
  String url;
  /**
   * Null when the action JSON has no callback key; the listeners then dispatch an empty object
   * instead of a wrapped reply.
   */
  String callbackName;
  String dataString;
  JSONObject data ;
  HttpExecutor httpClient = null;
  HttpExecutor.JsonCallback jsonCallback = null;
  JSONObject ext;
  JSONObject inspector;
  ResultCallback params = null;
  VastParser.VastCallback vastCallback = null;
  int providerId = 0;
  EventDispatcher reporter = null;

  /**
   * Set only after parsing finishes without a throw; the HTTP and VAST subclasses skip their
   * request while it is false.
   */
  boolean initialized = false;

  public ProviderAction(ActionParams actionParams) {
    if(actionParams == null) {
      Logger.error("[Error] Action params is null");
      return;
    }

    try {
      this.providerId = actionParams.providerId;
      this.reporter = actionParams.reporter;

      if(actionParams.actionJson != null) {
        JSONObject params = actionParams.actionJson;
        // optString yields an empty string when url is absent, while the keys below default to
        // null.
        this.url = params.optString("url");
        this.callbackName = params.optString("callback", null);
        this.dataString = params.optString("dataString", null);
        this.data = params.optJSONObject("data");
        this.ext = params.optJSONObject("ext");
        this.inspector = params.optJSONObject("inspector");
      }

      // Also reached when actionJson is null, which leaves url and every parsed object null.
      initialized = true;
    }
    catch(Throwable th) {
      ErrorReporter.report(reporter, th);
    }
  }

  public abstract void execute();

  public interface ResultCallback {
    void onResult(String callbackName, JSONObject data, ScriptProvider.Result result);
  }

  public void setParams(ResultCallback params) {
    this.params = params;
  }

  final HttpExecutor.JsonCallback createJsonListener() {
    return new HttpExecutor.JsonCallback() {
      @Override
      public void onSuccess(final JSONObject resp) {
        if (SdkConfig.developEnabled) {
          try {
            Logger.debug(String.format(Locale.ENGLISH,
                "Provider [%d] end http (POST) : \n%s",
                providerId, resp.toString()));
          } catch (Exception e) {
            Logger.logException(e);
          }
        }

        // Stays empty unless a callback name exists, yet is still dispatched so the caller always
        // hears back.
        final JSONObject respToJs = new JSONObject();
        if(callbackName != null) {
          try {
            respToJs.put("data", resp);
            // Produces, for example, {"data":{...},"result":{"value":"OK"},"ext":{...}}.
            respondOk(respToJs);
          }
          catch(Throwable e) {
            ErrorReporter.report(reporter, e);
          }
        }
        dispatchResult(respToJs, null);
      }

      @Override
      public void onFailure(final int error) {
        if (SdkConfig.developEnabled) {
          Logger.error("Provider [%d] end getting ad list : Error(%d)",
              providerId, error);
        }

        final JSONObject respToJs = new JSONObject();
        if(callbackName != null) {
          try {
            // Failure replies carry no data key, only result, error and ext.
            respondFail(respToJs, error);
          }
          catch(Throwable e) {
            ErrorReporter.report(reporter, e);
          }
        }
        dispatchResult(respToJs, null);
      }

    };
  }

  final VastParser.VastCallback createVastListener() {
    return new VastParser.VastCallback() {

      @Override
      public void onLoaded(final JSONObject json, final String rawVast) {
        if (SdkConfig.developEnabled) {
          try {
            Logger.debug(String.format(Locale.ENGLISH,
                "Provider [%d] end http (VAST) : \n%s",
                providerId, json.toString()));
          } catch (Exception e) {
            Logger.logException(e);
          }
        }
        final JSONObject respToJs = new JSONObject();
        if(callbackName != null) {
          try {
            respToJs.put("data", json);
            respToJs.put("rawVAST", rawVast);
            respondOk(respToJs);
          }
          catch(Throwable e) {
            ErrorReporter.report(reporter, e);
          }
        }
        dispatchResult(respToJs, null);
      }

      @Override
      public void onError(final int errCode, final JSONObject json) {
        if (SdkConfig.developEnabled) {
          Logger.error("Provider [%d] end http (VAST) : Error (%d)\n",
              providerId, errCode);
        }

        final JSONObject respToJs = new JSONObject();
        if(callbackName != null) {
          try {
            // An empty object stands in when the parser supplies no JSON, so data is always
            // present.
            respToJs.put("data", json == null? new JSONObject() : json);
            respondFail(respToJs, errCode);
          }
          catch(Throwable e) {
            ErrorReporter.report(reporter, e);
          }
        }
        dispatchResult(respToJs, null);
      }
    };
  }

  /**
   * Adds result {"value":"OK"} and, when set, the ext object; a failed put is reported rather than
   * thrown.
   */
  final void respondOk(final JSONObject respToJs) {
    try {
      respToJs.put("result", wrapValue("OK"));
      if(this.ext != null) {
        respToJs.put("ext", this.ext);
      }
    }
    catch(Throwable th) {
      ErrorReporter.report(reporter, th);
    }
  }

  /**
   * For example errCode 404 yields result {"value":"FAIL"} and error {"value":"404"}, plus ext
   * when present.
   */
  final void respondFail(final JSONObject respToJs, int errCode) {
    if(respToJs == null) {
      return;
    }

    try {
      respToJs.put("result", wrapValue("FAIL"));
      respToJs.put("error", wrapValue(String.valueOf(errCode)));
      if(this.ext != null) {
        respToJs.put("ext", this.ext);
      }
    }
    catch(Throwable th) {
      ErrorReporter.report(reporter, th);
    }
  }

  final void respondError(final JSONObject respToJs, final CustomEventError cerr) {
    try {
      // Builds on respondFail, then nests a detailed object under result.error, so the response
      // holds both the top-level error value and result.error with code, detail_code and
      // description.
      respondFail(respToJs, cerr.getErrorCode());

      JSONObject errObj = new JSONObject();

      // code
      errObj.put("code", cerr.getErrorCode());
      // detail code
      errObj.put("detail_code", cerr.getDetailCode());
      // description
      String errDesc = "";

      if(!StringUtils.isEmpty(cerr.getDescription())) {
        errDesc = cerr.getDescription();
        // Truncation happens before URL encoding, so the encoded text can exceed 50 characters:
        // each character such as '/' becomes three ('%2F').
        if (errDesc.length() > 50) {
          errDesc = errDesc.substring(0, 50);
        }
        errDesc = URLEncoder.encode(errDesc, "UTF-8");
      }
      errObj.put("description", errDesc);

      // Works because respondFail just stored the wrapped result; if that put had failed, this
      // throws and the catch reports it.
      respToJs.getJSONObject("result").put("error", errObj);
    }
    catch(Throwable th) {
      ErrorReporter.report(reporter, th);
    }
  }

  /**
   * Wraps a string as {"value": valueStr}, the shape the result and error fields use.
   */
  private JSONObject wrapValue(final String valueStr) {
    final JSONObject obj = new JSONObject();
    try {
      obj.put("value", valueStr);
    }
    catch(Throwable th) {
      ErrorReporter.report(reporter, th);
    }
    return obj;
  }

  /**
   * Sole exit to the caller; the response is silently dropped when no ResultCallback was set.
   */
  final void dispatchResult(final JSONObject respToJs, final ScriptProvider.Result result) {
    if(params != null) {
      params.onResult(callbackName, respToJs, result);
    }
  }
}
