package com.rennono.LoveBirdSounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the host's part of running the app under Robolectric: it makes the services the app binds
 * and starts, hands each its started intents, and runs the main thread and the services' worker
 * threads until nothing is left to do. Robolectric's MediaPlayer stands in for the device's
 * decoder: every source plays for one second, as the shipped clips do.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    ActivityController<Audio114977> controller;
    private int startId;

    AppHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                cacheIntent.getComponent(), service(AudioCacheService.class).onBind(cacheIntent));
        Intent playerIntent = new Intent(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(playerIntent.getComponent(),
                service(AudioService.class).onBind(playerIntent));
    }

    /**
     * Robolectric lists the intents of bindService among the started ones; the app binds with these
     * two and never starts with them, so they go to no onStartCommand.
     */
    private boolean isBindOnly(Intent intent) {
        return intent.filterEquals(new Intent(app, AudioCacheService.class)) || intent.filterEquals(
                new Intent("com.sampledev.LoveBirdSounds.audio.action.START", null, app, AudioService.class));
    }

    /** Starts the app's screen as the launcher does, and lets it settle. */
    Audio114977 start() {
        controller = Robolectric.buildActivity(Audio114977.class).setup();
        run();
        return controller.get();
    }

    /** The running instance of a service, made on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create();
            services.put(type.getName(), service);
        }
        return (T) service.get();
    }

    /** Delivers started intents and runs all threads until the app is still. */
    void run() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null && !isBindOnly(intent)) {
                try {
                    service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.get(intent.getComponent().getClassName()).withIntent(intent)
                        .startCommand(0, ++startId);
            } else if (intent == null) {
                idleWorkers();
                if (shadowOf(Looper.getMainLooper()).isIdle() && shadowOf(app).peekNextStartedService() == null) {
                    return;
                }
            }
        }
    }

    /** Waits for the queued services' worker threads to finish what they were given. */
    private void idleWorkers() {
        for (ServiceController<? extends Service> service : services.values()) {
            if (service.get() instanceof IntentService) {
                shadowOf(worker((IntentService) service.get())).idle();
            }
        }
    }

    /** The worker thread's looper of a queued service. */
    static Looper worker(IntentService service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
