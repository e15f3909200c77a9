/*
 * Downloads the file at a URI into a path on one worker thread, one queued intent after another,
 * and reports each stage as a local broadcast. A download intent runs through download():
 * openConnection() follows up to five redirects, the answer's status and media type are checked,
 * and the body is streamed into a ".part" file that is renamed onto the target once complete. A
 * cancel intent is marked in cancelledUris as soon as it arrives, and the copy loop checks that
 * set before every read; it is the only state shared between the main thread and the worker. Each
 * broadcast carries the request's extras back through createBroadcast().
 */
package com.mirator.ThahaAlJunayd;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file a time into the audio cache and reports the progress with local broadcasts.
 */
public class FileDownloader extends IntentService {

    /**
     * Used for connecting and for each read, and again on every redirect hop, so a stalled server
     * ends in an error after 15 seconds instead of holding up the queue.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * Progress broadcasts come at most once per 250 ms; the first chunk is always reported because
     * the last report time starts at 0.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;
    /**
     * After five followed redirects the sixth redirect answer is handed back as it is, and
     * download() reports it as an HTTP error.
     */
    private static final int MAX_REDIRECTS = 5;

    //URIs whose download was cancelled. Filled on the main thread, read by the running download.
    private static final Set<String> cancelledUris = ConcurrentHashMap.newKeySet();

    /**
     * The name given to super names the worker thread on which onHandleIntent runs.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkPolicy.init(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so the mark is set
        // while an earlier download may still be copying; marking it only in onHandleIntent would
        // wait until that download had ended.
        if (intent != null && "com.example.audioapp.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            //Mark it right away, so that a running download sees it.
            String uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
            if (uri != null && uri.length() > 0) {
                cancelledUris.add(uri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        if ("com.example.audioapp.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            //Every download queued before the cancel has run by now. If none of them took the cancel,
            //no download of the URI was running or waiting: drop the mark so it can't stop a later
            //download, and report the cancel so the item leaves its queued state.
            String uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && cancelledUris.remove(uri)) {
                broadcast("CANCELLED", intent, null);
            }
            return;
        }

        download(intent);
    }

    private void download(Intent intent) {
        final String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
        // This check sits before the try because the finally's remove() on a ConcurrentHashMap key
        // set does not accept a null key.
        if (fromUri == null || fromUri.length() <= 0) {
            return;
        }

        try {
            final String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
            if (toPath == null || toPath.length() <= 0) {
                broadcast("ERROR", intent, null);
                return;
            }

            //Cancelled before it started.
            if (cancelledUris.contains(fromUri)) {
                broadcast("CANCELLED", intent, null);
                return;
            }

            broadcast("DOWNLOADING", intent, null);

            File file = new File(toPath);
            // Bytes go to a sibling file first, e.g. "/cache/a.mp3.part" for "/cache/a.mp3", so
            // the target path only gets the file through the rename after every byte has arrived.
            File partFile = new File(toPath + ".part");
            HttpURLConnection httpConnection = null;
            try {
                URLConnection connection = openConnection(fromUri,
                        intent.getStringExtra("com.example.audioapp.extra.ACCEPT_HEADER"));
                // Only an HTTP(S) connection has a status code; a connection of another scheme
                // goes straight on to the media type check.
                if (connection instanceof HttpURLConnection) {
                    httpConnection = (HttpURLConnection) connection;

                    // Returns the status already read in openConnection(), so no second request is
                    // made.
                    int responseCode = httpConnection.getResponseCode();
                    //An error, or a redirect that was not followed.
                    if (responseCode >= 300) {
                        String responseMessage = httpConnection.getResponseMessage();
                        broadcast("ERROR", intent, "HTTP " + responseCode +
                                ((responseMessage != null && responseMessage.length() > 0) ? " " + responseMessage : ""));
                        return;
                    }
                }

                //Refuse answers that aren't audio, such as an HTML error page.
                String mediaType = getMediaType(connection.getContentType());
                // An empty media type, as from a missing Content-Type, is never refused;
                // "Text/HTML; charset=utf-8" becomes "text/html" and is refused when the list
                // holds "text/html".
                if (isUnacceptable(mediaType,
                        intent.getStringArrayListExtra("com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES"))) {
                    broadcast("ERROR", intent, getString(R.string.error_unacceptable_content_type, mediaType));
                    return;
                }

                // This is -1 when the server sends no length; the completeness check below is then
                // skipped and progress broadcasts carry -1 as the total.
                final long totalBytes = connection.getContentLengthLong();

                // The absolute file gives a relative path a parent to create; a folder that still
                // can't be made surfaces as an IOException from the FileOutputStream.
                File folder = partFile.getAbsoluteFile().getParentFile();
                if (folder != null && !folder.exists()) {
                    folder.mkdirs();
                }

                long progressBytes = 0;
                boolean cancelled = false;
                InputStream in = connection.getInputStream();
                try {
                    OutputStream out = new FileOutputStream(partFile);
                    try {
                        byte[] buffer = new byte[16384];
                        long lastProgressTime = 0;
                        while (true) {
                            // The mark is checked before each read, so a cancel takes effect once
                            // the read in progress returns, at worst after the read timeout.
                            if (cancelledUris.contains(fromUri)) {
                                cancelled = true;
                                break;
                            }

                            int count = in.read(buffer);
                            if (count == -1) {
                                break;
                            }
                            out.write(buffer, 0, count);
                            progressBytes += count;

                            long now = System.currentTimeMillis();
                            // E.g. with a report at 1000 ms, a chunk at 1100 ms is not reported
                            // and one at 1300 ms is, since 300 >= 250.
                            if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                                lastProgressTime = now;
                                broadcastProgress(intent, progressBytes, totalBytes);
                            }
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }

                if (cancelled) {
                    // Nothing of a cancelled download stays on disk.
                    partFile.delete();
                    broadcast("CANCELLED", intent, null);
                    return;
                }

                // E.g. a Content-Length of 1000 with 800 bytes read means the connection ended
                // early; the IOException lands in the catch below, which deletes the part file and
                // reports ERROR.
                if (totalBytes >= 0 && progressBytes != totalBytes) {
                    throw new IOException(getString(R.string.error_incomplete_download, progressBytes, totalBytes));
                }

                //Put the finished file in place.
                if (file.exists()) {
                    file.delete();
                }
                if (!partFile.renameTo(file)) {
                    throw new IOException(getString(R.string.error_unable_to_save_file, toPath));
                }

                broadcast("DOWNLOADED", intent, null);
            } catch (IOException | SecurityException e) {
                partFile.delete();
                String message = e.getMessage();
                // An exception without a message is described by toString(), so the ERROR
                // broadcast carries some text.
                broadcast("ERROR", intent, (message != null && message.length() > 0) ? message : e.toString());
            } finally {
                // httpConnection is only set for HTTP answers that reached this point, including
                // those refused above.
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
            }
        } finally {
            //The download has ended, a later one of the same URI starts afresh.
            cancelledUris.remove(fromUri);
        }
    }

    //Opens the connection, following redirects (also from http to https).
    private URLConnection openConnection(String uri, String acceptHeader) throws IOException {
        URL url = new URL(uri);
        for (int redirects = 0; ; redirects++) {
            // Each hop opens a new connection with the same timeouts and Accept header;
            // getResponseCode() below sends its request.
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            if (!(connection instanceof HttpURLConnection)) {
                return connection;
            }

            HttpURLConnection httpConnection = (HttpURLConnection) connection;
            // The connection follows redirects within one protocol by itself, so the loop only
            // sees the ones it refused, such as http to https.
            httpConnection.setInstanceFollowRedirects(true);

            int responseCode = httpConnection.getResponseCode();
            boolean isRedirect = (responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                    responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                    responseCode == HttpURLConnection.HTTP_SEE_OTHER ||
                    responseCode == 307 || responseCode == 308);
            String location = httpConnection.getHeaderField("Location");
            // A non-redirect answer, a redirect without Location, or the redirect after five
            // followed ones is returned unchanged for download() to check.
            if (!isRedirect || location == null || location.length() <= 0 || redirects >= MAX_REDIRECTS) {
                return httpConnection;
            }

            //A redirect the connection didn't follow itself, such as one from http to https. One to
            //another protocol, or from https to http, is not followed: the caller reports it.
            URL target = new URL(url, location);
            if (!"https".equals(target.getProtocol()) &&
                    !("http".equals(target.getProtocol()) && "http".equals(url.getProtocol()))) {
                return httpConnection;
            }
            // The refused hop is closed before the next one is opened.
            httpConnection.disconnect();
            url = target;
        }
    }

    private static String getMediaType(String contentType) {
        if (contentType == null) {
            return "";
        }

        int end = contentType.indexOf(';');
        if (end >= 0) {
            contentType = contentType.substring(0, end);
        }
        // Locale.ROOT keeps the lowercasing independent of the device's language.
        return contentType.trim().toLowerCase(Locale.ROOT);
    }

    private static boolean isUnacceptable(String mediaType, ArrayList<String> unacceptableMimeTypes) {
        // A null list refuses nothing; each entry is trimmed and lowercased, so " Text/HTML "
        // matches "text/html".
        if (mediaType == null || mediaType.length() <= 0 || unacceptableMimeTypes == null) {
            return false;
        }

        for (String type : unacceptableMimeTypes) {
            if (type != null && mediaType.equals(type.trim().toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    private void broadcastProgress(Intent source, long progressBytes, long totalBytes) {
        Intent intent = createBroadcast("PROGRESS", source);
        // Both counts are longs, so files over 2 GB are counted correctly.
        intent.putExtra("com.example.audioapp.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.example.audioapp.extra.TOTAL_BYTES", totalBytes);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(String name, Intent source, String errorMessage) {
        Intent intent = createBroadcast(name, source);
        // The ERROR_MESSAGE extra is only added when a message is given.
        if (errorMessage != null) {
            intent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", errorMessage);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    //A broadcast carrying back the extras the cache service reads.
    private Intent createBroadcast(String name, Intent source) {
        Intent intent = new Intent();
        // The action ends with the stage name, e.g. "...broadcast.PROGRESS", so a receiver can
        // filter on each stage.
        intent.setAction("com.example.audioapp.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.audioapp.extra.FROM_URI",
                source.getStringExtra("com.example.audioapp.extra.FROM_URI"));
        intent.putExtra("com.example.audioapp.extra.TO_PATH",
                source.getStringExtra("com.example.audioapp.extra.TO_PATH"));
        intent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME",
                source.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME"));
        // AUTOPLAY falls back to false when the request carried none.
        intent.putExtra("com.example.audioapp.extra.AUTOPLAY",
                source.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = source.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
        // The PendingIntent is copied only when present, so receivers see no extra rather than a
        // null one.
        if (autoplayIntent != null) {
            intent.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        return intent;
    }
}
