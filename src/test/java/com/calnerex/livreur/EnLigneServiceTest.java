/*
 * Robolectric tests of EnLigneService: its foreground notification, the starts it refuses, how
 * location fixes become app events and server posts, and how it reacts to providers being
 * switched. Each test starts from AppTest's logged-in session and local API server, with fine
 * location granted and the network provider on. Fixes are fed through the shadow LocationManager,
 * then the service's handler-thread looper is idled so its callbacks have run before the asserts.
 * Server requests are read through requests(), which first waits for the shared executor to finish
 * queued calls.
 */
package com.calnerex.livreur;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import server.ApiServer;
import unnamed.Session;

public class EnLigneServiceTest extends AppTest {
    private LocationManager locations;

    @Before
    public void grantLocation() {
        // Tests that need the opposite state deny the permission or switch providers off after
        // this setup.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(NETWORK_PROVIDER, true);
    }

    private ServiceController<EnLigneService> start(String mode) {
        // startCommand(0, 1) passes flags 0 and start id 1; the "mode" extra decides the title and
        // button checked below.
        return Robolectric.buildService(EnLigneService.class, new Intent().putExtra("mode", mode))
                .create().startCommand(0, 1);
    }

    /**
     * JUnit makes a new test instance for each test, so this counter restarts at 0 and the first
     * fix sits at 10 s.
     */
    private long fixes = 0;

    private Location fix(String provider, double latitude, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(2.35);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        // 10 s apart, so that LocationManager delivers each one.
        location.setElapsedRealtimeNanos(++fixes * 10_000_000_000L);
        return location;
    }

    private void deliver(EnLigneService service, Location location) {
        shadowOf(locations).simulateLocation(location);
        // Location callbacks run on the service's handler thread, so its looper must be idled
        // before the asserts see their effects.
        shadowOf(service.handlerThread.getLooper()).idle();
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private List<String> paths() throws Exception {
        // Paths come back in the order the server received them.
        return requests().stream().map(ApiServer.Request::path).toList();
    }

    @Test
    public void enLigneGoesForegroundWithOfflineButton() {
        EnLigneService service = start("en_ligne").get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // 7 is the id ForegroundServices.start passes to startForeground.
        assertEquals(7, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Vous êtes en ligne", title(notification));
        assertEquals("Passer hors ligne", notification.actions[0].title.toString());
        // One request on each provider: the service listens to GPS and network together.
        assertEquals(1, shadowOf(locations).getLocationRequests(GPS_PROVIDER).size());
        assertEquals(1, shadowOf(locations).getLocationRequests(NETWORK_PROVIDER).size());
        // The wake lock is held as long as the service is online.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The "suivi" event carries the mode as its data.
        assertEquals(List.of("en_ligne"), events("suivi"));
        // The mode is kept in the session so a restart without an Intent can take it up again, as
        // the sticky-restart test checks.
        assertEquals("en_ligne", Session.getString(app, "suivi_mode"));
    }

    @Test
    public void refusedStartsStopWithoutForeground() {
        // Three refusals: no mode extra, an empty token, then a denied location permission.
        EnLigneService noMode = Robolectric.buildService(EnLigneService.class, new Intent())
                .create().startCommand(0, 1).get();
        // An empty token counts as logged out, since Session.isLoggedIn needs a non-empty one.
        Session.putString(app, "api_token", "");
        EnLigneService loggedOut = start("en_ligne").get();
        Session.putString(app, "api_token", "jeton-test");
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        EnLigneService noPermission = start("en_ligne").get();
        for (EnLigneService service : Arrays.asList(noMode, loggedOut, noPermission)) {
            assertTrue(shadowOf(service).isStoppedBySelf());
            assertNull(shadowOf(service).getLastForegroundNotification());
        }
        // running stays false because none of the three starts got through.
        assertFalse(EnLigneService.running);
    }

    @Test
    public void stickyRestartTakesUpKeptLivraisonModeWithoutButton() {
        Session.putString(app, "suivi_mode", "livraison");
        // create() only, so the service gets a null Intent below as after a system restart.
        EnLigneService service = Robolectric.buildService(EnLigneService.class).create().get();
        // START_FLAG_RETRY with a null Intent stands for a redelivered start; START_STICKY asks
        // the system to restart the service if it is killed.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, Service.START_FLAG_RETRY, 2));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Livraison en cours", title(notification));
        // Delivery mode shows no action, so no "Passer hors ligne" button.
        assertNull(notification.actions);
    }

    @Test
    public void offlineButtonTellsServerAndStops() throws Exception {
        ServiceController<EnLigneService> controller = start("en_ligne");
        EnLigneService service = controller.get();
        // Kept before the offline tap, to check after destroy that it was released.
        PowerManager.WakeLock wakeLock = service.wakeLock;
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The button's saved Intent is passed to onStartCommand, as the system would on a tap.
        Intent offline = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        service.onStartCommand(offline, 0, 2);
        // The last request is the offline call; requests() waits for the executor each time.
        ApiServer.Request request = requests().get(requests().size() - 1);
        assertEquals("/api/driver/offline", request.path());
        assertEquals("jeton-test", request.token());
        // Going offline removes the kept mode, so no later restart takes it up.
        assertNull(Session.getString(app, "suivi_mode"));
        assertEquals(1, events("horsLigne").size());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // destroy runs onDestroy, after which the location requests are gone and the wake lock
        // released.
        controller.destroy();
        assertTrue(shadowOf(locations).getLocationRequests(GPS_PROVIDER).isEmpty());
        assertFalse(wakeLock.isHeld());
        // The second "suivi" event carries null for going offline.
        assertEquals(Arrays.asList("en_ligne", null), events("suivi"));
    }

    @Test
    public void fixIsPushedAndSentUnderAntiDuplicateRules() throws Exception {
        EnLigneService service = start("en_ligne").get();
        deliver(service, fix(GPS_PROVIDER, 48.85, 8f));
        // The "position" event data is a map carrying lat and lng.
        assertEquals(48.85, ((java.util.Map<?, ?>) events("position").get(0)).get("lat"));
        assertEquals("{\"lat\":48.85,\"lng\":2.35}", requests().get(0).body());
        // A worse network fix just after the GPS fix is ignored.
        deliver(service, fix(NETWORK_PROVIDER, 48.86, 40f));
        assertEquals(1, events("position").size());
        // 3 s after a send, a fix far away is pushed to the app but not sent.
        service.lastSendTime = System.currentTimeMillis() - 3_000;
        deliver(service, fix(GPS_PROVIDER, 48.87, 8f));
        assertEquals(2, events("position").size());
        // Still one request, so the 48.87 fix reached the app but not the server.
        assertEquals(1, requests().size());
        // 8 s after a send, it is.
        service.lastSendTime = System.currentTimeMillis() - 8_000;
        deliver(service, fix(GPS_PROVIDER, 48.88, 8f));
        assertEquals(List.of("/api/driver/position", "/api/driver/position"), paths());
    }

    @Test
    public void gpsEventWhenBothProvidersOffThenOneOn() {
        EnLigneService service = start("en_ligne").get();
        // Network stays on, so losing GPS alone sends no "gps" event.
        shadowOf(locations).setProviderEnabled(GPS_PROVIDER, false);
        shadowOf(service.handlerThread.getLooper()).idle();
        assertTrue(events("gps").isEmpty());
        shadowOf(locations).setProviderEnabled(NETWORK_PROVIDER, false);
        shadowOf(service.handlerThread.getLooper()).idle();
        shadowOf(locations).setProviderEnabled(GPS_PROVIDER, true);
        shadowOf(service.handlerThread.getLooper()).idle();
        // false once both are off, then true when one comes back.
        assertEquals(List.of(false, true), events("gps"));
    }

    @Test
    public void locationTurnedOnAfterGoingOnlineIsTracked() throws Exception {
        // Both providers are off before going online, to check the service still tracks a provider
        // switched on later.
        shadowOf(locations).setProviderEnabled(GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(NETWORK_PROVIDER, false);
        EnLigneService service = start("en_ligne").get();
        shadowOf(locations).setProviderEnabled(GPS_PROVIDER, true);
        deliver(service, fix(GPS_PROVIDER, 48.85, 8f));
        assertEquals(List.of("/api/driver/position"), paths());
    }

    @Test
    public void lastFixSentAtStartThenEvery20Seconds() throws Exception {
        // The shadow's last known GPS fix is what the service sends when it starts.
        shadowOf(locations).setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 48.85, 8f));
        EnLigneService service = start("en_ligne").get();
        shadowOf(service.handlerThread.getLooper()).idle();
        assertEquals(List.of("/api/driver/position"), paths());
        // The repeat carries the same fix again, so lastSendTime is moved back 20 s to make it old
        // enough to post.
        service.lastSendTime -= 20_000;
        // Advancing 20 s runs RepeatingTask, which feeds EnLigneService.lastLocation to
        // onLocationChanged and re-posts itself 20 s later.
        shadowOf(service.handlerThread.getLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(List.of("/api/driver/position", "/api/driver/position"), paths());
        // Two "position" events: one at start and one from the repeat.
        assertEquals(2, events("position").size());
    }
}
