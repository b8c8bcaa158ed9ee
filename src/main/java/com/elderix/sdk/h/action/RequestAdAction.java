/*
 * Loads an ad through an adapter chosen by the action type and guards the load with a timeout
 * posted on a Handler. The constructor builds the AdRequest and adapter, setParams attaches a
 * listener to the adapter, and execute starts the load and the timer. Whichever comes first,
 * adapter success, adapter failure or timeout, dispatches one result and sets finished, after
 * which the other paths return early.
 */
package com.elderix.sdk.h.action;

import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;

import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.repository.ScriptProvider;
import com.elderix.sdk.customevent.AdRequest;
import com.elderix.sdk.customevent.CardAdapter;
import com.elderix.sdk.customevent.CustomEventAdapter;
import com.elderix.sdk.customevent.InStreamAdapter;
import com.elderix.sdk.customevent.InterstitialAdapter;
import com.elderix.sdk.customevent.NativeAdapter;
import com.elderix.sdk.customevent.RewardedVideoAdapter;
import com.elderix.sdk.util.Logger;
import com.torrobex.sdk.CEAdSize;
import com.torrobex.sdk.CustomEventError;

import java.util.Locale;

import org.json.JSONObject;

public final class RequestAdAction extends ProviderAction {

  /**
   * Replaced by ActionParams.timeoutMs in the constructor and used as the postDelayed delay.
   */
  private long requestTimeoutMs = 60000;
  /**
   * Once true, a late listener call or a timeout that still fires is ignored.
   */
  boolean finished = false;
  // Reports a timeout error when the adapter has not answered in time.
  Runnable timeoutTask = new Runnable() {
    @Override
    public void run() {
      try {
        if(finished) {
          return;
        }
        if (SdkConfig.developEnabled) {
          Logger.error("provider[" + providerId + "] request ad timeout");
        }

        // Error 201 marks a timeout; sendError also sets finished.
        sendError(new CustomEventError(201));
      }
      catch (Exception e) {
        Logger.logException(e);
      }
    }
  };
  /**
   * The no-argument Handler binds to the Looper of the thread that constructs this action, so the
   * timeout task runs on that thread.
   */
  Handler handler = new Handler();
  private CustomEventAdapter.AdSourceListener adListener;
  CustomEventAdapter adHandler;

  public RequestAdAction(ActionParams actionParams) {
    super(actionParams);
    this.requestTimeoutMs = actionParams.timeoutMs;

    final Context context = actionParams.context;
    JSONObject serverParams = actionParams.sizeJson;
    final AdRequest adRequest = new AdRequest();
    adRequest.context = context;
    adRequest.serverParams = serverParams;
    adRequest.unitName = actionParams.placementId;
    adRequest.localParams = actionParams.extraJson;
    adRequest.handler = this.handler;
    adRequest.muted = actionParams.allowCache;

    if(context != null) {
      // Stays WRAP_CONTENT when the size keys are absent; if a getInt throws, a width read before
      // it is kept.
      int width = ViewGroup.LayoutParams.WRAP_CONTENT;
      int height = ViewGroup.LayoutParams.WRAP_CONTENT;
      if(serverParams != null) {
        try {
          if(serverParams.has("ceadsize_width"))
            width = serverParams.getInt("ceadsize_width");
          if(serverParams.has("ceadsize_height"))
            height = serverParams.getInt("ceadsize_height");
        } catch (Exception e) {
          Logger.logException(e);
        }
      }
      // adSize stays unset when no context is given.
      adRequest.adSize = new CEAdSize(context, width, height);
    }

    String actionType = actionParams.actionType;
    if(actionType != null) {
      switch (actionType) {
        case "NATIVE":
          this.adHandler = new NativeAdapter(adRequest);
          break;
        case "SPLASH":
          this.adHandler = new InterstitialAdapter(adRequest);
          break;
        case "INSTREAM_VIDEO":
          this.adHandler = new InStreamAdapter(adRequest);
          break;
        case "CARD":
          this.adHandler = new CardAdapter(adRequest);
          break;
        case "REWARDED_VIDEO":
          this.adHandler = new RewardedVideoAdapter(adRequest);
          break;
        // An unknown type leaves adHandler null, which execute reports as error 202.
        default:
          Logger.error("unsupported action type[" + actionType + "]");
      }
    }
  }

  @Override
  public final void setParams(ResultCallback params) {
    super.setParams(params);

    // The listener is created and installed only here, so without an adapter nothing is attached.
    if(this.adHandler != null) {
      adListener = new CustomEventAdapter.AdSourceListener() {

        @Override
        public void onLoaded(JSONObject json) {
          try {
            if(finished) {
              return;
            }

            // Cancels the pending timeout so it cannot dispatch a second result.
            handler.removeCallbacks(timeoutTask);

            final JSONObject jsResp = new JSONObject();
            try {
              jsResp.put("data", json);
            }
            catch (Exception e) {
              Logger.logException(e);
            }

            respondOk(jsResp);
            // The Result hands the caller the adapter instance that loaded the ad.
            dispatchResult(jsResp, new ScriptProvider.Result() {
              @Override
              public Object get() {
                return adHandler;
              }
            });
            // Also detaches this listener from the adapter.
            markFinished();
          }
          catch (Exception e) {
            Logger.logException(e);
          }
        }

        @Override
        public void onFailed(CustomEventError cerr) {
          try {
            if(finished) {
              return;
            }

            handler.removeCallbacks(timeoutTask);
            sendError(cerr);
          }
          catch (Exception e) {
            Logger.logException(e);
          }
        }
      };
      this.adHandler.adSourceListener = adListener;
    }
  }

  @Override
  public void execute() {
    if (SdkConfig.developEnabled) {
        Logger.debug(String.format(Locale.ENGLISH,
                "Provider [%d] start requestAd : (Init: %s)",
                providerId, initialized));
    }

    // Drops any timer left from an earlier execute so only one timeout stays pending.
    handler.removeCallbacks(timeoutTask);

    if(this.adHandler != null) {
      this.adHandler.load();
      // The timer is posted after load() returns, so the timeout counts from the end of that call.
      handler.postDelayed(timeoutTask, requestTimeoutMs);
    }
    else {
      // No adapter exists, so error 202 is dispatched at once and no timer is started.
      sendError(new CustomEventError(202));
    }
  }

  /**
   * Shared by timeout, adapter failure and missing adapter: builds the detailed error with
   * respondError, dispatches it without a Result, then finishes.
   */
  final void sendError(CustomEventError cerr) {
    final JSONObject respToJs = new JSONObject();
    this.respondError(respToJs, cerr);
    this.dispatchResult(respToJs, null);
    markFinished();
  }

  final void markFinished() {
    this.finished = true;
    if(this.adHandler != null) {
      this.adHandler.adSourceListener = null;
    }
  }
}
