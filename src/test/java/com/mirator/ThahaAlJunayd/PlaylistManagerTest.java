package com.mirator.ThahaAlJunayd;

import static com.mirator.ThahaAlJunayd.Audio279108_PlaylistManager.BROADCAST_PREFIX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

/** The playlist manager loads, expands and saves the screen's playlist (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    static final List<String> BUNDLED =
            Arrays.asList("Morning Recitation", "Evening Reflection", "Night Prayer");
    static final String DAY_OLD = "{'id':'x','saved':" + (System.currentTimeMillis() - 86460000L)
            + ",'items':[{'uri':'track_02.wav','title':'Old'}]}";

    final Host host = new Host();
    final List<String> heard = new ArrayList<>();

    public PlaylistManagerTest() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
            filter.addAction(BROADCAST_PREFIX + "PLAYLIST_" + name);
        }
        filter.addAction(BROADCAST_PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(Audio279108_PlaylistManager.EXTRA_KEY_STATUS);
                heard.add(intent.getAction().substring(BROADCAST_PREFIX.length())
                        + (status != null ? " " + status : "") + (spinning() ? " spinning" : ""));
            }
        }, filter);
    }

    MenuItem refresh() {
        return shadowOf(host.controller.get()).getOptionsMenu().findItem(R.id.refresh);
    }

    boolean spinning() {
        return refresh() != null && refresh().getActionView() != null;
    }

    @Test
    public void firstOpenExpandsTheArraysWithTheirTagsAndSaves() throws Exception {
        Host.tags(host.asset("track_01.wav"), "Morning", "Reciter", "Dawn", "2001");
        host.start();

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND spinning",
                "PLAYLIST_EXPANDED spinning", "PLAYLIST_SAVED"), heard);
        assertEquals(BUNDLED, host.titles());
        TextView details = host.rows().getChildAt(0).findViewById(R.id.item_details);
        assertEquals("Reciter, Dawn, 2001", details.getText().toString());
        assertEquals(BUNDLED.size(), host.saved().size());
        assertEquals("Dawn", host.saved().getItem(0).album);
        assertEquals(PlaylistStatus.SAVED, Audio279108_PlaylistManager.readStatus(host.app));
    }
}
