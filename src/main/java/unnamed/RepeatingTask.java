package unnamed;

import android.location.Location;
import android.os.Handler;

import com.calnerex.livreur.EnLigneService;

/** On the service's handler: feeds the last fix through onLocationChanged, then again every 20 s. */
public final class RepeatingTask implements Runnable {
   public final int kind;
   public final EnLigneService service;

   public RepeatingTask(int kind, EnLigneService service) {
      this.kind = kind;
      this.service = service;
   }

   @Override
   public void run() {
      Location last = EnLigneService.lastLocation;
      if (last != null) {
         this.service.onLocationChanged(last);
      }
      Handler handler = this.service.handler;
      if (handler != null) {
         handler.postDelayed(this, 20_000L);
      }
   }
}
