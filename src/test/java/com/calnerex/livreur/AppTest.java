package com.calnerex.livreur;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;
import unnamed.ApiClient;
import unnamed.EventBridge;
import unnamed.OfferRegistry;
import unnamed.Session;

/** Logged in against the tests' own API server; the app's events are collected by its sink. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected ApiServer api;
    protected final List<Map<?, ?>> events = new ArrayList<>();

    @Before
    public void logIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        api = new ApiServer(0);
        Session.putString(app, "api_url", api.url());
        Session.putString(app, "api_token", "jeton-test");
        EventBridge.sink = result -> events.add((Map<?, ?>) result);
        EventBridge.inForeground = false;
        EnLigneService.running = false;
        EnLigneService.lastLocation = null;
        synchronized (OfferRegistry.lock) {
            OfferRegistry.offers.clear();
        }
    }

    @After
    public void stopServer() {
        EventBridge.sink = null;
        api.http.stop(0);
    }

    /** The data of each event of that type delivered so far, in order. */
    protected List<Object> events(String type) {
        shadowOf(Looper.getMainLooper()).idle();
        List<Object> data = new ArrayList<>();
        for (Map<?, ?> event : events) if (type.equals(event.get("type"))) data.add(event.get("data"));
        return data;
    }

    /** The requests the server got once every queued server call has ended. */
    protected List<ApiServer.Request> requests() throws Exception {
        ApiClient.executor.submit(() -> { }).get();
        return api.requests;
    }
}
