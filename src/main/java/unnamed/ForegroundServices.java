package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class ForegroundServices {
   /** API 29+: startForeground with the location service type, as the service's NOTIF_ID. */
   public static void start(Service service, Notification notification) {
      service.startForeground(7, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
   }
}
