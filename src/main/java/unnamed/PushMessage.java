package unnamed;

import android.os.Bundle;

import java.util.Map;

/** A push as it arrives; data is filled from the bundle by the service. */
public final class PushMessage {
   public final Bundle bundle;
   public Map<String, String> data;

   public PushMessage(Bundle bundle) {
      this.bundle = bundle;
   }
}
