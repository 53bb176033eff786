/*
 * Creates the app's three notification channels and posts its three kinds of notification: offers,
 * test alerts and information. Each one is made by builder(), which sets the small icon, trims
 * title and body with NotificationBuilder.limitLength and cancels the notification on tap. Taps
 * open MainActivity through activityIntent, whose PendingIntents are immutable and update any
 * earlier one with the same request code. Offers are also stored in OfferRegistry under their id
 * before posting, and the id serves as both request code and notification id.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.calnerex.livreur.MainActivity;
import com.calnerex.livreur.R;

import java.util.Map;

public final class NotificationHelper {
   public static final String CHANNEL_EN_LIGNE = "en_ligne_v1";
   public static final String CHANNEL_OFFRES = "offres_v1";
   public static final String CHANNEL_INFOS = "infos_v1";
   public static final String ACTION_OFFRE = "com.calnerex.livreur.OFFRE";
   private static int infoId = 0;

   public static void createNotificationChannels(Context context) {
      NotificationManager manager = context.getSystemService(NotificationManager.class);
      // Low importance for the online status, high for offers so they can pop up, default for
      // information notifications.
      manager.createNotificationChannel(new NotificationChannel(CHANNEL_EN_LIGNE, "En ligne",
            NotificationManager.IMPORTANCE_LOW));
      manager.createNotificationChannel(new NotificationChannel(CHANNEL_OFFRES, "Offres",
            NotificationManager.IMPORTANCE_HIGH));
      manager.createNotificationChannel(new NotificationChannel(CHANNEL_INFOS, "Informations",
            NotificationManager.IMPORTANCE_DEFAULT));
   }

   public static PendingIntent mainActivityPendingIntent(Context context, int requestCode) {
      // Test alerts and info notifications both pass request code 0, so they share one
      // PendingIntent that FLAG_UPDATE_CURRENT refreshes.
      return activityIntent(context, requestCode, new Intent(context, MainActivity.class));
   }

   private static PendingIntent activityIntent(Context context, int requestCode, Intent intent) {
      // NEW_TASK lets a non-Activity context start the activity; SINGLE_TOP hands the Intent to a
      // MainActivity already on top instead of stacking a second one.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // PendingIntents match on request code and the Intent's action and component, not extras, so
      // UPDATE_CURRENT replaces the extras of an earlier match.
      return PendingIntent.getActivity(context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
   }

   private static Notification.Builder builder(Context context, String channel, String title, String body) {
      return new Notification.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(NotificationBuilder.limitLength(title))
            .setContentText(NotificationBuilder.limitLength(body))
            .setAutoCancel(true);
   }

   /** Registers the offer, then shows it: the tap and the full-screen Intent open MainActivity on it. */
   public static void showOfferNotification(Context context, Map<String, String> data) {
      int id;
      try {
         // data.get returns null for a missing key, and parseInt(null) also throws
         // NumberFormatException, so "abc" and an absent id both fall to 0 and share one slot.
         id = Integer.parseInt(data.get("offre"));
      } catch (NumberFormatException e) {
         id = 0;
      }
      synchronized (OfferRegistry.lock) {
         // A later push with the same id replaces the stored data; the write holds
         // OfferRegistry.lock like every other access shown.
         OfferRegistry.offers.put(id, data);
      }
      // The id doubles as request code, so offers 42 and 43 keep separate PendingIntents, each
      // with its own "offre" extra.
      PendingIntent open = activityIntent(context, id,
            new Intent(context, MainActivity.class).setAction(ACTION_OFFRE).putExtra("offre", id));
      Notification notification = builder(context, CHANNEL_OFFRES, data.get("title"), data.get("body"))
            .setPriority(Notification.PRIORITY_HIGH)
            .setContentIntent(open)
            .setFullScreenIntent(open, true)
            .build();
      // Tag "offre" with the id: a second push for id 42 replaces the first notification rather
      // than adding one.
      context.getSystemService(NotificationManager.class).notify("offre", id, notification);
   }

   /** Checks that offer alerts reach the driver: same channel as the offers. */
   public static void showTestAlert(Context context, String title, String body) {
      // Uses the offers channel so the test checks the same sound and importance; a null title
      // becomes the default text.
      Notification notification = builder(context, CHANNEL_OFFRES,
            title != null ? title : "Test de notification", body)
            .setPriority(Notification.PRIORITY_HIGH)
            .setContentIntent(mainActivityPendingIntent(context, 0))
            .build();
      // Fixed tag "essai" and id 0, so a new test alert replaces the previous one.
      context.getSystemService(NotificationManager.class).notify("essai", 0, notification);
   }

   public static void showInfoNotification(Context context, String title, String body) {
      Notification notification = builder(context, CHANNEL_INFOS, title, body)
            .setContentIntent(mainActivityPendingIntent(context, 0))
            .build();
      // Locking the class keeps two concurrent calls from reading the same counter; ++infoId
      // starts at 1, so each info notification gets a fresh id and stays beside earlier ones.
      synchronized (NotificationHelper.class) {
         context.getSystemService(NotificationManager.class).notify("info", ++infoId, notification);
      }
   }
}
