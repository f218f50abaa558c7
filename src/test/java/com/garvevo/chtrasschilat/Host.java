package com.garvevo.chtrasschilat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part (GUIDE.md "The host"): Android runs the services the app binds and starts;
 * Robolectric only records them, so this hands them on as Android would.
 */
final class Host {
    private static Application app;
    private static final Map<Class<?>, Service> running = new HashMap<>();
    private static Intent[] bindIntents = {new Intent("none"), new Intent("none")};

    /** The running instance of a (non-intent) service, created on first use. */
    static <T extends Service> T service(Class<T> type) {
        if (app != RuntimeEnvironment.getApplication()) {
            app = RuntimeEnvironment.getApplication();
            running.clear();
        }
        Service service = running.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            running.put(type, service);
        }
        return type.cast(service);
    }

    /** Registers the real binders of the services the player screen binds. */
    static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent audio = new Intent("com.garvevo.chtrasschilat.audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audio, audio.getComponent(), service(AudioService.class).onBind(audio));
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(), service(AudioCacheService.class).onBind(cache));
        bindIntents = new Intent[] {audio, cache};
    }

    /**
     * Delivers every started service intent, and the broadcasts they send, until none is left.
     * Robolectric records bindService calls as started too; Android only binds those.
     */
    static void run() {
        Intent intent;
        idle();
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (bindIntents[0].filterEquals(intent) || bindIntents[1].filterEquals(intent)) {
                continue;
            }
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                if (IntentService.class.isAssignableFrom(type)) {
                    Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
                } else {
                    service(type).onStartCommand(intent, 0, 1);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the host until the condition holds, for work that other threads finish. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            run();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
