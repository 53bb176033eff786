package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/** The driver's session, kept in the app's preferences; the app's login writes api_token and api_url. */
public final class Session {
   public static final String PREFS = "stockflow_livreur";

   public static SharedPreferences prefs(Context context) {
      return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
   }

   public static String getString(Context context, String key) {
      return prefs(context).getString(key, null);
   }

   /** A null value removes the key. */
   public static void putString(Context context, String key, String value) {
      SharedPreferences.Editor editor = prefs(context).edit();
      if (value == null) {
         editor.remove(key);
      } else {
         editor.putString(key, value);
      }
      editor.apply();
   }

   public static boolean isLoggedIn(Context context) {
      String token = getString(context, "api_token");
      return token != null && !token.isEmpty();
   }
}
