/*
 * Gathers notification fields on a mutable object, then build() copies them into a platform
 * Notification.Builder for the given channel. The placeholder Notification only carries the small
 * icon and the flags that setFlag edits. build() ORs those flags into the built notification after
 * the platform builder has set its own, so flags from here are added on top and never clear the
 * builder's. Foreground service behavior is applied only on Android 12 (S) and later.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;

/** Fields set one by one, then turned into a Notification by build(). */
public final class NotificationBuilder {
   public static final int MAX_LENGTH = 5120;

   public final Context context;
   public final String channelId;
   /** Holds the small icon and the flags. */
   public final Notification notification = new Notification();
   public int color;
   public CharSequence contentTitle;
   public CharSequence contentText;
   public boolean showWhen = true;
   public String category;
   public int priority;
   public PendingIntent contentIntent;
   public final ArrayList<NotificationAction> actions = new ArrayList<>();
   public int foregroundServiceBehavior;

   public NotificationBuilder(Context context, String channelId) {
      this.context = context;
      this.channelId = channelId;
   }

   /**
    * Texts longer than 5120 chars are cut to their first 5120; null and shorter texts come back
    * unchanged, so a 6000-char body returns 5120 long.
    */
   public static CharSequence limitLength(CharSequence text) {
      return text != null && text.length() > MAX_LENGTH ? text.subSequence(0, MAX_LENGTH) : text;
   }

   public void setFlag(int flag, boolean value) {
      if (value) {
         this.notification.flags |= flag;
      } else {
         // AND with the complement clears only the bits of flag; for flags 0b110 and flag 0b010
         // the result is 0b100.
         this.notification.flags &= ~flag;
      }
   }

   public Notification build() {
      Notification.Builder builder = new Notification.Builder(this.context, this.channelId)
            .setSmallIcon(this.notification.icon)
            .setColor(this.color)
            .setContentTitle(this.contentTitle)
            .setContentText(this.contentText)
            .setShowWhen(this.showWhen)
            .setCategory(this.category)
            .setPriority(this.priority)
            .setContentIntent(this.contentIntent);
      for (NotificationAction action : this.actions) {
         builder.addAction(new Notification.Action.Builder(action.icon, action.title, action.intent).build());
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
         builder.setForegroundServiceBehavior(this.foregroundServiceBehavior);
      }
      Notification built = builder.build();
      // Runs after builder.build(), so bits already set by the platform builder stay and the
      // placeholder's bits are added.
      built.flags |= this.notification.flags;
      return built;
   }
}
