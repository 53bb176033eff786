package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/** Events for the app: {"type": type, "data": data}, handed to its sink on the main thread. */
public final class EventBridge {
   public static volatile boolean inForeground = false;
   /** Registered by the app; with none, events are dropped. */
   public static volatile ResultCallback sink;

   public static void send(Object data, String type) {
      HashMap<String, Object> event = new HashMap<>();
      event.put("type", type);
      event.put("data", data);
      new Handler(Looper.getMainLooper()).post(() -> {
         ResultCallback callback = sink;
         if (callback != null) {
            callback.success(event);
         }
      });
   }
}
