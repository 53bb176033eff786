/*
 * Robolectric tests of MainActivity. Launching creates the three channels named in
 * NotificationHelper, and an ACTION_OFFRE Intent with a positive "offre" id is kept as
 * pendingOffre and shown over the lock screen. An offer reaching an activity already running
 * becomes an "ouvrirOffre" event. Permission requests ask only for what is missing, and each
 * caller gets one boolean: true when all are granted, false on denial or when a newer request
 * replaces it. Resume and pause drive EventBridge.inForeground, and hasActiveOffres follows the
 * OfferRegistry.
 */
package com.calnerex.livreur;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import unnamed.EventBridge;

public class MainActivityTest extends AppTest {
    private Intent offre(int id) {
        // Same shape as the Intent NotificationHelper builds for an offer tap.
        return new Intent(app, MainActivity.class).setAction("com.calnerex.livreur.OFFRE").putExtra("offre", id);
    }

    private ActivityController<MainActivity> launch(Intent intent) {
        // setup() runs create, start and resume, so the activity is in the foreground.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void launchCreatesChannelsAndOpensOfferOverLockScreen() {
        MainActivity activity = launch(offre(12)).get();
        Set<String> channels = app.getSystemService(NotificationManager.class).getNotificationChannels()
                .stream().map(NotificationChannel::getId).collect(Collectors.toSet());
        assertEquals(Set.of("en_ligne_v1", "offres_v1", "infos_v1"), channels);
        assertEquals(12, activity.pendingOffre);
        // Show-when-locked and turn-screen-on let the offer open over the lock screen.
        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertTrue(shadowOf(activity).getTurnScreenOn());
    }

    @Test
    public void launchIgnoresNonPositiveOfferAndOtherAction() {
        // Ids 0 and -3 are not positive, and ACTION_MAIN is not the offer action even with an id,
        // so none counts as an offer.
        for (Intent intent : List.of(offre(0), offre(-3), new Intent(Intent.ACTION_MAIN).putExtra("offre", 5))) {
            MainActivity activity = launch(intent).get();
            assertEquals(MainActivity.NO_OFFRE, activity.pendingOffre);
            // Without an offer, the activity does not show over the lock screen.
            assertFalse(shadowOf(activity).getShowWhenLocked());
        }
    }

    @Test
    public void newIntentWithOfferSendsOuvrirOffre() {
        // newIntent reaches the running activity, the path SINGLE_TOP takes, and the offer id
        // becomes an event.
        launch(new Intent(Intent.ACTION_MAIN)).newIntent(offre(9));
        assertEquals(List.of(9), events("ouvrirOffre"));
    }

    @Test
    public void permissionsRequestedOnlyWhenMissing() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        List<Object> results = new ArrayList<>();
        activity.requestPermissionsIfNeeded(new String[] {ACCESS_FINE_LOCATION}, 5, results::add);
        // Already granted, so the callback gets true at once.
        assertEquals(List.of(true), results);
        // No system request is made when nothing is missing.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        activity.requestPermissionsIfNeeded(new String[] {ACCESS_FINE_LOCATION, POST_NOTIFICATIONS}, 6, results::add);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only the missing notification permission is asked for, under the caller's request code
        // 6.
        assertArrayEquals(new String[] {POST_NOTIFICATIONS}, request.requestedPermissions);
        assertEquals(6, request.requestCode);
        // Granting it completes the pending request with true.
        activity.onRequestPermissionsResult(6, request.requestedPermissions, new int[] {PERMISSION_GRANTED});
        assertEquals(List.of(true, true), results);
    }

    @Test
    public void pendingRequestOtherCodeAndDenial() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        List<Object> first = new ArrayList<>();
        activity.requestPermissionsIfNeeded(new String[] {POST_NOTIFICATIONS}, 1, first::add);
        // A result for another request code is ignored, leaving the first callback waiting.
        activity.onRequestPermissionsResult(9, new String[] {POST_NOTIFICATIONS}, new int[] {PERMISSION_GRANTED});
        assertTrue(first.isEmpty());
        // A new request while one is pending completes the earlier callback with false.
        activity.requestPermissionsIfNeeded(new String[] {POST_NOTIFICATIONS}, 2, result -> { });
        assertEquals(List.of(false), first);

        MainActivity other = launch(new Intent(Intent.ACTION_MAIN)).get();
        List<Object> denied = new ArrayList<>();
        other.requestPermissionsIfNeeded(new String[] {POST_NOTIFICATIONS}, 3, denied::add);
        // A denial completes the request with false.
        other.onRequestPermissionsResult(3, new String[] {POST_NOTIFICATIONS}, new int[] {PERMISSION_DENIED});
        assertEquals(List.of(false), denied);
    }

    @Test
    public void openNotificationSettingsStartsAppPage() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        assertTrue(activity.openNotificationSettings());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        // The settings Intent names the app's own package so its own page opens.
        assertEquals("com.calnerex.livreur", started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void resumeAndPauseSetForeground() {
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        // AppTest resets inForeground to false, so true here comes from the resume in setup().
        assertTrue(EventBridge.inForeground);
        // Resume also sends a "premierPlan" event with true.
        assertEquals(List.of(true), events("premierPlan"));
        controller.pause();
        assertFalse(EventBridge.inForeground);
    }

    @Test
    public void hasActiveOffresOnceOfferPushRegistered() {
        // AppTest clears the registry before each test, so no offer is active yet.
        assertFalse(MainActivity.hasActiveOffres());
        Robolectric.buildService(LivreurFcmService.class, new Intent(FirebaseMessagingService.ACTION_MESSAGE)
                .putExtra("type", "offre").putExtra("offre", "3")).create().startCommand(0, 1);
        // An offer push with id 3 registers an entry, which makes offers active.
        assertTrue(MainActivity.hasActiveOffres());
    }
}
