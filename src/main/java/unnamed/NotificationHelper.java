package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.calnerex.livreur.MainActivity;

public final class NotificationHelper {
   public static final String CHANNEL_EN_LIGNE = "en_ligne_v1";
   public static final String CHANNEL_OFFRES = "offres_v1";
   public static final String CHANNEL_INFOS = "infos_v1";

   public static void createNotificationChannels(Context context) {
      NotificationManager manager = context.getSystemService(NotificationManager.class);
      manager.createNotificationChannel(new NotificationChannel(CHANNEL_EN_LIGNE, "En ligne",
            NotificationManager.IMPORTANCE_LOW));
      manager.createNotificationChannel(new NotificationChannel(CHANNEL_OFFRES, "Offres",
            NotificationManager.IMPORTANCE_HIGH));
      manager.createNotificationChannel(new NotificationChannel(CHANNEL_INFOS, "Informations",
            NotificationManager.IMPORTANCE_DEFAULT));
   }

   public static PendingIntent mainActivityPendingIntent(Context context, int requestCode) {
      return activityIntent(context, requestCode, new Intent(context, MainActivity.class));
   }

   private static PendingIntent activityIntent(Context context, int requestCode, Intent intent) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      return PendingIntent.getActivity(context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
   }
}
