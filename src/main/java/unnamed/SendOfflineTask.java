/*
 * A Runnable that posts an empty JSON object to /api/driver/offline through PostRequest.post,
 * which logs rather than throws on failure.
 */
package unnamed;

import android.content.Context;

/** Tells the server that the driver went offline. */
public final class SendOfflineTask implements Runnable {
   public final Context context;
   public final int kind;

   public SendOfflineTask(Context context, int kind) {
      this.context = context;
      this.kind = kind;
   }

   @Override
   public void run() {
      PostRequest.post(this.context, "/api/driver/offline", ApiClient.json());
   }
}
