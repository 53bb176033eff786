/*
 * Sends a JSON body by POST to the stored api_url plus a path, carrying the stored token as a
 * bearer header, either from run() or through the static post. The call blocks until the response
 * code arrives and never throws: every failure and any non-2xx status only writes a warning to the
 * log, with no retry. The body is written before the code is read, so the request leaves only once
 * getResponseCode is called.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** JSON POST to api_url + path with the session's bearer token; a failed call is logged and dropped. */
public class PostRequest implements Runnable {
   public final Context context;
   public final String path;
   public final JSONObject body;
   public final int kind;

   public PostRequest(Context context, String path, JSONObject body, int kind) {
      this.context = context;
      this.path = path;
      this.body = body;
      this.kind = kind;
   }

   @Override
   public void run() {
      post(this.context, this.path, this.body);
   }

   public static void post(Context context, String path, JSONObject body) {
      try {
         // With no api_url stored, the string starts with "null" and new URL throws
         // MalformedURLException, which the catch below logs.
         URL url = new URL(Session.getString(context, "api_url") + path);
         HttpURLConnection connection = (HttpURLConnection) url.openConnection();
         // Up to 15 s to connect and 15 s per read; a timeout throws SocketTimeoutException,
         // logged like any other failure.
         connection.setConnectTimeout(15_000);
         connection.setReadTimeout(15_000);
         connection.setRequestMethod("POST");
         connection.setDoOutput(true);
         connection.setRequestProperty("Content-Type", "application/json");
         connection.setRequestProperty("Authorization", "Bearer " + Session.getString(context, "api_token"));
         // try-with-resources closes the output stream before the response is read, ending the
         // request body.
         try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
         }
         int code = connection.getResponseCode();
         connection.disconnect();
         // Integer division keeps the hundreds digit: 204 gives 2 and passes, 401 gives 4 and is
         // logged.
         if (code / 100 != 2) {
            Log.w("PostRequest", path + ": HTTP " + code);
         }
      } catch (Exception e) {
         Log.w("PostRequest", path + " failed", e);
      }
   }
}
