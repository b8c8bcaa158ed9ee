/*
 * Reports the round-trip time of the /foreground request to the analytics client as a SystemRtt
 * event. A response logs the gap between OkHttp's send and receive timestamps, and a failure logs
 * a negative sentinel plus the error message.
 */
package mobi.quarador.music.escapexAPI;

import com.milevio.EventParams;

import mobi.quarador.music.standard.application.SysApplication;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class ForegroundCallback implements Callback<String> {
  @Override
  public void onResponse(Call<String> call, Response<String> response) {
    if (response.raw() != null) {
      long endTime = response.raw().receivedResponseAtMillis();
      long startTime = response.raw().sentRequestAtMillis();
      // Both timestamps are in milliseconds, so a request sent at 1000 and answered at 1250 gives
      // an rtt of 250.
      long rttSpan = endTime - startTime;
      // A zero or negative span is not logged.
      if (rttSpan > 0) {
        SysApplication.getInstance().amplitudeClient.logEvent("SystemRtt", new EventParams().addParam("endpoint", "/foreground").addParam("rtt", rttSpan));
      }
    }
  }

  @Override
  public void onFailure(Call<String> call, Throwable t) {
    // -1: request failed while connected, -2: no network
    int rtt;
    // The connectivity check happens at failure time, which separates no network from other
    // errors.
    if (SysApplication.getInstance().isNetworkConnected()) {
      rtt = -1;
    } else {
      rtt = -2;
    }
    SysApplication.getInstance().amplitudeClient.logEvent("SystemRtt", new EventParams().addParam("endpoint", "/foreground").addParam("rtt", rtt).addParam("errMsg", t.getMessage()));
  }
}
