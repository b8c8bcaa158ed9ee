/*
 * Holds state for timing how long a view stays visible: a handler, a count of active views, a
 * start timestamp and a listener. reportRunnable, posted to the handler, reports elapsed
 * milliseconds through onStop.
 */
package com.elderix.sdk.animation;

import android.os.Handler;

public final class ViewTimer {
   public Handler handler;
   public int activeCount;
   public long startTime;
   public TimerListener listener;
   public Runnable reportRunnable;

   public interface TimerListener {
      void onStop(int elapsedMs);

      void onStart();

      void onPause();

      void onResume();
   }

   public ViewTimer(Handler handler, TimerListener listener) {
      this.handler = null;
      this.activeCount = 0;
      this.startTime = 0L;
      this.listener = null;
      // Reports the elapsed time once no view is active any more.
      this.reportRunnable = new Runnable() {
         @Override
         public final void run() {
            // Checked when the runnable runs, so a view that becomes active again after posting
            // suppresses the report.
            if(ViewTimer.this.activeCount == 0) {
               if(ViewTimer.this.listener != null) {
                  ViewTimer.this.listener.onStop((int)(System.currentTimeMillis() - ViewTimer.this.startTime));
               }

               // Reset only after a report, so the next start time is set afresh.
               ViewTimer.this.startTime = 0L;
            }

         }
      };
      this.handler = handler;
      this.listener = listener;
   }
}
