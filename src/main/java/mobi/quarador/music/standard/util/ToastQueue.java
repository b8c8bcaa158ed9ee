package mobi.quarador.music.standard.util;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ToastQueue {
 public static final ToastQueue INSTANCE;
 private static final List<String> messages;

 static {
  INSTANCE = new ToastQueue();
  messages = (List<String>)(new ArrayList<String>());
 }

 private ToastQueue() {
 }

 // Shows all queued messages joined into a single toast, then empties the queue.
 public static final void showPendingMessages(Context context) {
  Intrinsics.checkParameterIsNotNull(context, "context");
  // An empty queue shows no toast.
  if (!messages.isEmpty()) {
   // Limit -1 means no truncation, so every queued message is joined with ", ", e.g. ["a", "b"]
   // becomes "a, b".
   String text = CollectionsKt.joinTo((Iterable<String>)messages, new StringBuilder(), (CharSequence)", ", (CharSequence)"", (CharSequence)"", -1, (CharSequence)"...", null).toString();
   // Duration 1 is Toast.LENGTH_LONG.
   Toast toast = Toast.makeText(context, (CharSequence)text, 1);
   toast.show();
   messages.clear();
  }

 }
}
