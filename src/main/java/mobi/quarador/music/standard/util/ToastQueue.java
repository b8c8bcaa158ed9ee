/*
 * Holds one static list of pending messages and shows them together as a single long toast when
 * asked.
 */
package mobi.quarador.music.standard.util;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ToastQueue {
 public static final ToastQueue INSTANCE;
 /**
  * Static, so pending messages outlive any one Context passed in.
  */
 private static final List<String> messages;

 static {
  INSTANCE = new ToastQueue();
  messages = new ArrayList<String>();
 }

 private ToastQueue() {
 }

 // Shows all queued messages joined into a single toast, then empties the queue.
 public static final void showPendingMessages(Context context) {
  Intrinsics.checkParameterIsNotNull(context, "context");
  // An empty queue shows no toast at all.
  if (!messages.isEmpty()) {
   // A limit of -1 means no truncation, so the "..." marker never appears; ["a","b"] becomes "a,
   // b".
   String text = CollectionsKt.joinTo(messages, new StringBuilder(), ", ", "", "", -1, "...", null).toString();
   Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
   toast.show();
   messages.clear();
  }

 }
}
