package com.calnerex.livreur;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.HashMap;

import unnamed.ApiClient;
import unnamed.EventBridge;
import unnamed.ForegroundServices;
import unnamed.NotificationAction;
import unnamed.NotificationBuilder;
import unnamed.NotificationHelper;
import unnamed.Permissions;
import unnamed.RepeatingTask;
import unnamed.SendOfflineTask;
import unnamed.SendPositionTask;
import unnamed.Session;

/**
 * Suivi GPS au premier plan, avec une notification « Vous êtes en ligne » ou
 * « Livraison en cours ». Les positions sont publiées vers l'app et envoyées au
 * serveur (anti-doublon entre les flux GPS et réseau).
 */
public class EnLigneService extends Service implements LocationListener {

    /** Vrai tant que le suivi de position tourne dans ce processus. */
    public static volatile boolean running = false;
    /** Dernière position retenue. Null si aucun fix. */
    public static volatile Location lastLocation = null;

    /**
     * Also used as the request code of the content PendingIntent.
     */
    private static final int NOTIF_ID = 7;
    private static final String ACTION_HORS_LIGNE = "com.calnerex.livreur.HORS_LIGNE";
    // Mode livreur conservé entre deux lancements du service : une reprise sticky
    // relance le service sans Intent.
    private static final String PREFS = "stockflow_livreur";
    private static final String KEY_SUIVI_MODE = "suivi_mode";

    private static final String MODE_EN_LIGNE = "en_ligne";

    /**
     * Anything other than "en_ligne" selects the delivery text and drops the "go offline" button.
     */
    public String mode = MODE_EN_LIGNE;
    public LocationManager locationManager;
    public Handler handler;
    public HandlerThread handlerThread;
    // Wakelock partiel : le CPU reste éveillé pendant la session pour que les fix GPS
    // continuent écran éteint.
    public PowerManager.WakeLock wakeLock;

    // Anti-doublon pour les deux flux (GPS + réseau) : voir onLocationChanged.
    public volatile Location lastSentLocation;
    /**
     * Starting at 0 means the first accepted fix is always sent to the server, because now - 0 is
     * well over 20 s.
     */
    public volatile long lastSendTime = 0;

    public final Notification buildNotification() {
        boolean enLigne = MODE_EN_LIGNE.equals(mode);
        String titre = enLigne ? "Vous êtes en ligne" : "Livraison en cours";
        String texte = enLigne
                ? "Les courses vous sont proposées. Votre position est partagée avec la boutique."
                : "Votre position est partagée avec la boutique et le client.";
        NotificationBuilder builder = new NotificationBuilder(this, "en_ligne_v1");
        builder.notification.icon = R.drawable.ic_notification;
        builder.color = 0xFFF28C18;
        builder.contentTitle = NotificationBuilder.limitLength(titre);
        builder.contentText = NotificationBuilder.limitLength(texte);
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
        builder.showWhen = false;
        builder.category = "service";
        builder.priority = Notification.PRIORITY_LOW;
        // Tap sur la notification → ouvre l'activité principale.
        builder.contentIntent = NotificationHelper.mainActivityPendingIntent(this, NOTIF_ID);
        if (enLigne) {
            // Bouton « Passer hors ligne » : relance ce service avec l'action d'arrêt.
            PendingIntent horsLigne = PendingIntent.getService(this, 71,
                    new Intent(this, EnLigneService.class).setAction(ACTION_HORS_LIGNE),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.actions.add(new NotificationAction(0, "Passer hors ligne", horsLigne));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Affichage immédiat de la notification du service au premier plan.
            builder.foregroundServiceBehavior = Notification.FOREGROUND_SERVICE_IMMEDIATE;
        }
        return builder.build();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    /**
     * Sans mode (ni dans l'Intent, ni persisté pour une relance sticky), sans session
     * ou sans permission de localisation, le service s'arrête sans passer au premier plan.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The offline action writes null for the stored mode. START_NOT_STICKY keeps the system
        // from restarting the service after stopSelf.
        if (intent != null && ACTION_HORS_LIGNE.equals(intent.getAction())) {
            ApiClient.executor.execute(new SendOfflineTask(this, 1));
            Session.putString(this, KEY_SUIVI_MODE, null);
            EventBridge.send(null, "horsLigne");
            stopSelf();
            return START_NOT_STICKY;
        }
        String intentMode;
        if (intent != null) {
            intentMode = intent.getStringExtra("mode");
        } else {
            // Redémarrage sticky : le mode persisté fait autorité.
            intentMode = getApplicationContext().getSharedPreferences(PREFS, MODE_PRIVATE)
                    .getString(KEY_SUIVI_MODE, null);
        }
        // No mode means there is nothing to track, so the service stops before going foreground.
        if (intentMode == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        mode = intentMode;
        Session.putString(this, KEY_SUIVI_MODE, intentMode);
        if (!Session.isLoggedIn(this) || !hasLocationPermission(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        NotificationHelper.createNotificationChannels(this);
        // Any runtime failure while going foreground stops the service instead of leaving it
        // running in the background.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ForegroundServices.start(this, buildNotification());
            } else {
                startForeground(NOTIF_ID, buildNotification());
            }
        } catch (RuntimeException e) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A repeated start only refreshes the mode and notification. The thread, wakelock and
        // listeners are created once per run, until onDestroy resets running.
        if (!running) {
            running = true;

            handlerThread = new HandlerThread("stockflow-en-ligne");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());

            // WakeLock PARTIEL : sans lui les fix GPS s'arrêteraient à l'écran éteint.
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "stockflow:en-ligne");
                // Without reference counting, one release frees the lock however many times it was
                // acquired.
                wakeLock.setReferenceCounted(false);
                // 12 * 60 * 60 * 1000 = 43,200,000 ms. After that the lock is released
                // automatically even if the service is still running.
                wakeLock.acquire(12 * 60 * 60 * 1000L); // 12 h, limite de sécurité
            }

            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                // GPS toutes les 4 s, réseau toutes les 10 s, sur le thread dédié.
                try {
                    // Both providers are registered even when switched off, so fixes come once
                    // location is turned on. A minDistance of 0 means updates come by time only,
                    // and onLocationChanged does the filtering.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            4000L, 0f, this, handlerThread.getLooper());
                } catch (SecurityException | IllegalArgumentException ignored) { }
                try {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                            10000L, 0f, this, handlerThread.getLooper());
                } catch (SecurityException | IllegalArgumentException ignored) { }
                // Reprise immédiate sans attendre le premier fix : dernière position connue.
                try {
                    Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (last == null) last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    // lastLocation is static, so a fix kept from an earlier run in the same
                    // process is not overwritten by an older cached one.
                    if (last != null && lastLocation == null) lastLocation = last;
                } catch (SecurityException | IllegalArgumentException ignored) { }
            }

            handler.post(locationTask);
        }
        EventBridge.send(mode, "suivi");
        // After a sticky restart the intent is null, and the mode comes from preferences.
        return START_STICKY;
    }

    public final RepeatingTask locationTask = new RepeatingTask(0, this);

    @Override
    public void onDestroy() {
        // Clearing this first lets the next start rebuild the thread, wakelock and listeners.
        running = false;
        if (locationManager != null) {
            try { locationManager.removeUpdates(this); } catch (RuntimeException ignored) {}
        }
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (handlerThread != null) handlerThread.quitSafely();
        handler = null;
        // The isHeld check avoids releasing a lock that has already timed out, which would throw.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        // Suivi natif terminé : l'app en est informée.
        EventBridge.send(null, "suivi");
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Un fix NETWORK moins précis ne remplace pas un fix GPS de moins de 30 s.
        Location previous = lastLocation;
        // Example: a GPS fix at 8 m accuracy followed 12 s later by a network fix at 40 m is
        // ignored. The same network fix 31 s later, or one at 5 m, is accepted.
        if (previous != null
                && LocationManager.NETWORK_PROVIDER.equals(location.getProvider())
                && LocationManager.GPS_PROVIDER.equals(previous.getProvider())
                && location.getTime() - previous.getTime() < 30_000
                && location.getAccuracy() > previous.getAccuracy()) {
            return;
        }
        // This is updated even when the point below is not sent to the server.
        lastLocation = location;
        // Position brute pour l'app. Toujours poussée, même quand le point n'est
        // PAS envoyé au serveur (anti-doublon ci-dessous).
        EventBridge.send(locationToMap(location), "position");

        // ANTI-DOUBLON : au plus un envoi toutes les 5 s, et seulement si le point
        // s'écarte d'au moins 6 m du dernier envoyé ou si 20 s se sont écoulées.
        long now = System.currentTimeMillis();
        Location last = lastSentLocation;
        // Example: after a send at T, a fix at T+3 s is dropped. At T+8 s it is sent only if it is
        // 6 m or more away. From T+20 s it is sent even if the device has not moved.
        boolean assezVieux = now - lastSendTime >= 20_000L;
        if (now - lastSendTime < 5_000L && !assezVieux) return;
        if (last != null && location.distanceTo(last) < 6f && !assezVieux) return;
        lastSendTime = System.currentTimeMillis();
        lastSentLocation = location;
        // Only latitude and longitude go to the server. Accuracy, bearing and speed go only to the
        // app.
        ApiClient.executor.execute(
                new SendPositionTask(this, location.getLatitude(), location.getLongitude()));
    }

    public static HashMap locationToMap(Location location) {
        HashMap map = new HashMap<>();
        map.put("lat", location.getLatitude());
        map.put("lng", location.getLongitude());
        // Accuracy is in metres. Values are stored as Double, and "ts" as Long.
        map.put("precision", (double) location.getAccuracy());
        // cap/vitesse seulement si le fournisseur les a fournis ; ts en millisecondes.
        if (location.hasBearing()) map.put("cap", (double) location.getBearing());
        if (location.hasSpeed()) map.put("vitesse", (double) location.getSpeed());
        map.put("ts", location.getTime());
        return map;
    }

    /** Vrai si la permission localisation (fine ou approx) est accordée. */
    public static boolean hasLocationPermission(Context context) {
        // Either fine or approximate location is enough.
        return Permissions.check(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || Permissions.check(context,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Panne signalée seulement quand GPS et réseau sont tous deux coupés.
        if (locationManager != null
                && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            EventBridge.send(Boolean.FALSE, "gps");
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        EventBridge.send(Boolean.TRUE, "gps");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

}
