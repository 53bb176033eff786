/*
 * Robolectric tests of LivreurFcmService. Pushes and new tokens arrive as the Firebase
 * ACTION_MESSAGE and ACTION_NEW_TOKEN intents, each started on a fresh service. The tests check
 * notifications posted through the shadow NotificationManager, OfferRegistry entries, app events
 * and server requests. The "type" value picks the path: "offre" registers and shows an offer,
 * "essai" shows a test alert with an event, and any other type shows an information notification
 * only when it has a title. Pushes are ignored while logged out, while a new token is kept in the
 * session either way and sent to the server only when logged in.
 */
package com.calnerex.livreur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import server.ApiServer;
import unnamed.OfferRegistry;
import unnamed.Session;

public class LivreurFcmServiceTest extends AppTest {
    private void deliver(Intent intent) {
        // A new service instance per delivery, as for each push.
        Robolectric.buildService(LivreurFcmService.class, intent).create().startCommand(0, 1);
    }

    private void push(String... keysAndValues) {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGE);
        // Every value is a String extra, as push data arrives.
        for (int i = 0; i < keysAndValues.length; i += 2) intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        deliver(intent);
    }

    private List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void offerShowsNotificationOpeningMainActivityAndIsRegistered() {
        push("type", "offre", "offre", "42", "title", "Nouvelle course", "body", "2 km");
        Notification notification = posted().get(0);
        // The offer goes to the high-importance offers channel.
        assertEquals("offres_v1", notification.getChannelId());
        assertEquals("Nouvelle course", title(notification));
        // The full-screen Intent is read back from its PendingIntent to check what it opens.
        Intent open = shadowOf(notification.fullScreenIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("com.calnerex.livreur.OFFRE", open.getAction());
        // The String "42" from the push arrives as an int extra.
        assertEquals(42, open.getIntExtra("offre", 0));
        // filterEquals compares action, data, type, component and categories, not extras, so tap
        // and full-screen Intents match.
        assertTrue(open.filterEquals(shadowOf(notification.contentIntent).getSavedIntent()));
        // The registry keeps the raw push data under the parsed id.
        assertEquals("2 km", OfferRegistry.offers.get(42).get("body"));
    }

    @Test
    public void offerWithoutNumberReadsAsZero() {
        push("type", "offre", "offre", "abc");
        push("type", "offre");
        // Both pushes land on key 0: "abc" fails to parse and the missing id is null, which
        // parseInt also rejects.
        assertEquals(Set.of(0), OfferRegistry.offers.keySet());
    }

    @Test
    public void reservedKeysAndNonStringValuesStayOutOfData() {
        // Firebase bookkeeping keys, from, message_type, collapse_key and the int "montant" are
        // all set to check that none reach the data.
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGE)
                .putExtra("type", "offre").putExtra("offre", "5")
                .putExtra("google.message_id", "m1").putExtra("gcm.n.e", "1").putExtra("from", "123")
                .putExtra("message_type", "gcm").putExtra("collapse_key", "k").putExtra("montant", 12);
        deliver(intent);
        // Only the two String entries of the push's own remain.
        assertEquals(Map.of("type", "offre", "offre", "5"), OfferRegistry.offers.get(5));
    }

    @Test
    public void essaiShowsTestAlertAndSendsEvent() {
        push("type", "essai");
        Notification notification = posted().get(0);
        assertEquals("offres_v1", notification.getChannelId());
        // The push has no title, so the default test title is shown.
        assertEquals("Test de notification", title(notification));
        // The test alert also sends one "essai" event to the app.
        assertEquals(1, events("essai").size());
    }

    @Test
    public void otherPushShowsInformationOnlyWithTitle() {
        push("type", "annonce", "title", "Bonjour", "body", "Nouvelle zone");
        push("type", "annonce", "body", "sans titre");
        // Only the push with a title posts a notification.
        assertEquals(1, posted().size());
        assertEquals("infos_v1", posted().get(0).getChannelId());
        assertEquals("Bonjour", title(posted().get(0)));
    }

    @Test
    public void loggedOutIgnoresEveryPush() {
        // A null value removes the token, so the session reads as logged out.
        Session.putString(app, "api_token", null);
        push("type", "offre", "offre", "7");
        push("type", "essai");
        // Third push has no type, to check untyped pushes are ignored too.
        push("title", "Bonjour");
        assertTrue(posted().isEmpty());
        assertTrue(OfferRegistry.offers.isEmpty());
        assertTrue(events("essai").isEmpty());
    }

    @Test
    public void newTokenIsKeptAndSentWhenLoggedIn() throws Exception {
        // "fcm_envoye" is set first to check that a new token removes it.
        Session.putString(app, "fcm_envoye", "1");
        deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "t-1"));
        assertEquals("t-1", Session.getString(app, "fcm_token"));
        assertNull(Session.getString(app, "fcm_envoye"));
        assertEquals(List.of("t-1"), events("jeton"));
        ApiServer.Request request = requests().get(0);
        assertEquals("/api/driver/fcm", request.path());
        assertEquals("jeton-test", request.token());
        JSONObject body = new JSONObject(request.body());
        assertEquals("t-1", body.getString("token"));
        // The body carries the app's version with the token.
        assertEquals("1.0", body.getString("version"));

        // Logged out: the token must still be kept while no request goes out.
        Session.putString(app, "api_token", null);
        deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "t-2"));
        assertEquals("t-2", Session.getString(app, "fcm_token"));
        // Still one request, the one from the logged-in delivery.
        assertEquals(1, requests().size());
    }
}
