package com.soltevo.jalil_palermo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import com.soltevo.jalil_palermo.stubs.StubServer;

import java.io.IOException;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves out: it creates the services that the app starts or
 * binds, delivers the started intents to them, and gives the simulated MediaPlayer a duration
 * for every data source. Everything else is the app's own code.
 */
final class AppHost {
    static final int TRACK_MILLIS = 30000;

    /** The stand-in for the internet servers, started once for all tests. */
    private static StubServer server;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();

    AppHost() {
        startServer();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        bindable(AudioCacheService.class);
        bindable(AudioService.class);
    }

    static synchronized void startServer() {
        if (server == null) {
            try {
                server = StubServer.start(StubServer.port());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static synchronized void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    Application app() {
        return app;
    }

    /**
     * Creates the service now and hands its binder to bindService for its plain intent; the
     * last one made bindable also answers every other bind intent (AudioService's carry actions).
     */
    <S extends Service> S bindable(Class<S> type) {
        S service = service(type);
        Intent intent = new Intent(app, type);
        ComponentName name = new ComponentName(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(intent));
        return service;
    }

    <S extends Service> S service(Class<S> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return type.cast(service);
    }

    /** Delivers every started-service intent, and those that they start in turn, then idles. */
    @SuppressWarnings("unchecked")
    void run() {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<? extends Service> type;
            try {
                type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            if (!IntentService.class.isAssignableFrom(type) && (intent.getAction() == null)) {
                // Robolectric lists every bindService call among the started services too; the
                // app starts its services only with an action.
                continue;
            }
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent)
                        .create().handleIntent().destroy();
            } else {
                service(type).onStartCommand(intent, 0, 1);
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the services, the screen and their background tasks work until done, at most 20 s. */
    void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; (i < 400) && !done.getAsBoolean(); i++) {
            run();
            Thread.sleep(50);
        }
        run();
        assertTrue(done.getAsBoolean());
    }

    /**
     * The cache registry and the broadcast manager are static and outlive a test, with the
     * receivers of earlier tests' services: a test that needs a fresh process starts with this.
     */
    static void freshProcess() {
        AudioCacheService.registerMap("audio_cache.dat", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }
}
