// Stand-in for the Android support library's LocalBroadcastManager: broadcasts stay inside the
// process and are handed to the matching receivers on the main thread.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class LocalBroadcastManager {
    private static final String TAG = "LocalBroadcastManager";
    private static final Object INSTANCE_LOCK = new Object();
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler;
    // Guarded by itself.
    private final List<Registration> registrations = new ArrayList<>();

    // One receiver and filter as registered; dead once unregistered.
    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        volatile boolean dead;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Unlike the support library, whose single instance stays bound to the first application
     * context, this stub replaces the manager whenever the application context changes.
     */
    public static LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        synchronized (INSTANCE_LOCK) {
            // A new application (as in each Robolectric test) gets a new manager.
            if (instance == null || instance.appContext != appContext) {
                instance = new LocalBroadcastManager(appContext);
            }
            return instance;
        }
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // A null receiver or filter is silently ignored here; the support library reads the
        // filter's actions on registration and fails on a null filter.
        if (receiver == null || filter == null) {
            return;
        }
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        if (receiver == null) {
            return;
        }
        synchronized (registrations) {
            Iterator<Registration> it = registrations.iterator();
            while (it.hasNext()) {
                Registration registration = it.next();
                if (registration.receiver == receiver) {
                    registration.dead = true;
                    it.remove();
                }
            }
        }
    }

    public boolean sendBroadcast(final Intent intent) {
        // A null intent returns false here; the support library reads its action at once and
        // throws.
        if (intent == null) {
            return false;
        }
        final String action = intent.getAction();
        final String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        final String scheme = intent.getScheme();
        final Uri data = intent.getData();
        final Set<String> categories = intent.getCategories();

        final List<Registration> matches = new ArrayList<>();
        synchronized (registrations) {
            for (Registration registration : registrations) {
                if (registration.filter.match(action, type, scheme, data, categories, TAG) >= 0) {
                    matches.add(registration);
                }
            }
        }
        if (matches.isEmpty()) {
            return false;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Registration registration : matches) {
                    // Skip a receiver unregistered since the broadcast was sent.
                    if (!registration.dead) {
                        registration.receiver.onReceive(appContext, intent);
                    }
                }
            }
        });
        return true;
    }
}
