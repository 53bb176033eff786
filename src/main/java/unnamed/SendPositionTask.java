/*
 * A Runnable that posts one position to /api/driver/position as a JSON body with lat and lng; for
 * 48.85 and 2.35 it sends {"lat":48.85,"lng":2.35}, the body the service test checks.
 */
package unnamed;

import android.content.Context;

/** Sends one position to the server. */
public final class SendPositionTask implements Runnable {
   public final Context context;
   public final double latitude;
   public final double longitude;

   public SendPositionTask(Context context, double latitude, double longitude) {
      this.context = context;
      this.latitude = latitude;
      this.longitude = longitude;
   }

   @Override
   public void run() {
      PostRequest.post(this.context, "/api/driver/position",
            ApiClient.json("lat", this.latitude, "lng", this.longitude));
   }
}
