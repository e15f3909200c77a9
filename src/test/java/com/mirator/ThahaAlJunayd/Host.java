package com.mirator.ThahaAlJunayd;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part of Android, which Robolectric leaves out: one instance of each service the
 * app starts or binds, each start intent handed to it, the main looper and the services' threads
 * run; and what the device's media player and tag reader find in a data source.
 */
public class Host {

    /**
     * In milliseconds: 90 seconds per source.
     */
    static final int DURATION = 90000;

    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    ActivityController<Audio279108> controller;
    int startId;

    public Host() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source plays for DURATION ms unless a test says otherwise.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // A bundled track is known by its offset in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset:" + offset);
        // The app's own statics outlive a test; start each one afresh.
        Audio279108_PlaylistManager.setLoadedPlaylist(null);
        // A null map clears each index kept statically, so no test sees another's entries.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Audio279108_cache.dat", null);
        // Binders are registered before any activity starts, so its first bind already finds them.
        bindable(AudioService.class);
        bindable(AudioCacheService.class);
    }

    /** The data source of a bundled track, as the media shadows see it. */
    DataSource asset(String name) throws IOException {
        try (AssetFileDescriptor fd = app.getAssets().openFd("Audio279108/playlist_0/" + name)) {
            return DataSource.toDataSource("asset:" + fd.getStartOffset());
        }
    }

    /** Tells the tag reader what a data source holds. */
    static void tags(DataSource source, String title, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, 7, title);
        ShadowMediaMetadataRetriever.addMetadata(source, 2, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, 1, album);
        ShadowMediaMetadataRetriever.addMetadata(source, 8, year);
    }

    /** Binds go to the audio service, but the cache service's own (an intent with no action). */
    private void bindable(Class<? extends Service> cls) {
        Intent intent = new Intent(app, cls);
        ComponentName name = intent.getComponent();
        // onBind runs once, on the same instance that service() returns, so binds and starts reach
        // one object.
        IBinder binder = service(cls).onBind(intent);
        if (cls == AudioService.class) {
            shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
        } else {
            // Only a bind whose intent equals this one (no action) gets the cache binder; other
            // intents for the cache service are not matched here.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<?> service = services.get(cls);
        if (service == null) {
            // The service is only created here; dispatch() delivers its start commands later.
            service = Robolectric.buildService(cls).create();
            services.put(cls, service);
        }
        return (T) service.get();
    }

    /** Starts the app as the launcher does. */
    Audio279108 start() {
        controller = Robolectric.buildActivity(Audio279108.class).setup();
        settle();
        return controller.get();
    }

    /** Leaves the screen and comes back to it. */
    void restart() {
        controller.pause().stop();
        settle();
        controller.restart().start().resume();
        settle();
    }

    /** Hands each started intent to its service; true when there was one. */
    private boolean dispatch() {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = intentClass(intent);
            // Robolectric records a bind as a start too; the app binds with these, never starts them.
            if ((cls == AudioCacheService.class && intent.getAction() == null)
                    || "com.mirator.ThahaAlJunayd.audio.action.START".equals(intent.getAction())) {
                continue;
            }
            service(cls);
            // Start ids count up from 1 across all services, never reused within a Host.
            services.get(cls).withIntent(intent).startCommand(0, ++startId);
            any = true;
        }
        return any;
    }

    private static Class<? extends Service> intentClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs until the app is quiet: no new start intents and nothing on the main looper. */
    void settle() {
        int quiet = 0;
        // At most 500 rounds of at least 10 ms each. It ends after 5 quiet rounds in a row, about
        // 50 ms. When the app never goes quiet, it returns without failing.
        for (int round = 0; round < 500 && quiet < 5; round++) {
            boolean busy = dispatch();
            // Pending looper work is checked before idle() runs it, so the round counts as busy.
            busy |= !shadowOf(Looper.getMainLooper()).isIdle() || working();
            shadowOf(Looper.getMainLooper()).idle();
            quiet = busy ? 0 : quiet + 1;
            sleep(10);
        }
    }

    /** Whether a service's or a task's thread is at work (not waiting for its next job). */
    private static boolean working() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            Thread.State state = thread.getState();
            // Only RUNNABLE or BLOCKED counts. A worker waiting or sleeping reads as idle, even in
            // the middle of a job.
            if ((name.startsWith("IntentService[") || name.startsWith("AsyncTask #"))
                    && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED)) {
                return true;
            }
        }
        return false;
    }

    /** Runs until the condition holds, failing after ten seconds. */
    void until(String what, BooleanSupplier condition) {
        // Unlike settle(), this ignores worker threads and looks only at the condition. It fails
        // after 10 seconds of wall time.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            dispatch();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(10);
        }
        fail("timed out waiting for " + what);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /** The text of a view of the screen. */
    String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    /** Taps a view of the screen. */
    void click(int id) {
        controller.get().findViewById(id).performClick();
        settle();
    }

    /** Picks an item of the options menu. */
    void option(int id) {
        shadowOf(controller.get()).clickMenuItem(id);
        settle();
    }

    /** The playlist's rows, as laid out on the screen. */
    ViewGroup rows() {
        return (ViewGroup) controller.get().findViewById(R.id.recycler);
    }

    /** The context menu that a long press on a row opens. */
    ContextMenuBuilder menu(int row) {
        // The menu is built directly, the way a long press would fill it, without showing it.
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        rows().getChildAt(row).createContextMenu(menu);
        return menu;
    }

    /** The groups of a row's context menu, in order. */
    List<Integer> groups(int row) {
        List<Integer> groups = new ArrayList<>();
        for (MenuItem item : menu(row).getVisibleItems()) {
            groups.add(item.getGroupId());
        }
        return groups;
    }

    /** Picks the item of a group in a row's context menu. */
    void pick(int row, int group) {
        for (MenuItem item : menu(row).getVisibleItems()) {
            if (item.getGroupId() == group) {
                // Only the first visible item of the group is picked, through the activity's
                // handler, then the app is settled.
                controller.get().onContextItemSelected(item);
                settle();
                return;
            }
        }
        fail("row " + row + " offers no group " + group);
    }

    /** Saves a playlist of these tracks where the playlist manager loads it from. */
    void playlist(AudioItem... items) throws IOException {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The id is the activity's class name; the path is the asset folder that asset() reads
        // bundled tracks from.
        builder.id = Audio279108.class.getName();
        builder.path = "Audio279108/playlist_0";
        builder.items = Arrays.asList(items);
        new Playlist.PlaylistFile(builder.build()).save(app, "Audio279108_playlist.json");
    }

    static AudioItem item(String uri, String title, AudioItem.TrackType type) {
        AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
        builder.uri = uri;
        builder.title = title;
        builder.type = type;
        return builder.build();
    }

    /** Closes the screen and opens it anew. */
    Audio279108 reopen() {
        // Unlike restart(), this destroys the activity, so the screen is built anew.
        controller.pause().stop().destroy();
        settle();
        return start();
    }

    /** Whether an item of the options menu is checked when the menu opens. */
    boolean checked(int id) {
        Menu menu = new MenuBuilder(controller.get());
        // The prepare step runs after the create step, so the checked state is what the user would
        // see.
        controller.get().onCreateOptionsMenu(menu);
        controller.get().onPrepareOptionsMenu(menu);
        return menu.findItem(id).isChecked();
    }

    /** A playlist of the screen's id with this many tracks. */
    Playlist tracks(int count) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = Audio279108.class.getName();
        builder.items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            builder.items.add(item("t" + i + ".wav", "Track " + i, AudioItem.TrackType.AUDIO_FILE));
        }
        return builder.build();
    }

    /** Taps a row of the playlist. */
    void tap(int row) {
        rows().getChildAt(row).performClick();
        settle();
    }

    /** Lets the given time pass on the main looper's clock (the players play on it). */
    void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** Whether a view of the screen is visible. */
    boolean shown(int id) {
        return controller.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Turns the device: the activity is made anew from its saved state. */
    void rotate() {
        controller.recreate();
        settle();
    }

    /**
     * Managed dialogs as Android keeps them (Robolectric's own prepares a dialog only once, never
     * dismisses a removed one and forgets them on a rotation): use with @Config(shadows = ...).
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // A direct reflector calls Activity's real method, not this shadow, so Android's
            // managed-dialog code runs.
            return reflector(Direct.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Direct.class, realActivity).removeDialog(id);
        }

        @ForType(value = Activity.class, direct = true)
        interface Direct {
            boolean showDialog(int id, Bundle args);

            void removeDialog(int id);
        }
    }

    /** Writes the playlist file that the manager loads (' stands for "). */
    void playlistText(String json) throws IOException {
        Files.write(new File(app.getFilesDir(), "Audio279108_playlist.json").toPath(),
                json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    /** The playlist that the manager saved last. */
    Playlist saved() throws IOException {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "Audio279108_playlist.json");
        return new Playlist(file, app);
    }

    /** The titles of the playlist's rows. */
    List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int row = 0; row < rows().getChildCount(); row++) {
            View title = rows().getChildAt(row).findViewById(R.id.item_title);
            titles.add(((TextView) title).getText().toString());
        }
        return titles;
    }

    /** An item of the options menu that the window holds; null when the screen removed it. */
    MenuItem menuItem(int id) {
        // The false argument asks for an existing panel only; a panel that was never opened makes
        // this fail.
        Object panel = ReflectionHelpers.callInstanceMethod(controller.get().getWindow(),
                "getPanelState", ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL),
                ClassParameter.from(boolean.class, false));
        return ReflectionHelpers.<Menu>getField(panel, "menu").findItem(id);
    }

    /** Answers the latest dialog with this button; returns the dialog's message. */
    String dialog(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is read before the click, since the click may dismiss the dialog.
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(button).performClick();
        settle();
        return message;
    }

    /** Records the app's local broadcasts of these actions as entry() tells them (null: not at all). */
    <T> List<T> listen(Function<Intent, T> entry, String... actions) {
        List<T> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An IntentFilter matches only when it holds every category of the intent; this lets
        // broadcasts carrying the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // LocalBroadcastManager delivers on the main looper, so entries appear only after
                // that looper runs.
                T said = entry.apply(intent);
                if (said != null) {
                    heard.add(said);
                }
            }
        }, filter);
        return heard;
    }

    /** A web server on this machine; answer() gives it its pages. */
    static HttpServer server() throws IOException {
        // Port 0 binds any free port; a backlog of 0 leaves the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        return server;
    }

    static String answer(HttpServer server, String path, int status, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // A length of 0 would make HttpServer send a chunked body, and -1 means no body. An
            // empty body is therefore sent chunked.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // The URL carries the port actually bound, read back from the server.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
