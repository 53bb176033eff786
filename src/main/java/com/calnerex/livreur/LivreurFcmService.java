package com.calnerex.livreur;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.EventBridge;
import unnamed.NotificationHelper;
import unnamed.PostRequest;
import unnamed.Session;
import unnamed.StringMap;

/**
 * Réception FCM (data-only) :
 *  - type « offre » → notification d'offre ;
 *  - type « essai » → alerte de test ;
 *  - sinon, un titre présent → notification d'information.
 * Token FCM renouvelé → mis en cache et renvoyé au serveur.
 */
public class LivreurFcmService extends FirebaseMessagingService {
    @Override
    public final void onMessageReceived(RemoteMessage message) {
        // Données du message : entrées texte du bundle hors clés réservées, calculées une fois.
        if (message.data == null) {
            StringMap extracted = new StringMap(0);
            for (String key : message.bundle.keySet()) {
                Object value = message.bundle.get(key);
                // Non-string values are skipped.
                if (value instanceof String) {
                    String text = (String) value;
                    // Keys with the reserved prefixes or names are left out of the data.
                    if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")
                            && !key.equals("message_type") && !key.equals("collapse_key")) {
                        extracted.put(key, text);
                    }
                }
            }
            message.data = extracted;
        }
        // Works on a copy, so changes here do not touch message.data.
        HashMap<String, String> data = new HashMap<>(message.data);
        // When logged out, every message is ignored, including offers.
        if (!Session.isLoggedIn(this)) return;
        String type = data.get("type");
        if ("offre".equals(type)) {
            NotificationHelper.showOfferNotification(this, data);
            return;
        }
        // Test d'appairage : alerte de test, puis événement « essai » vers l'app.
        if ("essai".equals(type)) {
            // Title and body may be null if they are missing from the data.
            NotificationHelper.showTestAlert(this, data.get("title"), data.get("body"));
            EventBridge.send(null, "essai");
            return;
        }
        // Message d'information avec un titre : l'afficher.
        if (data.get("title") != null) {
            NotificationHelper.showInfoNotification(this, data.get("title"), data.get("body"));
        }
    }

    @Override
    public final void onNewToken(String token) {
        // The token is cached even when logged out. Only the server post is skipped.
        Session.putString(this, "fcm_token", token);
        // Le nouveau token n'a pas encore été envoyé.
        Session.putString(this, "fcm_envoye", null);
        EventBridge.send(token, "jeton");
        if (!Session.isLoggedIn(this)) return;
        // "?" is sent when the version name cannot be read.
        String version = "?";
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (versionName != null) {
                version = versionName;
            }
        } catch (Exception ignored) { }
        JSONObject body = ApiClient.json(
                "token", token,
                "version", version);
        ApiClient.executor.execute(new PostRequest(
                getApplicationContext(),
                "/api/driver/fcm",
                body,
                2));
    }
}
