/*
 * Holds the one-thread executor that runs server calls in submission order, and builds a
 * JSONObject from alternating key and value arguments; called with none, json() gives {}.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiClient {
   /** One thread, so the server calls keep their order. */
   public static final ExecutorService executor = Executors.newSingleThreadExecutor();

   public static JSONObject json(Object... keysAndValues) {
      JSONObject object = new JSONObject();
      try {
         for (int i = 0; i < keysAndValues.length; i += 2) {
            // Keys sit at even indexes and must be Strings; an odd argument count throws
            // ArrayIndexOutOfBoundsException on the last key.
            object.put((String) keysAndValues[i], keysAndValues[i + 1]);
         }
      } catch (JSONException e) {
         throw new IllegalArgumentException(e);
      }
      return object;
   }
}
