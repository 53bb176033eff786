package com.calnerex.livreur;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;

import java.util.ArrayList;

import unnamed.BaseActivity;
import unnamed.EventBridge;
import unnamed.NativeBridge;
import unnamed.NotificationHelper;
import unnamed.OfferRegistry;
import unnamed.Permissions;
import unnamed.ResultCallback;

/**
 * Activité principale : permissions runtime, réglages de notifications et
 * ouverture d'une offre depuis sa notification.
 */
public class MainActivity extends BaseActivity {
    /**
     * Matches the default of pendingOffre. Ids of 0 or below are rejected in handleOffreIntent.
     */
    public static final int NO_OFFRE = 0;

    /** Offre à ouvrir, reçue par l'intent de lancement ou onNewIntent. */
    public int pendingOffre = NO_OFFRE;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Les canaux doivent exister avant toute notification.
        NotificationHelper.createNotificationChannels(this);
        // Lancement par le tap sur une offre.
        handleOffreIntent(getIntent());
    }
    public NativeBridge notifier;
    /** Callback en attente du résultat de la demande de permissions. Un seul à la fois. */
    public ResultCallback permissionCallback;
    public int permissionRequestCode;

    /** Vrai si le registre d'offres contient au moins une entrée. */
    public static boolean hasActiveOffres() {
        try {
            ArrayList<?> offres;
            // The values are copied under the lock and checked outside it. A runtime failure
            // counts as no offers.
            synchronized (OfferRegistry.lock) {
                offres = new ArrayList<>(OfferRegistry.offers.values());
            }
            return !offres.isEmpty();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** Demande les permissions manquantes ; vrai tout de suite si tout est déjà accordé. */
    public final void requestPermissionsIfNeeded(String[] permissions, int requestCode, ResultCallback callback) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (Permissions.check(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // When everything is already granted, no dialog is shown and any earlier pending callback
        // is left untouched.
        if (missing.isEmpty()) {
            callback.success(true);
            return;
        }
        // Une seule demande à la fois : un callback précédent encore en attente reçoit false.
        if (permissionCallback != null) {
            permissionCallback.success(false);
        }
        permissionCallback = callback;
        permissionRequestCode = requestCode;
        // Only the permissions still missing are requested.
        requestPermissions(missing.toArray(new String[0]), permissionRequestCode);
    }

    /** Ouvre une page Réglages si elle existe encore. */
    public final boolean startIntentSafely(Intent intent) {
        try { startActivity(intent); return true; }
        catch (ActivityNotFoundException | SecurityException ignored) { return false; }
    }

    /** Ouvre la fiche de notifications de l'appli. */
    public final boolean openNotificationSettings() {
        // API 26+ opens the app's notification page. Older versions open the app details page
        // instead.
        Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName()));
        return startIntentSafely(intent);
    }

    public final boolean handleOffreIntent(Intent intent) {
        if (intent == null || !"com.calnerex.livreur.OFFRE".equals(intent.getAction())) {
            return false;
        }
        int offreId = intent.getIntExtra("offre", NO_OFFRE);
        // A missing "offre" extra reads as 0 and is rejected.
        if (offreId <= 0) return false;
        pendingOffre = offreId;
        // Nothing in this class turns this back off.
        setShowOverLockScreen(true);
        return true;
    }

    /** Affiche l'activité par-dessus l'écran verrouillé et allume l'écran (ou l'inverse). */
    public final void setShowOverLockScreen(boolean enabled) {
        // API 27+ uses the activity methods. Older versions use the equivalent window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(enabled);
            setTurnScreenOn(enabled);
        } else {
            int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
            if (enabled) getWindow().addFlags(flags);
            else getWindow().clearFlags(flags);
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This makes getIntent() return the latest intent rather than the one the activity was
        // created with.
        setIntent(intent);
        if (handleOffreIntent(intent)) {
            EventBridge.send(pendingOffre, "ouvrirOffre");
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results with another request code, or with no pending callback, are ignored.
        if (permissionCallback == null || requestCode != permissionRequestCode) return;
        boolean ok = false;
        // True if any one permission was granted. For example, fine denied and coarse granted
        // gives true.
        for (int grant : grantResults) if (grant == PackageManager.PERMISSION_GRANTED) ok = true;
        ResultCallback callback = permissionCallback;
        // The field is cleared before the call, so the callback can start a new request.
        permissionCallback = null;
        callback.success(ok);
    }

    @Override public final void onResume() {
        super.onResume();
        // The flag is set before the event, so receivers already see the app as in the foreground.
        EventBridge.inForeground = true;
        EventBridge.send(Boolean.TRUE, "premierPlan");
    }

    @Override public final void onPause() {
        // The flag is cleared before super.onPause().
        EventBridge.inForeground = false;
        super.onPause();
    }
}
