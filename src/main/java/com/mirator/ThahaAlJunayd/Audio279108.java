/*
 * Shows a playlist of audio tracks with transport, seek, shuffle and repeat controls, and plays
 * them through a bound AudioService while a bound AudioCacheService tracks downloaded copies. The
 * playlist is either built at once from four parallel string-array resources or requested from
 * Audio279108_PlaylistManager, which answers later by local broadcast. Service callbacks,
 * broadcast receivers and user input all act on the shared fields playlist, audioService and
 * audioCacheService, and refreshPlaybackUi redraws the controls from service state after each
 * change. Binding and receiver registration happen in onStart and are undone in onStop, so most
 * paths test these fields for null first.
 */
package com.mirator.ThahaAlJunayd;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as click listener for its own control buttons and as the playlist adapter's item-click
 * and long-click listener. A tap plays a track through onItemClick, and a long press builds the
 * per-track context menu in onCreateItemContextMenu, whose choices come back through
 * onContextItemSelected.
 */
public class Audio279108 extends AndromoActivity implements
    View.OnClickListener, PlaylistAdapter.OnItemClickListener,
    PlaylistAdapter.OnItemLongClickListener {

  private static boolean initialized = true;

  // Helper class for making decisions on backward navigation.
  private static AndromoActivity.NavigationHelper activityHelper =
      new AndromoActivity.NavigationHelper();

  /**
   * Runs each time the options menu is about to show, so the check marks in the shuffle and repeat
   * submenus follow the latest mode even after a toolbar icon changed it. The modes come from
   * getShuffleMode and getRepeatMode, which read shared preferences first. Each lookup is
   * null-checked because the menu resource may lack a submenu or an item.
   */
  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    // View -> Shuffle Mode
    MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);

    if (modeMenu != null) {
      final SubMenu subMenu = modeMenu.getSubMenu();

      if (subMenu != null) {
        // Only SEQUENTIAL maps to the "off" item; any other shuffle mode checks the "on" item.
        int selectedItemId =
            (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem modeItem = subMenu.findItem(selectedItemId);

        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }

    // View -> Repeat Mode
    modeMenu = menu.findItem(R.id.repeat_mode);

    if (modeMenu != null) {
      final SubMenu subMenu = modeMenu.getSubMenu();

      if (subMenu != null) {
        int selectedItemId;
        Playlist.RepeatMode repeatMode = getRepeatMode();

        // An unrecognised repeat mode shares the OFF branch and checks the "off" item.
        switch (repeatMode) {
          case ONE_TRACK:
            selectedItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            selectedItemId = R.id.repeat_mode_all;
            break;
          case OFF:
          default:
            selectedItemId = R.id.repeat_mode_off;
            break;
        }

        MenuItem modeItem = subMenu.findItem(selectedItemId);

        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Builds the analytics event key: lower-casing "Audio" and appending the suffix gives
   * "audio_event".
   */
  private static String getEventKey() {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio279108_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The base activity uses these class names when deciding where up navigation leads.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * -1 marks the value as not read yet; onCreate fills it once from the app theme, and the share
   * paths pass it when asking for the app title.
   */
  int defaultThemeColor = -1;

  @Override
  protected boolean isParentReachable() {
    // Whether up navigation is offered is decided by the shared static helper for this activity,
    // with the style argument passed through unchanged.
    return activityHelper.canNavigateUp(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Cached views are looked up lazily by the setters that use them; onStop clears trackTitleView
   * and seekBar so they are found again, and a null trackTitleView also tells refreshPlaybackUi to
   * rewrite the title.
   */
  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Root of the track-details dialog's content, inflated in onCreateDialog and read by
   * onPrepareDialog and onSaveInstanceState.
   */
  private View trackInfoView;
  /**
   * Vertical scroll offset of the details dialog's scroll view: captured in onSaveInstanceState,
   * restored by a posted scrollTo in onPrepareDialog, and reset to 0 whenever new details are
   * filled in.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are what dialog 2 shows; showTrackInfo or the file metadata callback
   * fill them, and the saved instance state carries them across recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  /**
   * Multi-line server status text built in showTrackInfo for live streams; an empty string hides
   * its section of the dialog.
   */
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Kept so saveScrollPosition and restoreScrollPosition can read and set the first visible row.
   */
  protected LinearLayoutManager layoutManager;

  /** The menu item that is animated when refreshing */
  private MenuItem refreshMenuItem = null;

  /** If true, indicates that the start animation is pending */
  private boolean startProgressPending = false;

  /** If true, show the refresh action. */
  private boolean refreshActionPending = false;

  /** If true, playlist can be expanded. */
  private boolean playlistExpandable;

  /** If true, the first track is played once the playlist is ready. */
  private boolean pendingPlaylistRefresh;

  /** If true, a retained instance is being saved. */
  private boolean retainingInstance;

  // If true, the track information is showing
  boolean showingTrackInfo;

  // The play list
  protected RecyclerView recyclerView;
  /**
   * Null until built in onCreate or delivered by the playlist manager; on service connection it
   * may be replaced by the service's own object when both describe the same playlist, after which
   * index changes made by either side are seen by both.
   */
  private Playlist playlist;

  // If true, the service is bound
  private boolean serviceBound = false;

  // If true, service binding has been requested
  private boolean serviceBindRequested = false;

  // If >= 0, play this track when the playlist is ready.
  private int autoPlayTrack = -1;

  // The audio service
  private AudioService audioService;

  // Broadcast manager and receivers
  private LocalBroadcastManager broadcastManager;
  /**
   * A non-null receiver field means the receiver is registered: onStart creates and registers each
   * one, and onStop unregisters it and sets the field back to null, which lets the next onStart
   * register a fresh one.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;

  /** Defines callbacks for services binding, passed to bindService() */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    // Runs when the bind from onStart or playTrack completes. The binder is cast to LocalBinder
    // and its service reference read; that reference can yield null, which is why each later step
    // tests audioService again. The controls are then redrawn, the local and service playlists
    // reconciled, any requested autoplay carried out, and the mode icons refreshed.
    @Override
    public final void onServiceConnected(final ComponentName className,
        final IBinder service) {
      // We've bound to the service, cast the IBinder and get the service instance
      audioService =
          (AudioService) ((LocalBinder) service).serviceReference.get();
      // Set before the redraw so playTrack can tell a finished binding from one still pending.
      serviceBound = true;

      // Update the UI if the service is already playing the current playlist.
      refreshPlaybackUi();

      // When the service is already paused on this playlist the time display resumes blinking,
      // since the Paused broadcast that normally starts it may have been sent while the receivers
      // were unregistered after onStop.
      if ((audioService != null) && isCurrentPlaylistPlaying() &&
          (audioService.getState() == AudioService.PlaybackState.Paused)) {
        if (blinkController != null) {
          // Restart blinking time display while paused after delay.
          blinkController.requestStart();
        }
      }

      // Three cases: a service with no playlist or an empty one is given ours; a service already
      // holding the same playlist lends its object to this activity and to the adapter; a service
      // playing some other non-empty playlist is left alone.
      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();

        if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
          // The service object was shutdown; start it with current settings.
          audioService.setPlaylist(playlist);
          // The start position and auto-resume flag are reset the same way wherever this activity
          // hands the service a playlist.
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        } else {
          // Only replace a non-empty service object.
          if (playlist.isSamePlaylist(servicePlaylist)) {
            // Same playlist
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // The adapter is pointed at the same object so the list draws from the service's copy,
            // including its current index.
            PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }

        // A track index from the launching intent wins over the fresh-playlist rule, and both
        // markers are cleared so the start happens only once. Example: AutoPlayTrack 3 plays index
        // 3 even when pendingPlaylistRefresh is also true.
        if (autoPlayTrack >= 0) {
          // Request to play the specified track.
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingPlaylistRefresh = false;
        } else if (pendingPlaylistRefresh) {
          // Freshly loaded playlists require starting from the first track.
          playTrack(0);
          pendingPlaylistRefresh = false;
        }
      }

      // Icons are redrawn here because getShuffleMode and getRepeatMode can now fall back to the
      // service's modes.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(final ComponentName className) {
      // Only the flag is cleared; the audioService field keeps its reference until onDestroy sets
      // it to null.
      serviceBound = false;
    }
  };

  // Audio cache service
  private AudioCacheService audioCacheService;
  /**
   * True from the cache service connecting until onStop or a disconnect.
   */
  private boolean cacheServiceBound;

  /**
   * Dropped together with the cache connection in onServiceDisconnected.
   */
  private CacheRequest pendingCacheRequest;

  /**
   * Background pass that brings each playlist item's cache record in line with the files on
   * external storage and, when the service plays this playlist, with the playback state.
   * doInBackground returns a Boolean that is true when any record changed, and onPostExecute then
   * redraws the list. A new task starts each time the cache service connects, and onStop cancels
   * it.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be assigned before execute, since doInBackground reaches the playlist and both services
     * only through this reference.
     */
    Audio279108 activity;

    @Override
    protected final Object doInBackground(final Object... params) {
      // Set by each branch that changes a record, so the list is redrawn only when something
      // changed.
      boolean result = false;

      if ((activity.playlist != null) && (activity.audioCacheService != null)) {
        // Storage counts as readable when mounted read-write or read-only; otherwise every file
        // check below fails, and cached items are unmarked as if their files were gone.
        String state = Environment.getExternalStorageState();
        boolean externalStorageReadable = (Environment.MEDIA_MOUNTED.equals(
            state) ||
            Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
        // Read once per pass; queued items start downloading only if the network was available at
        // the start.
        boolean networkConnected = NetworkPolicy.isNetworkAvailable();
        AudioItem currentItem;

        // With the audio service connected the pass also compares each item with the one being
        // played and mirrors its play state.
        if (activity.audioService != null) {
          // True when this activity's playlist is the one the service holds; with another playlist
          // no item here is treated as current.
          boolean isListening = activity.playlist.isSamePlaylist(
              activity.audioService.getPlaylist());

          if (isListening) {
            currentItem = activity.audioService.getCurrentItem();
          } else {
            // For another playlist a placeholder item takes the place of the current item.
            currentItem = AudioItem.empty();
          }

          int numItems = activity.playlist.size();

          for (int index = 0; index < numItems; index++) {
            // Checking on each item lets the cancel in onStop end a long pass early.
            if (isCancelled()) break;

            AudioItem item = activity.playlist.getItem(index);

            if (item != null) {
              String uri = item.uri;
              boolean isCurrentItem = false;

              // The current item is matched by URI after normalizeUri on both sides, ignoring
              // case; a null URI on either side means no match.
              if ((currentItem != null) && (item.uri != null) &&
                  (currentItem.uri != null)) {
                isCurrentItem = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(
                    AudioItem.normalizeUri(currentItem.uri));
              }

              // Items without a cache record skip the reconciliation and go straight to the
              // play-state update below.
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem entry = activity.audioCacheService.getItem(uri);

                // An entry flagged as cached is unmarked when its file name is null or empty,
                // storage is unreadable, or no file exists at the path getFilePath builds.
                if (entry.cached) {
                  boolean fileAvailable = (externalStorageReadable &&
                      (activity.audioCacheService != null) &&
                      (entry.fileName != null) && (entry.fileName.length() > 0) &&
                      (new File(activity.audioCacheService.getFilePath(
                          entry.fileName)).exists()));

                  if (!fileAvailable) {
                    // The user removed the file from the cache directory.
                    activity.audioCacheService.markItem(uri, false);
                    result = true;
                  }
                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                  // A DOWNLOADED entry not flagged as cached is re-marked when its file is present
                  // and reset to NONE when it is not; both outcomes count as a change.
                  boolean fileAvailable = (externalStorageReadable &&
                      (activity.audioCacheService != null) &&
                      (entry.fileName != null) && (entry.fileName.length() > 0) &&
                      (new File(activity.audioCacheService.getFilePath(
                          entry.fileName)).exists()));

                  if (fileAvailable) {
                    // The user added the file back to the cache directory.
                    activity.audioCacheService.markItem(uri, true);
                  } else {
                    // The user removed the file from the cache directory.
                    activity.audioCacheService.setItemState(uri,
                        CacheItem.CacheState.NONE);
                  }

                  result = true;
                }

                // Queued entries start downloading, and entries still showing PLAYING or STREAMING
                // are set to STOPPED once they are no longer the service's current item.
                CacheItem.CacheState entryState = entry.state;

                // Download if the network is available.
                if (networkConnected && (entryState == CacheItem.CacheState.QUEUED)) {
                  // Live streams and items that are not downloadable stay queued.
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    // The file can be downloaded.
                    activity.audioCacheService.downloadFile(item.uri);
                  }
                } else if (((entryState == CacheItem.CacheState.PLAYING) ||
                    (entryState == CacheItem.CacheState.STREAMING)) &&
                    (!isListening || !isCurrentItem)) {
                  // The item is no longer being played.
                  activity.audioCacheService.
                      setItemState(uri, CacheItem.CacheState.STOPPED);
                  result = true;
                }
              }

              // The current item's state follows the service: STREAMING or PLAYING while playing,
              // PAUSED while paused; in any other service state it is left unchanged. This runs
              // whether or not the item had a cache record.
              if (isListening && isCurrentItem) {
                // Update cache state
                if (activity.audioService.isPlaying()) {
                  CacheItem.CacheState newState =
                      activity.audioService.isStreaming() ?
                          CacheItem.CacheState.STREAMING :
                          CacheItem.CacheState.PLAYING;
                  activity.audioCacheService.setItemState(uri, newState);
                  result = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemState(uri,
                      CacheItem.CacheState.PAUSED);
                  result = true;
                }
              }
            }
          }
        } else {
          // Without the service only the file checks run; no downloads start and no play states
          // change, because nothing tells which item is current.
          int numItems = activity.playlist.size();

          for (int index = 0; index < numItems; index++) {
            if (isCancelled()) break;

            AudioItem item = activity.playlist.getItem(index);

            if (item != null) {
              String uri = item.uri;

              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem entry = activity.audioCacheService.getItem(uri);

                if (entry.cached) {
                  boolean fileAvailable = (externalStorageReadable &&
                      (activity.audioCacheService != null) &&
                      (entry.fileName != null) && (entry.fileName.length() > 0) &&
                      (new File(activity.audioCacheService.getFilePath(
                          entry.fileName)).exists()));

                  if (!fileAvailable) {
                    // The user removed the file from the cache directory.
                    activity.audioCacheService.markItem(uri, false);
                    result = true;
                  }
                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileAvailable = (externalStorageReadable &&
                      (activity.audioCacheService != null) &&
                      (entry.fileName != null) && (entry.fileName.length() > 0) &&
                      (new File(activity.audioCacheService.getFilePath(
                          entry.fileName)).exists()));

                  if (fileAvailable) {
                    // The user added the file back to the cache directory.
                    activity.audioCacheService.markItem(uri, true);
                  } else {
                    // The user removed the file from the cache directory.
                    activity.audioCacheService.setItemState(uri,
                        CacheItem.CacheState.NONE);
                  }

                  result = true;
                }
              }
            }
          }
        }
      }

      return result;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(final Object result) {
      // doInBackground returns an autoboxed boolean on every path, so this cast holds.
      boolean refreshView = ((Boolean) result).booleanValue();

      // Nothing is redrawn after a cancel, when no record changed, or when the list view is gone.
      if (!isCancelled() && refreshView && (activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * One task per cache connection; onStop cancels it and drops the reference.
   */
  private CacheSyncTask cacheSyncTask;

  /** Defines callbacks for service binding, passed to bindService() */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    // Switches the cache service to the shared cache file, asks the loader service to merge this
    // activity's own cache file into it, then starts a CacheSyncTask to reconcile the playlist
    // against the result.
    @Override
    public final void onServiceConnected(final ComponentName className,
        final IBinder service) {
      // We've bound to the service, cast the IBinder and get the service instance
      audioCacheService =
          (AudioCacheService) ((LocalBinder) service).serviceReference.get();
      cacheServiceBound = true;

      // Load the shared cache.
      AudioCacheService cacheService = audioCacheService;

      if ("audio_cache.dat".length() > 0) {
        // A loaded cache whose file name is null or empty is switched with the flag set to true;
        // one with a name is first saved under that name and its map unregistered, then switched
        // with false; with no cache loaded the switch also passes false. When the shared file is
        // already current nothing changes.
        if (cacheService.cache != null) {
          if (!"audio_cache.dat".equals(cacheService.currentFilename)) {
            if ((cacheService.currentFilename == null) ||
                (cacheService.currentFilename.length() <= 0)) {
              cacheService.switchCache("audio_cache.dat", true);
            } else {
              cacheService.saveCache(cacheService.currentFilename);
              AudioCacheService.registerCacheMap(cacheService.currentFilename, null);
              cacheService.switchCache("audio_cache.dat", false);
            }
          }
        } else {
          cacheService.switchCache("audio_cache.dat", false);
        }
      }

      // Merge this activity's cache into the shared cache.
      if (("Audio279108_cache.dat".length() > 0) &&
          !AudioCacheService.isNotFound(cacheService, "Audio279108_cache.dat") &&
          !"Audio279108_cache.dat".equals(cacheService.currentFilename)) {
        // The merge runs in AudioCacheLoader, started through the cache service's context with a
        // flag asking it to delete the per-activity file afterwards; it is skipped when that file
        // is reported not found or is already the current cache.
        Intent intent = new Intent(cacheService, AudioCacheLoader.class);
        intent.putExtra("com.example.audioapp.extra.FILENAME",
            "Audio279108_cache.dat");
        intent.putExtra("com.example.audioapp.extra.MERGE_AND_DELETE",
            true);
        cacheService.startService(intent);
      }

      // Bring the cache states of the playlist up to date.
      cacheSyncTask = new CacheSyncTask();
      // The task is created after the cache switch so it reconciles against the shared cache, and
      // its activity reference is set before execute as doInBackground requires.
      cacheSyncTask.activity = Audio279108.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName className) {
      // Any pending cache request is dropped along with the connection.
      cacheServiceBound = false;
      pendingCacheRequest = null;
    }
  };

  // Handler for delayed UI updates.
  private final Handler handler = new Handler();

  // Blinking display of the current time.
  private BlinkController blinkController = new BlinkController(new Runnable() {
    // Each tick flips the current-time view between visible and invisible, so the time blinks
    // while playback is paused; resetBlinkingText stops the controller and leaves the view
    // visible.
    @Override
    public final void run() {
      if (currentTimeView != null) {
        // Example: with blinkVisible false the tick hides the view and sets blinkVisible to true;
        // the next tick shows it and sets it back to false.
        boolean isVisible = blinkVisible;

        currentTimeView.setVisibility(isVisible ? View.VISIBLE :
            View.INVISIBLE);
        blinkVisible = !isVisible;
      }
    }
  });

  // Visibility state
  private boolean blinkVisible = false;

  // If true, ringtone options are available.
  private boolean ringtoneEnabled = true;

  // If true, notification sound options are available.
  private boolean notificationEnabled = true;

  // If true, alarm options are available.
  private boolean alarmEnabled = true;

  // If true, share options are available in the context menu.
  private boolean shareEnabled = true;

  // If true, share option is available in this activity's options menu.
  private boolean shareMenuEnabled = true;

  // The current display rotation
  private int displayRotation = -1;

  // The icons' primary color
  private int primaryColor = -536870913;

  // The icons' secondary color
  private int secondaryColor = -536870913;

  // Toolbar color
  private int toolbarColor;

  // Current player type
  private PlayerType playerType = PlayerType.STREAM;

  // Convenience field to avoid frequent calls to getString()
  private String statusText;

  // Display popup messages
  private Toast toast = null;

  // The current metadata background task
  MetadataTask metadataTask;

  // The item whose track information is being fetched.
  AudioItem pendingItem;

  // URI whose HTML was deemed to be bad.
  volatile String lastBadHtml;

  /**
   * Last step of the sound-setting flow: request codes 1, 2 and 3 stand for ringtone, notification
   * and alarm, and a grant starts SetRingtoneService for the track held in pendingTrackIndex.
   * Other codes go to the base class. Both pending fields are reset afterwards whatever the
   * outcome, including a denial.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case PERMISSIONS_REQUEST_RINGTONE: {
        // An empty grantResults array, which the platform delivers when the prompt is interrupted,
        // counts as a denial.
        if (grantResults.length > 0 && (grantResults[0] ==
            PackageManager.PERMISSION_GRANTED)) {
          startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case PERMISSIONS_REQUEST_NOTIFICATION_SOUND: {
        if (grantResults.length > 0 && (grantResults[0] ==
            PackageManager.PERMISSION_GRANTED)) {
          startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case PERMISSIONS_REQUEST_ALARM_SOUND: {
        if (grantResults.length > 0 && (grantResults[0] ==
            PackageManager.PERMISSION_GRANTED)) {
          startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // The reset runs for every request code, including those handed to the base class.
    pendingPermissionRequest = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Returns from the system write-settings screen opened by requestWriteSettingsPermission. When
   * the app may now write settings, the storage-permission step continues with the saved request
   * code and track; otherwise the pending request is abandoned.
   */
  @Override
  public void onActivityResult(final int requestCode, final int resultCode,
      final Intent data) {
    switch (requestCode) {
      case PERMISSIONS_REQUEST_WRITE_SETTINGS: {
        if (canWriteSettings()) {
          // Both values must still be set; -1 in either means the request was already cleared.
          if ((pendingPermissionRequest != -1) &&
              (pendingTrackIndex != -1)) {
            setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
          }
        } else {
          pendingPermissionRequest = -1;
          pendingTrackIndex = -1;
        }
        break;
      }
    }

    // Every result, handled here or not, still reaches the base class.
    super.onActivityResult(requestCode, resultCode, data);
  }

  // The pendingTrackIndex is -1 if no setSound request is pending.
  private int pendingPermissionRequest = -1;
  /**
   * pendingPermissionRequest holds one of the request codes 1 to 3 and pendingTrackIndex the
   * playlist index, carried across the asynchronous settings screen and permission prompts.
   */
  private int pendingTrackIndex = -1;

  /**
   * Second step of setting a sound, reached once the app may write system settings. It stores the
   * request so later callbacks can resume it, then either asks for external-storage write
   * permission, first showing an explanation when the platform recommends one, or, with the
   * permission already held, starts SetRingtoneService at once and clears the pending state.
   */
  private void setSoundWithPermission(int requestCode, final int index) {
    pendingPermissionRequest = requestCode;
    pendingTrackIndex = index;

    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response! After the user
        // sees the explanation, try again to request the permission.
        DialogInterface.OnClickListener buttonListener =
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(final DialogInterface dialog,
                  final int which) {
                // Only Yes goes on to request the permission and returns with the pending request
                // kept; No, the neutral button and cancelling all clear it.
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // Yes button clicked
                    ActivityCompat.requestPermissions(Audio279108.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionRequest);
                    return;

                  case DialogInterface.BUTTON_NEGATIVE:
                    break;

                  case DialogInterface.BUTTON_NEUTRAL:
                    break;
                }

                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
              }
            };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(final DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
              }
            };

        // The dialog's listeners decide what happens next, so nothing after this call waits for
        // the user.
        showConfirmDialog(getString(
            R.string.file_save_permission_request), buttonListener,
            cancelListener);
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    } else {
      // Maps request codes to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3
      // to TYPE_ALARM; any other code starts nothing.
      switch (requestCode) {
        case PERMISSIONS_REQUEST_RINGTONE:
          startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
          startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case PERMISSIONS_REQUEST_ALARM_SOUND:
          startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }

      pendingPermissionRequest = -1;
      pendingTrackIndex = -1;
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Dispatches the control buttons by view id. Play, pause and stop need a connected service and
   * otherwise do nothing; previous and next drive the service when it holds this playlist, and
   * otherwise only move the local selection.
   */
  @Override
  public void onClick(final View view) {
    if (view != null) {
      int buttonId = view.getId();

      if (buttonId == R.id.play) {
        if (audioService != null) {
          // Play hands the local playlist to the service and starts playback at the playlist's
          // current index, or index 0 when there is no playlist.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent intent =
              new Intent(audioService.getPlayAction(), null, Audio279108.this,
                  audioService.getClass());
          intent.putExtra("com.mirator.ThahaAlJunayd.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mirator.ThahaAlJunayd.extra.PLAYER_TYPE", 0);
          startService(intent);

          getEventKey();
          getActivityTitleForAnalytics();
        }
      } else if (buttonId == R.id.pause) {
        if (audioService != null) {
          Intent intent =
              new Intent(audioService.getPauseAction(), null, Audio279108.this,
                  audioService.getClass());
          startService(intent);
        }
      } else if (buttonId == R.id.stop) {
        if (audioService != null) {
          Intent intent =
              new Intent(audioService.getStopAction(), null, Audio279108.this,
                  audioService.getClass());
          startService(intent);
        }
      } else if (buttonId == R.id.prev) {
        // Previous and next go to the service only when it holds this playlist; otherwise the
        // local index moves and the list is redrawn to show the new selection, without starting
        // playback.
        if (isCurrentPlaylistPlaying()) {
          Intent intent =
              new Intent(audioService.getPreviousAction(), null, Audio279108.this,
                  audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Audio279108.this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        }
      } else if (buttonId == R.id.next) {
        if (isCurrentPlaylistPlaying()) {
          Intent intent =
              new Intent(audioService.getNextAction(), null, Audio279108.this,
                  audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Audio279108.this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        }
      } else if (buttonId == R.id.indicator_shuffle) {
        // The shuffle button toggles between SEQUENTIAL and SHUFFLE, and applyShuffleMode shows
        // the matching message.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        } else {
          applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      } else if (buttonId == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();

        // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
        // naming the new mode.
        switch (repeatMode) {
          case OFF:
            applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            applyRepeatMode(Playlist.RepeatMode.OFF,
                getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Sets up the controls and the playlist view, restores the track-details state, then obtains a
   * playlist: from the playlist manager when the playlist is expandable, or built at once from
   * resources when it is not. Services are not touched here; onStart binds them, so an autoplay
   * request from the intent waits in autoPlayTrack until the service connects or the playlist
   * arrives.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Create the broadcast manager.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio279108_activity_title);

    ViewStub viewStub =
        findViewById(R.id.music_controls);

    // The stub is replaced by the music controls layout; with NO_ID as inflated id the inflated
    // root keeps its own id instead of taking the stub's.
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      viewStub.setInflatedId(View.NO_ID);

      // Replace viewStub with the layout resource.
      View musicControlsView = viewStub.inflate();

      // If inflation yields no view the stub is hidden so it takes no space.
      if (musicControlsView == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    // The play and pause buttons may already be cached by updatePlayPauseButtons; only missing
    // ones are looked up.
    if (playButton == null) {
      playButton =
          findViewById(R.id.play);
    }

    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton =
          findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton =
        findViewById(R.id.prev);

    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton =
        findViewById(R.id.next);

    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton =
        findViewById(R.id.indicator_shuffle);

    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton =
        findViewById(R.id.indicator_repeat);

    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // Initialize the playlist view
    recyclerView = findViewById(R.id.recycler);
    // recyclerView is used without a null check here and in several later methods, so the layout
    // must contain R.id.recycler.
    recyclerView.setHasFixedSize(true);

    // Use the standard linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Read once per instance; later share actions reuse the value.
    if (defaultThemeColor == -1) {
      defaultThemeColor = AppThemeHelper.getThemeColor(this);
    }

    // True if track information is showing or being fetched.
    boolean trackInfoRequested;

    // Restores dialog, title and refresh-menu state under the same keys onSaveInstanceState
    // writes.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // trackInfoRequested starts as whether the details dialog was showing and also becomes true
      // when a fetch was in progress; it changes the maximum age sent with the playlist load
      // below.
      trackInfoRequested = showingTrackInfo;

      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

      if (pendingItem != null) {
        trackInfoRequested = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription =
          savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");

      // Restoring the title through setTrackTitle also looks up the title view again.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressPending =
          savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshActionPending =
          savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable =
          savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoRequested = false;
    }

    Intent intent = getIntent();

    if (intent != null) {
      // A missing extra reads as -1, which means no autoplay.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    pendingPlaylistRefresh = false;

    // When the manager is already loading or expanding this playlist, no new request is sent; its
    // broadcast will deliver the playlist.
    if (!Audio279108_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this);

      if (playlistExpandable) {
        // Makes onCreateOptionsMenu keep the refresh action.
        refreshActionPending = true;   // Playlist can be expanded.

        // Load the playlist; the broadcast receiver expands it if it
        // could not be loaded.
        Intent loadIntent =
            new Intent("com.mirator.ThahaAlJunayd.Audio279108.PlaylistManager.action.LOAD", null,
                this,
                Audio279108_PlaylistManager.class);
        loadIntent.putExtra("com.mirator.ThahaAlJunayd.PlaylistManager.extra.FILENAME",
            "Audio279108_playlist.json");

        // Maximum playlist age in milliseconds sent to the manager: 86400000, that is 24 hours,
        // normally, but 0 when track details were showing or being fetched before recreation.
        long maxAge = !showingTrackInfo && !trackInfoRequested ? 86400000L : 0L;

        loadIntent.putExtra(
            "com.mirator.ThahaAlJunayd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
        // receiver expand the playlist instead.
        this.startService(loadIntent);
      } else {
        // Display the default playlist
        Playlist.PlaylistBuilder builder =
            new Playlist.PlaylistBuilder(this);
        // The path, id and modes set here match those expandPlaylist gives its skeleton playlist,
        // and the id is this class's name.
        builder.path = "Audio279108/playlist_0";
        builder.state = Playlist.PlaylistBuilder.BuildState.STARTED;

        // Playlist resources.
        Resources resources = getResources();
        String[] tracks = resources.getStringArray(R.array.Audio279108_track_files);
        String[] titles = resources.getStringArray(R.array.Audio279108_track_titles);
        String[] descriptions = resources.getStringArray(R.array.Audio279108_track_descriptions);
        String[] types = resources.getStringArray(R.array.Audio279108_track_types);
        builder.items = null;
        builder.state = Playlist.PlaylistBuilder.BuildState.STARTED;

        // The four arrays are parallel, entry i of each describing track i. When any is missing or
        // the lengths differ, builder.items stays null and the playlist is built with no items.
        if ((tracks != null) && (titles != null) && (descriptions != null) &&
            (types != null) &&
            (tracks.length == titles.length) &&
            (tracks.length == descriptions.length) &&
            (tracks.length == types.length)) {
          // The resources were successfully retrieved.
          builder.items =
              new ArrayList<AudioItem>(
                  tracks.length);

          for (int index = 0, len = tracks.length;
               (builder.state != Playlist.PlaylistBuilder.BuildState.CANCELLED) &&
                   (index < len); ++index) {
            String trackUri = tracks[index];
            // Each type string must be an exact TrackType constant name; valueOf throws
            // IllegalArgumentException otherwise.
            AudioItem.TrackType type =
                AudioItem.TrackType.valueOf(types[index]);
            AudioItem.AudioItemBuilder itemBuilder =
                new AudioItem.AudioItemBuilder();
            itemBuilder.uri = trackUri;
            itemBuilder.title = titles[index];
            itemBuilder.description = descriptions[index];
            itemBuilder.type = type;
            AudioItem item = itemBuilder.build();
            builder.items.add(item);
          }
        }

        // The build is stamped with the current time and marked FINISHED unless its state was set
        // to CANCELLED.
        if (builder.state != Playlist.PlaylistBuilder.BuildState.CANCELLED) {
          // All files were successfully read.
          builder.timestamp = System.currentTimeMillis();
          builder.state = Playlist.PlaylistBuilder.BuildState.FINISHED;
        }

        builder.sourceType = Playlist.SourceType.AUTOMATIC;
        // Modes come from preferences so a rebuilt playlist keeps the user's last choice.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        playlist = builder.build();

        // Creates the adapter for the new playlist; no autoplay happens yet because this new
        // instance has no audioService until the bind from onStart completes.
        refreshPlaylistView();
      }
    } else {
      // On recreation the restored flags are kept; only a fresh start asks Playlist whether
      // expansion is possible.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this);
        refreshActionPending = playlistExpandable;
      }

      // The playlist manager is already expanding the playlist.
      if (Audio279108_PlaylistManager.isExpanding(this)) {
        // startRefreshAnimation records the request in startProgressPending when the menu does not
        // exist yet.
        startRefreshAnimation();
      }
    }

    // Adjust the music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Setup the advertising views.
    AdManager.loadContentAd(this,
        findViewById(R.id.contentAdLayout));

    WindowManager windowManager =
        (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Apply the theme initially; the palette colors are applied when the
    // toolbar swatch is ready.
    applyToolbarTheme(-1);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the instance is being retained across a configuration change; onPause clears the
    // mark again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Builds the managed dialogs: id 2 shows track details and id 3 is the wait dialog while they
   * are fetched. Their content is filled later in onPrepareDialog, which runs before each showing.
   */
  @Override
  protected Dialog onCreateDialog(final int id) {
    Dialog dialog;

    switch (id) {
      case 2: {
        // Track information
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated afresh for each created dialog and kept in trackInfoView so onPrepareDialog and
        // onSaveInstanceState can reach its views.
        trackInfoView =
            inflater.inflate(R.layout.audio_track_info, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title);

        dialog =
            builder.setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(final DialogInterface dialog,
                      final int id) {
                    // Clearing showingTrackInfo on OK or cancel tells onPrepareDialog and
                    // onSaveInstanceState that no details are on screen.
                    showingTrackInfo = false; // Confirm dialog is closed.
                  }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(final DialogInterface dialog) {
                showingTrackInfo = false; // Confirm dialog is closed.
              }
            }).create();
        break;
      }
      case 3: {
        // Getting track information
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling acts only when a fetch task exists: it cancels the task with interruption
            // allowed, drops the pending item, and removes the dialog so a later showDialog(3)
            // creates it afresh.
            if (metadataTask != null) {
              // Cancel active task
              metadataTask.cancel(true);
              metadataTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });

        break;
      }
      default: {
        dialog = super.onCreateDialog(id);
        break;
      }
    }

    return dialog;
  }

  /**
   * Inflates the options menu, then removes the share and refresh items when their flags say so.
   * The refresh item is remembered so startRefreshAnimation can put a spinner on it, and a spinner
   * requested before the menu existed is started now.
   */
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu,
        menu);

    // Configure the share option.
    if (shareMenuEnabled) {
      // Set the Share item appearance.
      MenuItem shareItem = menu.findItem(R.id.share);

      // With sharing allowed, the share item is always shown as a toolbar action with its own
      // icon.
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      // Remove the Share item.
      menu.removeItem(R.id.share);
    }

    // Configure whether to show the Refresh icon.
    if (refreshActionPending) {
      // With the refresh action hidden this reference is null, and startRefreshAnimation then only
      // records the request.
      refreshMenuItem = menu.findItem(R.id.refresh);

      // startProgressPending is restored from the saved state, so a spinner that was running
      // before recreation resumes here.
      if (startProgressPending) {
        // Refresh icon pending a request to show activity
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;

      menu.removeItem(R.id.refresh);
    }

    // The base class's three-argument overload finishes menu setup with the inflater; the false
    // flag is passed through unchanged.
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.
        loadContentAd(this, findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any metadata fetch with interruption allowed and drops the pending item and service
   * reference before the base class tears down.
   */
  @Override
  public void onDestroy() {
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }

    pendingItem = null;
    audioService = null;

    super.onDestroy();
  }

  /**
   * Handles toolbar and overflow items. result stays false for items not handled here and for the
   * two shuffle items, so those also reach the base class.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean result = false;

    switch (item.getItemId()) {
      case R.id.goto_current_track: {
        Toast.makeText(Audio279108.this, R.string.no_current_track,
            Toast.LENGTH_LONG).show();
        result = true;
        break;
      }
      case R.id.refresh: {
        // The scroll position is saved before the playlist is replaced, so refreshPlaylistView can
        // restore it when the expanded playlist arrives.
        saveScrollPosition();
        expandPlaylist();

        getEventKey();
        getActivityTitleForAnalytics();
        result = true;
        break;
      }
      case R.id.repeat_mode_all: {
        // With no playlist the repeat items do nothing here and go to the base class.
        if (playlist != null) {
          applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          result = true;
        }

        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          applyRepeatMode(Playlist.RepeatMode.OFF, null);
          result = true;
        }

        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          result = true;
        }

        break;
      }
      case R.id.shuffle_mode_off: {
        applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.shuffle_mode_on: {
        applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }
      case R.id.share: {
        // Share text is chosen in order: the service's now-playing text when a track is loaded,
        // else the local current item, else a line naming the app. Example: now-playing text X on
        // a web-link item with URI U gives the listening_to text for X, a space, then U.
        String nowPlayingText = "";

        if ((audioService != null) && audioService.isTrackLoaded()) {
          String itemText = audioService.getNowPlayingText();
          // A now-playing text equal to the no_track string is not shared.
          if ((itemText != null) && (itemText.length() > 0) &&
              !itemText.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to, itemText);
          }

          AudioItem listeningItem = audioService.getCurrentItem();
          if ((listeningItem != null) && listeningItem.isWebLink()) {
            if (nowPlayingText.length() > 0) {
              nowPlayingText = nowPlayingText + " ";
            }

            nowPlayingText = nowPlayingText + listeningItem.uri;
          }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          // Not reached while the service has a track loaded, even one from another playlist.
          nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
        }

        if (nowPlayingText.length() == 0) {
          // The fallback names the app, using the theme color read in onCreate.
          nowPlayingText = getString(R.string.listening_to,
              AppThemeHelper.getAppTitle(this,
                  defaultThemeColor));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(intent);
        result = true;
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          Intent intent =
              new Intent(audioService.getStopAction(), null, Audio279108.this,
                  audioService.getClass());
          startService(intent);
        }

        result = true;
        break;
      }
      default: {
        break;
      }
    }

    return result || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saving here keeps the list position and the current track when the screen is left.
    saveScrollPosition();

    retainingInstance = false;
  }

  /**
   * Fills dialog 2 from the trackInfo fields, or starts the fetch behind dialog 3. For dialog 3
   * the task depends on the item: live streams fetch a status page through HtmlFetchTask unless
   * their URI last failed, while assets and other files have their tags read. Each callback posts
   * back to the handler to close the wait dialog and open dialog 2 or show an error toast.
   */
  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == 2) {
      // Nothing is filled when the dialog is not meant to be showing or its view is missing.
      if (showingTrackInfo && (trackInfoView != null)) {
        TextView textView =
            trackInfoView.findViewById(R.id.title_text);

        if (textView != null) {
          // A null or empty title shows the track_has_no_title text instead.
          textView.setText((trackInfoTitle != null) &&
              (trackInfoTitle.length() > 0) ? trackInfoTitle :
              getString(R.string.track_has_no_title));
        }

        // Artist
        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView =
            trackInfoView.findViewById(R.id.artist_text);

        // Each optional section has a heading, a divider line and a text view; all three are shown
        // when the text is non-empty and set to GONE otherwise, so an empty section takes no
        // space.
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (artistHeadingView != null) {
            artistHeadingView.setVisibility(View.VISIBLE);
          }

          if (artistLineView != null) {
            artistLineView.setVisibility(View.VISIBLE);
          }

          if (artistTextView != null) {
            artistTextView.setText(trackInfoArtist);
            artistTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeadingView != null) {
            artistHeadingView.setVisibility(View.GONE);
          }

          if (artistLineView != null) {
            artistLineView.setVisibility(View.GONE);
          }

          if (artistTextView != null) {
            artistTextView.setVisibility(View.GONE);
          }
        }

        // Album
        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
        View albumLineView = trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView =
            trackInfoView.findViewById(R.id.album_text);

        // Album follows the same show-or-hide rule as artist.
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (albumHeadingView != null) {
            albumHeadingView.setVisibility(View.VISIBLE);
          }

          if (albumLineView != null) {
            albumLineView.setVisibility(View.VISIBLE);
          }

          if (albumTextView != null) {
            albumTextView.setText(trackInfoAlbum);
            albumTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeadingView != null) {
            albumHeadingView.setVisibility(View.GONE);
          }

          if (albumLineView != null) {
            albumLineView.setVisibility(View.GONE);
          }

          if (albumTextView != null) {
            albumTextView.setVisibility(View.GONE);
          }
        }

        // Year
        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
        View yearLineView = trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView =
            trackInfoView.findViewById(R.id.year_text);

        // Year follows the same rule.
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (yearHeadingView != null) {
            yearHeadingView.setVisibility(View.VISIBLE);
          }

          if (yearLineView != null) {
            yearLineView.setVisibility(View.VISIBLE);
          }

          if (yearTextView != null) {
            yearTextView.setText(trackInfoYear);
            yearTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeadingView != null) {
            yearHeadingView.setVisibility(View.GONE);
          }

          if (yearLineView != null) {
            yearLineView.setVisibility(View.GONE);
          }

          if (yearTextView != null) {
            yearTextView.setVisibility(View.GONE);
          }
        }

        // Shoutcast Info
        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView =
            trackInfoView.findViewById(R.id.shoutcast_text);

        // The server status section follows the same rule and is empty for anything but a live
        // stream.
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (shoutcastHeadingView != null) {
            shoutcastHeadingView.setVisibility(View.VISIBLE);
          }

          if (shoutcastLineView != null) {
            shoutcastLineView.setVisibility(View.VISIBLE);
          }

          if (shoutcastTextView != null) {
            shoutcastTextView.setText(trackInfoShoutcast);
            shoutcastTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeadingView != null) {
            shoutcastHeadingView.setVisibility(View.GONE);
          }

          if (shoutcastLineView != null) {
            shoutcastLineView.setVisibility(View.GONE);
          }

          if (shoutcastTextView != null) {
            shoutcastTextView.setVisibility(View.GONE);
          }
        }

        // Description
        View descriptionHeadingView =
            trackInfoView.findViewById(R.id.description_heading);
        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTextView =
            trackInfoView.findViewById(R.id.description_text);

        // Description follows the same rule; when shown, the saved scroll offset is applied.
        if ((trackInfoDescription != null) &&
            (trackInfoDescription.length() > 0)) {
          if (descriptionHeadingView != null) {
            descriptionHeadingView.setVisibility(View.VISIBLE);
          }

          if (descriptionLineView != null) {
            descriptionLineView.setVisibility(View.VISIBLE);
          }

          if (descriptionTextView != null) {
            descriptionTextView.setText(trackInfoDescription);
            descriptionTextView.setVisibility(View.VISIBLE);

            final ScrollView scrollView =
                trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
              // Posted so the scroll runs after the new text has been laid out.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeadingView != null) {
            descriptionHeadingView.setVisibility(View.GONE);
          }

          if (descriptionLineView != null) {
            descriptionLineView.setVisibility(View.GONE);
          }

          if (descriptionTextView != null) {
            descriptionTextView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      // Create fetch operation
      final AudioItem getterItem = pendingItem;

      // A null pendingItem, as after a cancelled fetch, only closes the wait dialog.
      if (getterItem != null) {
        if (getterItem.type.isLiveStream()) {
          // A URI whose fetch failed last time is not fetched again; the details then open without
          // server status.
          if (hasNewHtml(getterItem.uri)) {
            HtmlFetchTask.FetchCallback callback = new HtmlFetchTask.FetchCallback() {
              @Override
              public final void onError(final String uri) {
                if (uri != null) {
                  // Remembering the failed URI makes the next request for this stream skip the
                  // fetch.
                  lastBadHtml = uri;
                }

                showTrackInfo(getterItem, ShoutcastInfo.empty());
              }

              @Override
              public final void onSuccess(final String uri,
                  final ShoutcastInfo info) {
                showTrackInfo(getterItem, info);
              }
            };

            HtmlFetchTask fetchTask = new HtmlFetchTask(callback);
            // Stored so cancelling the wait dialog or onDestroy can cancel it.
            metadataTask = fetchTask;
            fetchTask.execute(getterItem.uri);
          } else {
            // Show track information
            showTrackInfo(getterItem, ShoutcastInfo.empty());
          }
        } else {
          // Callbacks for the tag readers: both clear the task and pending item first, then post
          // their UI work to the handler, which was created on the main thread, so it runs there
          // whatever thread called back.
          FileMetadataTask.FileMetadataCallback callback = new FileMetadataTask.FileMetadataCallback() {
            @Override
            public final void onError(final String errorMessage) {
              metadataTask = null;
              pendingItem = null;

              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    // Remove "Please Wait" dialog
                    removeDialog(3);

                    // The toast joins two strings: a line naming the track, then the no-asset
                    // explanation.
                    Toast.makeText(Audio279108.this, getString(
                        R.string.unable_to_get_track_information_title,
                        getterItem.title) + " " +
                        getString(R.string.unable_to_get_track_information_no_asset),
                        Toast.LENGTH_LONG).show();
                  }
                });
              }
            }

            @Override
            public final void onSuccess(final String title,
                final String artist, final String album, final String year) {
              metadataTask = null;
              pendingItem = null;

              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    // Remove "Please Wait" dialog
                    removeDialog(3);

                    // Show the track information dialog.
                    trackInfoTitle = (title != null) && (title.length() > 0) ?
                        title : getterItem.title;
                    // Artist, album and year come straight from the file tags and may be null or
                    // empty, which hides their sections; the stream status is cleared.
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoShoutcast = "";
                    trackInfoDescription = getterItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // Opens the details dialog; onPrepareDialog fills it from the fields just set.
                    showDialog(2);
                  }
                });
              }
            }
          };

          // Schedule a task to read properties from file or asset.
          if (getterItem.isAsset()) {
            // Assets are opened through the asset manager as a file descriptor and read by
            // AssetMetadataTask.
            AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
            metadataTask = assetMetadataTask;
            try {
              // Prefix the asset folder defined by the playlist, if any.
              String uri = getterItem.uri;
              // A non-empty asset folder on the playlist prefixes the path. Example: folder
              // "music" and item URI "a.mp3" open "music/a.mp3"; a null or empty folder leaves the
              // URI as is.
              String folder = playlist.assetFolder;
              if ((folder != null) && !"".equals(folder)) {
                uri = folder + "/" + uri;
              }

              assetMetadataTask.execute(getAssets().openFd(uri));
            } catch (IOException e) {
              // openFd throws IOException for a missing asset; this path clears state and shows
              // the same toast as the error callback.
              e.printStackTrace();
              metadataTask = null;
              pendingItem = null;

              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    // Remove "Please Wait" dialog
                    removeDialog(3);

                    Toast.makeText(Audio279108.this, getString(
                        R.string.unable_to_get_track_information_title,
                        getterItem.title) + " " +
                        getString(R.string.unable_to_get_track_information_no_asset),
                        Toast.LENGTH_LONG).show();
                  }
                });
              }
            }
          } else {
            FileMetadataTask fileMetadataTask = new FileMetadataTask(callback);
            metadataTask = fileMetadataTask;
            // Any other item is read by FileMetadataTask from its URI.
            fileMetadataTask.execute(getterItem.uri);
          }
        }
      } else {
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public final void run() {
              // Remove "Please Wait" dialog
              removeDialog(3);
            }
          });
        }
      }
    }
  }

  /**
   * Only for expandable playlists, on return to the screen the playlist manager's saved status
   * decides: EXPANDED asks for a fresh expansion, SAVED reloads the playlist file with a 24-hour
   * maximum age, and any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.reset();

      PlaylistStatus playlistStatus =
          Audio279108_PlaylistManager.readStatus(this);

      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        // Reload the playlist if it is stale.
        Intent loadIntent =
            new Intent("com.mirator.ThahaAlJunayd.Audio279108.PlaylistManager.action.LOAD", null,
                this,
                Audio279108_PlaylistManager.class);
        loadIntent.putExtra("com.mirator.ThahaAlJunayd.PlaylistManager.extra.FILENAME",
            "Audio279108_playlist.json");
        loadIntent.putExtra(
            "com.mirator.ThahaAlJunayd.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        this.startService(loadIntent);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Stores dialog, refresh-menu and title state under the keys onCreate reads back; the playlist
   * itself is not stored here and is loaded or rebuilt on creation.
   */
  @Override
  public void onSaveInstanceState(final Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // The pending item is saved only while a fetch is under way, so its absence in onCreate means
    // no fetch was running.
    if (pendingItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    }

    savedInstanceState.putString("LastBad7Html", lastBadHtml);

    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is captured only while the details dialog is showing; otherwise the key is
    // absent and onCreate falls back to 0.
    if (showingTrackInfo && (trackInfoView != null)) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);

      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
    savedInstanceState.putBoolean("NeedRefreshAction", refreshActionPending);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    // Saved so onCreate can restore the title before the service reconnects.
    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * Reads the player type, binds both services if not already bound, registers the three local
   * receivers, and redraws the controls. Binding is asynchronous: until onServiceConnected runs,
   * audioService may be null or left from before onStop, so this redraw may show the idle state.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to the audio service.
    if (!serviceBound && !serviceBindRequested) {
      // Set before bindService so a second onStart, or an onStop before the connection arrives,
      // knows a bind is outstanding.
      serviceBindRequested = true;

      Intent startIntent =
          new Intent("com.mirator.ThahaAlJunayd.audio.action.START", null,
              this, AudioService.class);
      startIntent.putExtra("com.mirator.ThahaAlJunayd.extra.PLAYER_TYPE", 0);
      this.bindService(startIntent, serviceConnection,
          Context.BIND_AUTO_CREATE);
    }

    // Bind to the audio cache service.
    if (!cacheServiceBound) {
      // Bound with an explicit intent and no action.
      bindService(new Intent(this, AudioCacheService.class),
          cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Create the audio state receiver.
    if (audioServiceReceiver == null) {
      // LocalBroadcastManager delivers only broadcasts sent through it within this process.
      IntentFilter intentFilter =
          new IntentFilter("com.mirator.ThahaAlJunayd.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mirator.ThahaAlJunayd.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mirator.ThahaAlJunayd.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mirator.ThahaAlJunayd.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mirator.ThahaAlJunayd.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    // Create the set ringtone intent receiver.
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("com.mirator.ThahaAlJunayd.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mirator.ThahaAlJunayd.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }

    // Create the playlist intent receiver.
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("com.mirator.ThahaAlJunayd.Audio279108.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mirator.ThahaAlJunayd.Audio279108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mirator.ThahaAlJunayd.Audio279108.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mirator.ThahaAlJunayd.Audio279108.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mirator.ThahaAlJunayd.Audio279108.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    refreshPlaybackUi();
  }

  /**
   * Undoes onStart: saves an expandable playlist unless the manager is already saving or expanding
   * it, cancels the cache sync, unbinds both services, unregisters the receivers, drops cached
   * views and stops the refresh spinner.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable) {
      if (!Audio279108_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    // Cancel cache report task.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinding also covers a bind still pending, so both flags are cleared together.
    if (serviceBound || serviceBindRequested) { // Was bindService called?
      // Detach our existing connection, or the one still connecting.
      this.unbindService(serviceConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }

    // onStart bound the cache service, whether or not it has connected yet.
    this.unbindService(cacheServiceConnection);
    cacheServiceBound = false;

    // Close and reclaim the audio state receiver.
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    // Close and reclaim the set ringtone intent receiver.
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    // Close and reclaim the playlist intent receiver.
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  /**
   * Called by the base activity with palette colors for the toolbar; a background of -1 means
   * none, and the music controls keep their color. The accent goes to applyToolbarTheme, where -1
   * makes it derive the color from the theme instead.
   */
  @Override
  protected void onToolbarSwatchReady(final int background,
      final int accent) {
    if (background != -1) {
      toolbarColor = background;
      LinearLayout musicView =
          findViewById(R.id.music_controls);
      if (musicView != null) {
        musicView.setBackgroundColor(toolbarColor);
      }
    }

    // Apply the accent color to the UI elements.
    applyToolbarTheme(accent);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Runs a context menu choice: the item id is the playlist index the menu was built for, and the
   * group id is the action, as numbered in onCreateItemContextMenu. Returns true when this
   * activity handled the group and passes unknown groups to the base class.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    int index = item.getItemId();

    if (index != -1) {
      int groupId = item.getGroupId();

      // Group 6 opens the wait dialog; onPrepareDialog then starts the fetch for pendingItem.
      if (groupId == 6) {
        // Track information
        if (playlist != null) {
          final AudioItem selectedAudioItem = playlist.getItem(index);

          if (selectedAudioItem != null) {
            pendingItem = selectedAudioItem;
            showDialog(3);
          }
        }

        return true;
      }

      // If true, the selection is reported as an analytics event.
      boolean trackEvent = false;
      Intent intent;

      switch (groupId) {
        // Groups 1 to 3 are gated twice, by the flag here and by the one checked when the menu was
        // built. When system settings cannot be written yet the user is first asked to allow that;
        // otherwise the storage-permission step runs.
        case 1: // Ringtone
          if (ringtoneEnabled) {
            boolean permitted = canWriteSettings();

            if (permitted) {
              setSoundWithPermission(PERMISSIONS_REQUEST_RINGTONE, index);
            } else {
              requestWriteSettingsPermission(PERMISSIONS_REQUEST_RINGTONE, index);
            }
          }

          break;

        case 2: // Notification Sound
          if (notificationEnabled) {
            boolean permitted = canWriteSettings();

            if (permitted) {
              setSoundWithPermission(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, index);
            } else {
              requestWriteSettingsPermission(
                  PERMISSIONS_REQUEST_NOTIFICATION_SOUND, index);
            }
          }

          break;

        case 3: // Alarm Sound
          if (alarmEnabled) {
            boolean permitted = canWriteSettings();

            if (permitted) {
              setSoundWithPermission(PERMISSIONS_REQUEST_ALARM_SOUND, index);
            } else {
              requestWriteSettingsPermission(PERMISSIONS_REQUEST_ALARM_SOUND, index);
            }
          }

          break;

        // Share builds its text with buildNowPlayingText for the chosen track, not the one
        // playing.
        case 4: // Share
          if (shareEnabled) {
            intent = null;

            if (playlist != null) {
              AudioItem selectedAudioItem = playlist.getItem(index);

              if (selectedAudioItem != null) {
                String nowPlayingText = buildNowPlayingText(selectedAudioItem);

                if (nowPlayingText.length() == 0) {
                  nowPlayingText = getString(R.string.listening_to,
                      AppThemeHelper.getAppTitle(this,
                          defaultThemeColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
              } else {
                Toast.makeText(Audio279108.this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(Audio279108.this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }

            if (intent != null) {
              startActivity(intent);
            }
          }

          break;

        // Download and play: builds the play request for the chosen track first, then asks the
        // cache service to download the file and hands it that request for autoplay.
        case 11: // Download and play
          if (playlist != null) {
            AudioItem selectedAudioItem = playlist.getItem(index);

            if ((selectedAudioItem != null) && selectedAudioItem.isDownloadable() &&
                !selectedAudioItem.type.isLiveStream()) {
              // Separate request codes keep PendingIntents apart: the platform treats two with the
              // same code and equal intents, extras ignored, as one, and the playlist load intent
              // gets its own code for the same reason.
              int requestId = UniqueIds.next();
              Playlist selectedPlaylist = playlist;
              final String audioItemTitle = selectedAudioItem.title;

              Intent playTrackIntent = new Intent("com.mirator.ThahaAlJunayd.audio.action.PLAY", null,
                  Audio279108.this, AudioService.class);
              playTrackIntent.putExtra("com.mirator.ThahaAlJunayd.extra.TRACK_INDEX", index);
              playTrackIntent.putExtra("com.mirator.ThahaAlJunayd.extra.PLAYER_TYPE", 0);

              if (selectedPlaylist != null) {
                // Extras identify the playlist and its manager and carry a PendingIntent that
                // starts a load of this screen's playlist file.
                playTrackIntent.putExtra("com.mirator.ThahaAlJunayd.extra.PLAYLIST_ID",
                    selectedPlaylist.id);
              }

              playTrackIntent.putExtra("com.mirator.ThahaAlJunayd.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio279108_PlaylistManager.getActionPrefix());

              if ((audioItemTitle != null) && !audioItemTitle.isEmpty()) {
                playTrackIntent.putExtra("com.mirator.ThahaAlJunayd.extra.TITLE", audioItemTitle);
              }

              Intent loadIntent =
                  Audio279108_PlaylistManager.createLoadIntent(this,
                      "Audio279108_playlist.json");
              playTrackIntent.putExtra("com.mirator.ThahaAlJunayd.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));

              PendingIntent playIntent =
                  PendingIntent.getService(this,
                      requestId, playTrackIntent, 0);

              if (playIntent != null) {
                // A bound cache service is called directly; otherwise the same request travels in
                // a DOWNLOAD intent, which also starts the service.
                if (audioCacheService != null) {
                  audioCacheService.download(selectedAudioItem.uri,
                      false, true, playIntent);
                } else {
                  intent =
                      new Intent("com.example.audioapp.AudioCache.action.DOWNLOAD", null,
                          getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.example.audioapp.extra.FROM_URI",
                      selectedAudioItem.uri);
                  intent.putExtra("com.example.audioapp.extra.AUTOPLAY", true);
                  intent.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT",
                      playIntent);

                  startService(intent);
                }

                // Only a request actually handed on is reported.
                trackEvent = true;
              } else {
                Toast.makeText(Audio279108.this,
                    R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG).show();
              }
            }
          }

          break;

        // Enqueue download: same bound-or-intent split as above, without autoplay.
        case 12: // Enqueue download
          if (playlist != null) {
            AudioItem selectedAudioItem = playlist.getItem(index);

            if ((selectedAudioItem != null) && selectedAudioItem.isDownloadable() &&
                !selectedAudioItem.type.isLiveStream()) {
              if (audioCacheService == null) {
                intent =
                    new Intent("com.example.audioapp.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.example.audioapp.extra.FROM_URI",
                    selectedAudioItem.uri);
                intent.putExtra("com.example.audioapp.extra.AUTOPLAY", false);
                startService(intent);
              } else {
                audioCacheService.downloadFile(selectedAudioItem.uri);
              }
            }
          }

          break;

        // Stop download needs the bound cache service, because the cancel intent carries the name
        // of its current cache file.
        case 13: // Stop download
          if ((playlist != null) && (audioCacheService != null)) {
            AudioItem selectedAudioItem = playlist.getItem(index);

            if (selectedAudioItem != null) {
              AudioCacheService cacheService = audioCacheService;
              String uri = selectedAudioItem.uri;

              if ((cacheService.cache != null) && (uri != null) &&
                  (uri.length() > 0)) {
                CacheItem.CacheState state =
                    cacheService.cache.getState(uri);

                // Stop download if needed.
                if ((state == CacheItem.CacheState.QUEUED) ||
                    (state == CacheItem.CacheState.DOWNLOADING)) {
                  // Only queued or downloading entries have a download to cancel; the cancel
                  // request is stamped with the current time.
                  intent =
                      new Intent("com.example.audioapp.FileDownloader.action.CANCEL", null,
                          cacheService.getApplicationContext(), FileDownloader.class);
                  intent.putExtra("com.example.audioapp.extra.FROM_URI", uri);
                  intent.putExtra("com.example.audioapp.extra.TIMESTAMP",
                      System.currentTimeMillis());
                  intent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME",
                      cacheService.currentFilename);
                  cacheService.startService(intent);
                }
              }
            }
          }

          break;

        // Play and Stream share one path; the group only changes the menu label.
        case 14: // Play
        case 15: // Stream
          playTrack(index);
          trackEvent = true;
          break;

        // Pause and stop act only when the chosen index is the current track of the playlist the
        // service holds, which is also when the menu offered them.
        case 16: // Pause
          if (audioService != null) {
            boolean selectedAudioPlaying =
                (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(index);

            if (selectedAudioPlaying) {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);

              intent =
                  new Intent(audioService.getPauseAction(), null, Audio279108.this,
                      audioService.getClass());
              startService(intent);
            }
          }

          break;

        case 17: // Stop
          if (audioService != null) {
            boolean selectedAudioPlaying =
                (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(index);

            if (selectedAudioPlaying) {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);

              intent =
                  new Intent(audioService.getStopAction(), null, Audio279108.this,
                      audioService.getClass());
              startService(intent);
            }
          }

          break;

        // Restart: for the service's current track it seeks to 0 and zeroes the cached size
        // record; for any other track it only zeroes the record, and only with the cache service
        // bound.
        case 18: // Restart from the beginning
          if ((audioService != null) && (playlist != null)) {
            boolean refreshAdapter = false;

            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(index)) {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);

              if (audioCacheService != null) {
                audioCacheService.setItemSize(playlist.getUri(index), 0);
              }

              refreshAdapter = true;
            } else if (audioCacheService != null) {
              audioCacheService.setItemSize(playlist.getUri(index), 0);
              refreshAdapter = true;
            }

            if (refreshAdapter) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();

              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }

          break;

        // Delete from cache: direct call when bound, DELETE intent to the cache service otherwise.
        case 19: // Delete from cache
          if (playlist != null) {
            AudioItem selectedAudioItem = playlist.getItem(index);

            if (selectedAudioItem != null) {
              if (audioCacheService == null) {
                intent =
                    new Intent("com.example.audioapp.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.example.audioapp.extra.FROM_URI",
                    selectedAudioItem.uri);
                startService(intent);
              } else {
                audioCacheService.deleteCache(selectedAudioItem.uri);
              }
            }
          }

          break;

        default:
          return super.onContextItemSelected(item);
      }

      if (trackEvent) {
        getEventKey();
        getActivityTitleForAnalytics();
      }

      return true;
    }

    return super.onContextItemSelected(item);
  }

  /**
   * Negative indexes are ignored.
   */
  @Override
  public final void onItemClick(final int index) {
    // Start playing the selected audio item.
    if (index >= 0) {
      playTrack(index);

      getEventKey();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Builds the long-press menu for one track. Each entry's item id is the track index and its
   * group id names the action handled in onContextItemSelected. Entries depend on the track: Play
   * or Stream by type, Pause, Stop and Restart only for the service's current loaded track, one
   * cache action set chosen by cache state, then the sound and share options the flags allow. An
   * invalid index yields an empty menu.
   */
  @Override
  public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
    // Present the context menu to the user.
    if ((playlist != null) && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);

      if (item != null) {
        menu.setHeaderTitle(item.title);

        // Group 6 -- Track information
        menu.add(6, index, 0,
            R.string.audio_context_menu_track_info);

        // Group 14 -- Play, or 15 -- Stream for a live stream
        boolean liveStream = item.type.isLiveStream();
        menu.add(liveStream ? 15 : 14, index, 0, liveStream ?
            R.string.audio_context_menu_stream : R.string.audio_context_menu_play);

        // Groups 16, 17, 18 -- Pause, Stop, Restart the service's current track
        if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(index) &&
            audioService.isTrackLoaded()) {
          menu.add(16, index, 0, R.string.audio_context_menu_pause);
          menu.add(17, index, 0, R.string.audio_context_menu_stop);
          menu.add(18, index, 0, R.string.audio_context_menu_restart);
        }

        // Group 19 -- Delete from cache, 13 -- Stop download, 11/12 -- Download
        CacheItem.CacheState cacheState = (audioCacheService != null) ?
            audioCacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;
        // Cache options are exclusive and checked in order: delete when cached, stop when queued
        // or downloading, else both download entries for a downloadable file that is not a live
        // stream.
        if ((audioCacheService != null) && audioCacheService.isCached(item.uri)) {
          menu.add(19, index, 0, R.string.audio_context_menu_delete_from_cache);
        } else if ((cacheState == CacheItem.CacheState.QUEUED) ||
            (cacheState == CacheItem.CacheState.DOWNLOADING)) {
          menu.add(13, index, 0, R.string.audio_context_menu_stop_download);
        } else if (item.isDownloadable() && !liveStream) {
          menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
          menu.add(12, index, 0, R.string.audio_context_menu_download);
        }
      } else {
        // With no item the header falls back to a generic title, while sound and share entries are
        // still added.
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Group 1 -- Ringtone
      if (ringtoneEnabled && isPhoneDevice()) {
        // Ringtone is offered only when isPhoneDevice reports telephony.
        menu.add(1, index, 0,
            R.string.audio_context_menu_ringtone);
      }

      // Group 2 -- Notification Sound
      if (notificationEnabled) {
        menu.add(2, index, 0,
            R.string.audio_context_menu_notification_sound);
      }

      // Group 3 -- Alarm Sound
      if (alarmEnabled) {
        menu.add(3, index, 0,
            R.string.audio_context_menu_alarm_sound);
      }

      // Group 4 -- Share
      if (shareEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * First step for setting a sound when the app may not write system settings. It saves the
   * request and asks for confirmation; Yes opens the system write-settings screen with request
   * code 50, whose result arrives in onActivityResult, while No or cancel clears the pending
   * request.
   */
  private void requestWriteSettingsPermission(
      int permissionRequestCode, final int index) {
    pendingPermissionRequest = permissionRequestCode;
    pendingTrackIndex = index;

    DialogInterface.OnClickListener buttonListener =
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(final DialogInterface dialog,
              final int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Yes button clicked
                Intent intent =
                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package data URI makes the settings screen open on this app's own entry.
                intent.setData(Uri.parse("package:com.mirator.ThahaAlJunayd"));
                startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
                return;

              case DialogInterface.BUTTON_NEGATIVE:
                break;

              case DialogInterface.BUTTON_NEUTRAL:
                break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
          }
        };

    DialogInterface.OnCancelListener cancelListener =
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(final DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
          }
        };

    showConfirmDialog(getString(R.string.write_settings_permission_request),
        buttonListener, cancelListener);
  }

  /**
   * Yes and No share one click listener, which tells them apart by its which argument; back or an
   * outside touch goes to the cancel listener.
   */
  private void showConfirmDialog(final String message,
      DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder =
        new AlertDialog.Builder(this);
    builder.setMessage(message)
        .setPositiveButton(android.R.string.yes, clickListener)
        .setNegativeButton(android.R.string.no, clickListener)
        .setOnCancelListener(cancelListener).create().show();
  }

  /**
   * 50 is the activity-result code for the write-settings screen; 1 to 3 are the permission
   * request codes for ringtone, notification and alarm, and also the values held in
   * pendingPermissionRequest.
   */
  private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;
  private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
  private static final int PERMISSIONS_REQUEST_NOTIFICATION_SOUND = 2;
  private static final int PERMISSIONS_REQUEST_ALARM_SOUND = 3;

  /**
   * SEQUENTIAL shows the shuffle icon in the secondary color; SHUFFLE keeps the current drawable
   * and tints it with the primary color; any other mode gets the sequential look and returns
   * early.
   */
  private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleButton =
        findViewById(R.id.indicator_shuffle);

    if (shuffleButton != null) {
      int color;

      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(
              getResources().getDrawable(
                  R.drawable.ic_shuffle_black_24dp));
          color = secondaryColor;
          break;
        case SHUFFLE:
          color = primaryColor;
          break;
        default:
          shuffleButton.setImageDrawable(
              getResources().getDrawable(
                  R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }

      shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a shuffle mode to the local playlist, the service playlist, the icon and shared
   * preferences, then shows the message if one is given; menu choices pass null and get no toast.
   */
  private void applyShuffleMode(final Playlist.ShuffleMode shuffleMode,
      String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;

      // Turning shuffle on reshuffles the local playlist each time; turning it off only changes
      // the mode field.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist activePlaylist = audioService != null ?
        audioService.getPlaylist() : null;

    if (activePlaylist != null) {
      activePlaylist.shuffleMode = shuffleMode;

      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        boolean shuffleOrderAssigned = false;

        // The service playlist reuses a copy of the local shuffle order when the sizes match or it
        // has no items, keeping both in the same order; otherwise it shuffles itself. Example: ten
        // local entries against ten service items are copied, against twelve the service list
        // reshuffles.
        if ((playlist != null) &&
            (playlist.shuffleOrder != null) &&
            ((activePlaylist.items == null) ||
                (activePlaylist.items.size() == 0) ||
                (playlist.shuffleOrder.size() == activePlaylist.items.size()))) {
          // Share the shuffle order with the service playlist.
          activePlaylist.shuffleOrder =
              new ArrayList<Integer>(playlist.shuffleOrder);
          shuffleOrderAssigned = true;
        }

        if (!shuffleOrderAssigned) {
          activePlaylist.shuffle();
        }
      }
    }

    updateShuffleIcon(shuffleMode);

    // Stored under PLAYLIST_MODE by constant name, which loadShuffleMode reads back with valueOf;
    // commit writes it before returning.
    SharedPreferences preferences = getPrefs();

    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();

      if (editor != null) {
        editor.putString("PLAYLIST_MODE",
            shuffleMode.name());
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * OFF uses the plain repeat icon with the secondary color, ONE_TRACK the repeat-one icon with
   * the primary color, ALL_TRACKS the plain icon with the primary color; an unknown mode gets the
   * OFF look and returns early.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView repeatImageView =
        findViewById(R.id.indicator_repeat);

    if (repeatImageView != null) {
      int color;

      switch (repeatMode) {
        case OFF:
          repeatImageView.setImageDrawable(
              getResources().getDrawable(
                  R.drawable.ic_repeat_black_24dp));
          color = secondaryColor;
          break;
        case ONE_TRACK:
          repeatImageView.setImageDrawable(
              getResources().getDrawable(
                  R.drawable.ic_repeat_one_black_24dp));
          color = primaryColor;
          break;
        case ALL_TRACKS:
          repeatImageView.setImageDrawable(
              getResources().getDrawable(
                  R.drawable.ic_repeat_black_24dp));
          repeatImageView.setColorFilter(
              ThemeAttrs.getColor(this, R.attr.colorPrimary));
          color = primaryColor;
          break;
        default:
          repeatImageView.setImageDrawable(
              getResources().getDrawable(
                  R.drawable.ic_repeat_black_24dp));
          repeatImageView.setColorFilter(secondaryColor,
              PorterDuff.Mode.SRC_IN);
          return;
      }

      repeatImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The repeat mode is handed to the service through setRepeatMode and set directly on the local
   * playlist, then stored under REPEAT_MODE by constant name for loadRepeatMode.
   */
  private void applyRepeatMode(Playlist.RepeatMode repeatMode,
      String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIcon(repeatMode);

    SharedPreferences preferences = getPrefs();

    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();

      if (editor != null) {
        editor.putString("REPEAT_MODE",
            repeatMode.name());
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * When both buttons exist exactly one is visible: Pause only when playback is running and the
   * service holds this playlist, so a service playing another screen's list leaves Play showing
   * here.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean isCurrentActive = isPlaying && isCurrentPlaylistPlaying();

    if (playButton == null) {
      playButton =
          findViewById(R.id.play);
    }

    if (playButton != null) {
      if (isCurrentActive) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton =
          findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (isCurrentActive) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void setTotalTimeText(String totalTimeText) {
    if (totalTimeView == null) {
      totalTimeView =
          findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(totalTimeText);
    }
  }

  private void setCurrentTimeText(String currentTimeText) {
    if (currentTimeView == null) {
      currentTimeView =
          findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(currentTimeText);
    }
  }

  private static String formatTimeText(int time) {
    return TimeFormatter.format(time);
  }

  /**
   * statusText is updated even when the view cannot be found, so the text is still saved and later
   * compared with the no_track string.
   */
  private void setTrackTitle(final String text) {
    statusText = text;

    if (trackTitleView == null) {
      trackTitleView =
          findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * A single Toast is created once and reused for each message; null or empty messages are
   * ignored.
   */
  private void showToast(final String message) {
    if ((message != null) && (message.length() > 0)) {
      if (toast == null) {
        toast =
            Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Colors the controls. With -1 the primary color becomes the contrast color of the toolbar
   * theme's color, or stays unchanged without a toolbar theme; the secondary color is that theme
   * color blended with the primary, or the primary itself without a theme. Play, pause, previous,
   * next, the title and both times use primary; shuffle and repeat use secondary until their
   * update methods retint them.
   */
  private void applyToolbarTheme(int indicatorColor) {
    // If indicatorColor is -1, the primary color is derived from the
    // toolbar theme.
    if (indicatorColor == -1) {
      int themeId = ThemeAttrs.getResourceId(Audio279108.this,
          R.attr.toolbar_theme);

      if (themeId != 0) {
        indicatorColor =
            ThemeAttrs.getContrastColor(ThemeAttrs.getThemeColor(this, themeId));
        primaryColor = indicatorColor;
      }
    } else {
      primaryColor = indicatorColor;
    }

    secondaryColor = primaryColor;

    int themeId = ThemeAttrs.getResourceId(Audio279108.this,
        R.attr.toolbar_theme);

    if (themeId != 0) {
      secondaryColor = ThemeAttrs.blendColor(
          ThemeAttrs.getThemeColor(this, themeId), primaryColor);
    }

    ImageView playImageView =
        findViewById(R.id.play);
    if (playImageView != null) {
      playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseImageView =
        findViewById(R.id.pause);
    if (pauseImageView != null) {
      pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTextView =
        findViewById(R.id.track_title);
    if (trackTextView != null) {
      trackTextView.setTextColor(primaryColor);
    }

    TextView currentTextView =
        findViewById(R.id.time_current);
    if (currentTextView != null) {
      currentTextView.setTextColor(primaryColor);
    }

    ImageView prevImageView =
        findViewById(R.id.prev);
    if (prevImageView != null) {
      prevImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextImageView =
        findViewById(R.id.next);
    if (nextImageView != null) {
      nextImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleImageView =
        findViewById(R.id.indicator_shuffle);
    if (shuffleImageView != null) {
      shuffleImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatImageView =
        findViewById(R.id.indicator_repeat);
    if (repeatImageView != null) {
      repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTextView =
        findViewById(R.id.time_total);
    if (totalTextView != null) {
      totalTextView.setTextColor(primaryColor);
    }
  }

  /**
   * Before API 23 writing system settings needs no runtime grant, so the check passes there.
   */
  private boolean canWriteSettings() {
    boolean result = true;

    if (Build.VERSION.SDK_INT >=
        Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }

    return result;
  }

  /**
   * Treats the device as a phone unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a
   * missing service also counts as a phone.
   */
  private boolean isPhoneDevice() {
    TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (telephonyManager == null) ||
        (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Last step of setting a sound: checks storage, playlist, index and track type, then passes the
   * item, the playlist's asset folder and the RingtoneManager type to SetRingtoneService. Each
   * failed check shows its own toast instead.
   */
  private void startSetRingtoneService(final int index, final int soundType) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem selectedAudioItem =
            playlist.isValidIndex(index) ? playlist.getItem(index) : null;

        if (selectedAudioItem != null) {
          // Live streams are refused for every sound type, and ringtones also on devices without
          // telephony.
          if (selectedAudioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
          } else if (!isPhoneDevice() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mirator.ThahaAlJunayd.SetRingtoneService.AUDIO_ITEM",
                selectedAudioItem);
            intent.putExtra("com.mirator.ThahaAlJunayd.SetRingtoneService.AUDIO_FOLDER",
                playlist.assetFolder);
            intent.putExtra("com.mirator.ThahaAlJunayd.SetRingtoneService.RINGTONE_TYPE",
                soundType);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Localized name of the sound type for the error toasts; any type other than the three
   * RingtoneManager constants throws IllegalArgumentException.
   */
  private String getSoundTypeName(final int soundType) {
    int resId = 0;

    switch(soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " +
            Integer.toString(soundType));
    }

    return getString(resId);
  }

  /**
   * Only a read-write mount counts; MEDIA_MOUNTED_READ_ONLY returns false, unlike the readable
   * check in CacheSyncTask.
   */
  private static boolean isExternalStorageMounted() {
    boolean result = false;
    String state = Environment.getExternalStorageState();

    // We can read and write the media.
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      result = true;
    }

    return result;
  }

  /**
   * When the refresh item exists a ProgressBar replaces its icon; when the menu is not built yet,
   * startProgressPending records the request and onCreateOptionsMenu starts the spinner later.
   */
  private void startRefreshAnimation() {
    startProgressPending = refreshMenuItem == null;

    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(new ProgressBar(this));
    }
  }

  /**
   * Restores the icon and drops any deferred request.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(null);
    }

    startProgressPending = false;
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the four track resource arrays. A
   * skeleton playlist with the built-in path, id and current modes is handed over through
   * setLoadedPlaylist, the manager is told to save the result to the playlist file, and the
   * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist() {
    Intent intent =
        new Intent("com.mirator.ThahaAlJunayd.Audio279108.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio279108_PlaylistManager.class);

    Playlist.PlaylistBuilder builder =
        new Playlist.PlaylistBuilder(this);
    builder.path = "Audio279108/playlist_0";
    builder.sourceType =
        Playlist.SourceType.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = this.getClass().getName();
    Audio279108_PlaylistManager.setLoadedPlaylist(
        builder.build());

    intent.putExtra("com.mirator.ThahaAlJunayd.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio279108_track_files);
    intent.putExtra("com.mirator.ThahaAlJunayd.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio279108_track_titles);
    intent.putExtra("com.mirator.ThahaAlJunayd.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio279108_track_descriptions);
    intent.putExtra("com.mirator.ThahaAlJunayd.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio279108_track_types);
    intent.putExtra("com.mirator.ThahaAlJunayd.PlaylistManager.extra.FILENAME",
        "Audio279108_playlist.json");
    intent.putExtra("com.mirator.ThahaAlJunayd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    startRefreshAnimation();
  }

  /**
   * The playlist reaches the manager through the static setLoadedPlaylist slot rather than the
   * intent, set just before the save is started; a null playlist is passed on as is.
   */
  private void savePlaylist() {
    Intent intent =
        new Intent("com.mirator.ThahaAlJunayd.Audio279108.PlaylistManager.action.SAVE", null,
            this, Audio279108_PlaylistManager.class);
    intent.putExtra("com.mirator.ThahaAlJunayd.PlaylistManager.extra.FILENAME",
        "Audio279108_playlist.json");
    Audio279108_PlaylistManager.setLoadedPlaylist(playlist);

    this.startService(intent);
  }

  /**
   * Points the list at the current playlist, restores the saved scroll row, and runs a pending
   * autoplay once the service is known. Autoplay happens only when the service is stopped, or
   * paused on a different playlist. Example: with AutoPlayTrack 2 and the service paused on this
   * playlist, the request is dropped without playing.
   */
  private void refreshPlaylistView() {
    // Does nothing before onCreate has found the list view.
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      // The first call creates the adapter with this activity as context and as both click
      // listeners.
      recyclerView.setAdapter(new PlaylistAdapter(this, this,
          this, playlist));
    } else {
      PlaylistAdapter adapter =
          (PlaylistAdapter) recyclerView.getAdapter();

      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreScrollPosition();

    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        boolean sameAudio =
            playlist.isSamePlaylist(audioService.getPlaylist());

        // Autoplay only if the user entered this activity to play.
        if (audioService.isStopped() ||
            (audioService.isPaused() && !sameAudio)) {
          playTrack(autoPlayTrack);
        }

        autoPlayTrack = -1;
      } else if (pendingPlaylistRefresh) {
        boolean sameAudio =
            playlist.isSamePlaylist(audioService.getPlaylist());

        // Autoplay only if the user entered this activity to play.
        if (audioService.isStopped() ||
            (audioService.isPaused() && !sameAudio)) {
          playTrack(0);
        }
      }

      // The markers are cleared only when both playlist and service exist, so without a service
      // they wait for onServiceConnected.
      pendingPlaylistRefresh = false;
    }
  }

  /**
   * A private preferences file named explicitly, separate from the activity's own getPreferences
   * file used for the scroll position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mirator.ThahaAlJunayd.AudioActivity",
        Context.MODE_PRIVATE);
  }

  /**
   * Stored preference first, then the local playlist, then the service, then SEQUENTIAL.
   * loadShuffleMode returns null only when getPrefs does, so the later fallbacks apply only then.
   */
  private Playlist.ShuffleMode getShuffleMode() {

    Playlist.ShuffleMode result = loadShuffleMode();

    if (result == null) {
      if (playlist != null) {
        result = playlist.shuffleMode;
      } else if (audioService != null) {
        result = audioService.getShuffleMode();
      } else {
        result = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return result;
  }

  /**
   * Same chain as getShuffleMode: preference, local playlist, service, then OFF.
   */
  private Playlist.RepeatMode getRepeatMode() {

    Playlist.RepeatMode result = loadRepeatMode();

    if (result == null) {
      if (playlist != null) {
        result = playlist.repeatMode;
      } else if (audioService != null) {
        result = audioService.getRepeatMode();
      } else {
        result = Playlist.RepeatMode.OFF;
      }
    }

    return result;
  }

  /**
   * A missing key reads as OFF; a stored string that is not a RepeatMode constant makes valueOf
   * throw IllegalArgumentException.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    // Default repeat mode set here.
    Playlist.RepeatMode result = null;

    SharedPreferences preferences = getPrefs();

    if (preferences != null) {
      result = Playlist.RepeatMode.valueOf(
          preferences.getString("REPEAT_MODE",
              Playlist.RepeatMode.OFF.name()));
    }

    return result;
  }

  /**
   * A missing key reads as SEQUENTIAL; valueOf throws on an unknown stored name.
   */
  private Playlist.ShuffleMode loadShuffleMode() {
    // Default shuffle mode set here.
    Playlist.ShuffleMode result = null;

    SharedPreferences preferences = getPrefs();

    if (preferences != null) {
      result = Playlist.ShuffleMode.valueOf(
          preferences.getString("PLAYLIST_MODE",
              Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    return result;
  }

  /**
   * True when both exist and the local playlist matches the service's by isSamePlaylist;
   * AudioServiceReceiver ignores every broadcast while this is false.
   */
  private boolean isCurrentPlaylistPlaying() {
    boolean result = false;

    if ((audioService != null) && (playlist != null)) {
      result = playlist.isSamePlaylist(audioService.getPlaylist());
    }

    return result;
  }

  /**
   * Selects the track locally and, when the service is connected, hands it this playlist and
   * starts the play action for that index. The item is fetched through the adapter, so nothing
   * plays before the adapter exists or when the index has no item; without a service only the
   * selection changes.
   */
  private void playTrack(final int selectedPosition) {
    if (playlist != null) {
      playlist.setCurrentIndex(selectedPosition);
    }

    PlaylistAdapter adapter =
        (PlaylistAdapter) recyclerView.getAdapter();

    if (adapter != null) {
      AudioItem selectedItem =
          adapter.getItem(selectedPosition);

      if (selectedItem != null) {
        // Start the AudioService to play the item.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);

          Intent intent =
              new Intent(audioService.getPlayAction(), null, Audio279108.this,
                  audioService.getClass());
          intent.putExtra("com.mirator.ThahaAlJunayd.extra.TRACK_INDEX",
              selectedPosition);
          startService(intent);
          // Clearing the view reference makes the next refreshPlaybackUi rewrite the title with
          // the new track's text.
          trackTitleView = null;

          // If the earlier bind has not completed, binding again with the play intent lets
          // onServiceConnected redraw; otherwise the controls are redrawn now.
          if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
          } else {
            refreshPlaybackUi();
          }
        }
      }
    }
  }

  /**
   * Brings the seek bar, times, title and play/pause buttons in line with the service. When the
   * service holds this playlist the bar is enabled with the track duration as maximum and a
   * once-a-second progress loop starts while playing; otherwise everything resets to 0:00 and the
   * no_track title, blinking stops, and the list is redrawn.
   */
  private void refreshPlaybackUi() {
    // First let's see if the seekbar needs to be active at all.
    seekBar = findViewById(R.id.seekbar);

    if (seekBar != null) {
      if ((audioService != null) && isCurrentPlaylistPlaying()) {
        seekBar.setEnabled(true);

        if (audioService.isTrackLoaded()) {
          seekBar.setMax(audioService.getDuration());

          // The title is rewritten only when it may be stale: the view was dropped, no text is
          // stored, or it still reads no_track.
          if ((trackTitleView == null) || (statusText == null) ||
              statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          String currentTime = "0:00";
          int currentPosition = audioService.getCurrentPosition();

          // -1 means no position; the bar then shows 0 and the time stays at 0:00.
          if (currentPosition != -1) {
            // Playback in progress or paused.
            seekBar.setProgress(currentPosition);
            currentTime = formatTimeText(currentPosition);
          } else {
            seekBar.setProgress(0);
          }

          setCurrentTimeText(currentTime);

          String totalTime = "0:00";
          int totalDuration = audioService.getDuration();

          // A duration of -1 keeps the total at 0:00; any other value is formatted by
          // TimeFormatter.
          if (totalDuration != -1) {
            totalTime = formatTimeText(totalDuration);
          }

          setTotalTimeText(totalTime);

          if (audioService.isPlaying()) {
            // Starts the progressRunnable loop, which reposts itself while playing.
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }

        // A new listener is installed on each refresh; only user drags seek, and only while the
        // service still holds this playlist, while the time text follows any user drag.
        SeekBar.OnSeekBarChangeListener seekBarChangeListener =
            new SeekBar.OnSeekBarChangeListener() {
              @Override
              public void onProgressChanged(SeekBar seekBar, int progress,
                  boolean fromUser) {
                if (fromUser && (audioService != null)) {
                  if (isCurrentPlaylistPlaying()) {
                    audioService.seekTo(progress);
                  }

                  // Update the time text.
                  String progressTimeText = formatTimeText(progress);
                  setCurrentTimeText(progressTimeText);
                }
              }

              @Override public void onStartTrackingTouch(SeekBar seekBar) {}

              @Override public void onStopTrackingTouch(SeekBar seekBar) {}
            };

        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);

        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");

        setTrackTitle(getString(R.string.no_track));

        resetBlinkingText();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          // Update all visible items.
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Stops the blink and forces the time visible so it cannot stay hidden after an odd number of
   * ticks; does nothing until the current-time view has been looked up.
   */
  private void resetBlinkingText() {
    if ((blinkController != null) && (currentTimeView != null)) {
      blinkController.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Saves the first fully visible row together with the playlist's player state and current index
   * in this activity's own preferences.
   */
  private void saveScrollPosition() {
    // Update the scrollIndex with the index of the first visible record
    if (layoutManager != null) {
      int scrollIndex =
          layoutManager.findFirstCompletelyVisibleItemPosition();

      // findFirstCompletelyVisibleItemPosition returns -1 (RecyclerView.NO_POSITION) when no row
      // is fully visible; row 0 is stored instead.
      if (scrollIndex == -1) {
        scrollIndex = 0;
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null) {
          editor.putInt("listIndex", scrollIndex);

          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * Only the row is read back; a missing value scrolls to row 0.
   */
  private void restoreScrollPosition() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

    if (prefs != null) {
      // Restore current position
      int scrollIndex = prefs.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(scrollIndex);
      }
    }
  }

  /**
   * Builds share text: the title, then those of album, artist and year that are present,
   * comma-separated in parentheses, then the URI for web links. Without a title only the URI is
   * used. Examples with title T, album A, artist R and year Y: all three give "T (A, R, Y)",
   * artist and year "T (R, Y)", year alone "T (Y)". The result is always wrapped by the
   * listening_to string.
   */
  private String buildNowPlayingText(AudioItem selectedAudioItem) {
    String detail = "";

    if (selectedAudioItem != null) {
      if ((selectedAudioItem.title != null) &&
          (selectedAudioItem.title.length() > 0)) {
        detail = selectedAudioItem.title;
        boolean hasAlbum = (selectedAudioItem.album != null) &&
            (selectedAudioItem.album.length() > 0);
        boolean hasArtist = (selectedAudioItem.artist != null) &&
            (selectedAudioItem.artist.length() > 0);
        boolean hasYear = (selectedAudioItem.year != null) &&
            (selectedAudioItem.year.length() > 0);

        // Build the details from album, artist, and year details.
        if (hasAlbum || hasArtist || hasYear) {
          detail = detail + " (";

          if (hasAlbum) {
            detail = detail + selectedAudioItem.album;

            if (hasArtist) {
              detail = detail + ", " + selectedAudioItem.artist;
            }

            if (hasYear) {
              detail = detail + ", " + selectedAudioItem.year;
            }
          } else if (hasArtist) {
            detail = detail + selectedAudioItem.artist;

            if (hasYear) {
              detail = detail + ", " + selectedAudioItem.year;
            }
          } else {
            detail = detail + selectedAudioItem.year;
          }

          detail = detail + ")";
        }

        // A web link's URI follows after a space.
        if (selectedAudioItem.isWebLink()) {
          if (detail.length() > 0) {
            detail = detail + " ";
          }

          detail = detail + selectedAudioItem.uri;
        }
      } else if ((selectedAudioItem.uri != null) &&
          (selectedAudioItem.uri.length() > 0)) {
        detail = selectedAudioItem.uri;
      }
    }

    return getString(R.string.listening_to, detail);
  }

  /**
   * Ends an info fetch for a live stream: clears the task references at once, then on the main
   * thread closes the wait dialog, fills the trackInfo fields and opens dialog 2. Server
   * statistics are shown only when info is not the very object returned by empty(), which the
   * error and skip paths pass.
   */
  private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    metadataTask = null;
    pendingItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          // Remove "Please Wait" dialog
          removeDialog(3);

          // Show the track information dialog.
          trackInfoTitle = "";
          trackInfoShoutcast = "";

          if ((info != null) && (info != ShoutcastInfo.empty())) {
            String eol = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
              // A non-empty song title from the stream goes below the track title after a blank
              // line, using the platform line separator.
              trackInfoTitle = item.title + eol + eol + info.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }

            // Status lines: online when serverStatus is non-zero, offline when zero, then current
            // and unique listeners, peak, maximum and bitrate, one per line.
            String title = getString(info.serverStatus != 0 ?
                R.string.metadata_status_online :
                R.string.metadata_status_offline);

            title = title + eol +
                getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners);

            title = title + eol +
                getString(R.string.metadata_peak_listeners,
                    info.peakListeners);

            title = title + eol +
                getString(R.string.metadata_max_listeners,
                    info.maxListeners);

            title = title + eol +
                getString(R.string.metadata_bitrate,
                    info.bitrate);

            trackInfoShoutcast = title;
          } else {
            trackInfoTitle = item.title;
          }

          // The tag fields are cleared so a previous file's artist or album does not show for the
          // stream.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(2);

          hasNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * True for a non-null URI unless it equals lastBadHtml, the last URI whose fetch failed.
   * Example: after a failure on U, hasNewHtml(U) is false and the details open without server
   * status, while any other URI is still fetched.
   */
  private boolean hasNewHtml(String text) {
    boolean result = text != null;

    if (result) { // Verify that there's new HTML.
      String html = lastBadHtml;

      if ((html != null) && html.equals(text)) {
        result = false; // No new HTML.
      }
    }

    return result;
  }

  // Hands the loaded playlist to the audio service, keeping the current
  // track selected when the service already plays the same playlist.
  private void syncServicePlaylist(final Playlist newPlaylist) {
    // Does nothing without a service or a new playlist.
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {
        Playlist.ensureInitialized();
        Playlist current = playlist;
        // same stays true when the local playlist is the service's own object or all listed fields
        // are equal; a null local playlist never counts as same.
        boolean same = true;

        if (current != servicePlaylist) {
          if (current != null) {
            if (!EqualsHelper.equal(servicePlaylist.name, current.name) ||
                !EqualsHelper.equal(servicePlaylist.id, current.id) ||
                !EqualsHelper.equal(servicePlaylist.source, current.source) ||
                !EqualsHelper.equal(servicePlaylist.assetFolder, current.assetFolder) ||
                !EqualsHelper.equal(servicePlaylist.shuffleMode, current.shuffleMode) ||
                !EqualsHelper.equal(servicePlaylist.title, current.title) ||
                !EqualsHelper.equal(servicePlaylist.repeatMode, current.repeatMode) ||
                !EqualsHelper.equal(servicePlaylist.timestamp, current.timestamp) ||
                !EqualsHelper.equal(servicePlaylist.items, current.items) ||
                !EqualsHelper.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
              same = false;
            }
          } else {
            same = false;
          }
        }

        if (!same) {
          // A new playlist that does not match the service's by isSamePlaylist is not handed over
          // at all.
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }

          // The service's current index is kept when it points at the item the service is playing;
          // otherwise the item is searched for in the new playlist, first by equals, then by URI
          // ignoring case. Example: a current item with URI a.mp3 found at position 5 of the new
          // list selects index 5.
          int index = servicePlaylist.getCurrentIndex();

          if ((index == -1) || !AudioItem.isSameItem(
              servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            index = -1;

            if (currentItem != null) {
              // Find the current item in the new playlist.
              if (newPlaylist.items != null) {
                int size = newPlaylist.items.size();

                for (int position = 0; position < size; position++) {
                  if (currentItem.equals(newPlaylist.items.get(position))) {
                    index = position;
                    break;
                  }
                }
              }

              // Otherwise find an item with the same URI.
              if (index == -1) {
                String uri = currentItem.uri;

                if ((newPlaylist.items != null) && (uri != null)) {
                  int size = newPlaylist.items.size();

                  for (int position = 0; position < size; position++) {
                    // A null URI in the new list never matches, since equalsIgnoreCase returns
                    // false for null.
                    if (uri.equalsIgnoreCase(newPlaylist.items.get(position).uri)) {
                      index = position;
                      break;
                    }
                  }
                }
              }
            }
          }

          // An index that stays -1 or is out of range leaves the new playlist's own selection.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }

        // The new playlist takes over the service's playback state.
        newPlaylist.playerState = audioService.getState();
      }

      // Unless the early return was taken, the service receives the new playlist with start
      // position 0.
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Receives playback broadcasts from the audio service.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Ignores every broadcast unless the service holds this playlist, so the screen only reflects
     * its own playback. STATE_CHANGED drives buttons, blinking and the seek bar per PlaybackState,
     * POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its
     * message as the title.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if (!isCurrentPlaylistPlaying()) {
        return;
      }

      if ("com.mirator.ThahaAlJunayd.broadcast.STATE_CHANGED".equals(action)) {
        String playerState =
            intent.getStringExtra("com.mirator.ThahaAlJunayd.extra.STATE");
        intent.getIntExtra("com.mirator.ThahaAlJunayd.extra.PLAYER_TYPE", 0);

        // The STATE extra must be a PlaybackState constant name; valueOf throws otherwise.
        switch (AudioService.PlaybackState.valueOf(playerState)) {
          // Preparing shows Pause at once and clears the bar and time before the track starts.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            // Enable the Pause button.
            updatePlayPauseButtons(true);

            // Reset and stop the blinking time in case it was active.
            resetBlinkingText();

            // Reset the progress bar.
            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");
            break;
          // The seek bar may have been dropped in onStop, so it is looked up again before
          // resetting.
          case Stopped:
            if (seekBar == null) {
              seekBar = findViewById(R.id.seekbar);
            }

            // Reset the seekbar and time to initial values
            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");

            // Enable the Play button.
            updatePlayPauseButtons(false);

            // Reset and stop the blinking time in case it was active.
            resetBlinkingText();

            // Clear the title text.
            if ((statusText != null) &&
                !statusText.equals(
                    getString(R.string.no_track))) {
              // The title is blanked unless it already shows the no_track text.
              setTrackTitle("");
            }
            break;
          case Playing:
            // Playing runs a full redraw, which also starts the progress loop.
            refreshPlaybackUi();

            // Enable the Pause button.
            updatePlayPauseButtons(true);

            // Reset and stop the blinking time in case it was active.
            resetBlinkingText();
            break;
          // Paused shows Play and starts the blinking time display.
          case Paused:
            // Enable the Play button.
            updatePlayPauseButtons(false);

            // Start blinking the time of the current track.
            if (blinkController != null) {
              blinkController.requestStart();
            }
            break;
          default:
            break;
        }

        // The list is redrawn after every state change so each row can reflect it.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          // Update all visible items.
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mirator.ThahaAlJunayd.broadcast.POSITION_CHANGED".equals(action)) {
        // Update the seek position.
        if (seekBar != null) {
          // A missing extra reads as position 0.
          int position =
              intent.getIntExtra("com.mirator.ThahaAlJunayd.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);

          String currentText = formatTimeText(position);
          setCurrentTimeText(currentText);
        }
      } else if ("com.mirator.ThahaAlJunayd.broadcast.NOW_PLAYING_TEXT_CHANGED".
          equals(action)) {
        String nowPlayingText =
            intent.getStringExtra("com.mirator.ThahaAlJunayd.extra.NOW_PLAYING_TEXT");

        // Empty text shows no_track; while the service is stopped and the title shows something
        // else, the title is blanked instead of showing the new text.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else if (audioService != null &&
            audioService.getState() == AudioService.PlaybackState.Stopped &&
            (statusText != null &&
                !statusText.equals(
                    getString(R.string.no_track)))) {
          nowPlayingText = "";
        }

        setTrackTitle(nowPlayingText);
      } else if ("com.mirator.ThahaAlJunayd.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to update.
      } else if ("com.mirator.ThahaAlJunayd.broadcast.ERROR".equals(action)) {
        String errorMessage =
            intent.getStringExtra("com.mirator.ThahaAlJunayd.extra.ERROR_MESSAGE");

        // A broadcast without a message leaves the title unchanged.
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Receives the results of SetRingtoneService.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mirator.ThahaAlJunayd.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mirator.ThahaAlJunayd.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Receives notifications when the playlist has been loaded, saved or
   * expanded.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Applies results from the playlist manager. A loaded or expanded playlist replaces the local
     * one, keeps the current shuffle and repeat modes, is synchronized with the service and shown;
     * NOT_LOADED triggers an expansion, and an ERROR with status ERROR_EXPANDING stops the
     * spinner.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mirator.ThahaAlJunayd.Audio279108.PlaylistManager.broadcast.PLAYLIST_LOADED".
          equals(action)) {
        // Computed before the local playlist is replaced: true when the service has no playlist or
        // holds the one shown until now, and only then is the service switched to the new one.
        boolean isCurrentPlaylist =
            (audioService != null) &&
                ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSamePlaylist(playlist));
        // The modes are read before playlist is replaced, because getShuffleMode and getRepeatMode
        // can fall back to the old playlist.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist readPlaylist =
            Audio279108_PlaylistManager.getLoadedPlaylist();

        if (readPlaylist != null) {
          // Retain the current shuffle and repeat modes.
          playlist = readPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          // Update UI with contents of loaded playlist.
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // Save playlist to ensure persistence of audio state.
          savePlaylist();

          if (isCurrentPlaylist) {
            // Replace the saved service playlist with the current playlist.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          // Loading ends with a full redraw and, for a service paused on this playlist, restarts
          // the blinking time.
          refreshPlaybackUi();

          if ((audioService != null) && isCurrentPlaylistPlaying() &&
              (audioService.getState() == AudioService.PlaybackState.Paused)) {
            if (blinkController != null) {
              blinkController.requestStart();
            }
          }
        }
      } else if ("com.mirator.ThahaAlJunayd.Audio279108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
          equals(action)) {
        // A playlist that could not be loaded is rebuilt by expansion, which also saves the
        // result.
        expandPlaylist();
      } else if ("com.mirator.ThahaAlJunayd.Audio279108.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
          equals(action)) {
        // Same as the loaded case, but without saving here, since expandPlaylist asked the manager
        // to save after expanding, and without the full redraw.
        boolean isCurrentPlaylist =
            (audioService != null) &&
                ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist readPlaylist =
            Audio279108_PlaylistManager.getLoadedPlaylist();

        if (readPlaylist != null) {
          // Retain the current shuffle and repeat modes.
          playlist = readPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          // Update UI with contents of expanded playlist.
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (isCurrentPlaylist) {
            // Replace the saved service playlist with the current playlist.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        // The spinner stops even when no playlist was delivered.
        stopRefreshAnimation();
      } else if ("com.mirator.ThahaAlJunayd.Audio279108.PlaylistManager.broadcast.PLAYLIST_SAVED".
          equals(action)) {
        // Nothing to update.
      } else if ("com.mirator.ThahaAlJunayd.Audio279108.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status =
            intent.getStringExtra("com.mirator.ThahaAlJunayd.PlaylistManager.extra.STATUS");

        if (status != null) {
          // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING changes
          // anything here.
          PlaylistStatus playlistStatus =
              PlaylistStatus.valueOf(status);

          switch (playlistStatus) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Receives broadcasts from the audio cache service.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Runnable object that updates the progress bar.
   */
  private Runnable progressRunnable =
      new Runnable() {
        // Progress loop started by refreshPlaybackUi: updates the bar and time text from the
        // service position and reposts itself every 1000 ms while isPlaying is true, so it ends on
        // its own once playback stops or pauses.
        @Override
        public void run() {
          if (audioService != null) {
            if (seekBar != null) {
              int currentPosition = audioService.getCurrentPosition();

              if (currentPosition != -1) {
                // Playback in progress or paused.
                seekBar.setProgress(currentPosition);
                String currentText =
                    formatTimeText(currentPosition);
                setCurrentTimeText(currentText);
              } else {
                // With no position (-1) the time text reads 0:00.
                seekBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
              }

              // Post the next run after 1000 millisecs if still playing.
              if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
              }
            }
          }
        }
      };

}
