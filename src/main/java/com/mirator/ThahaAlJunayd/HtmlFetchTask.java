package com.mirator.ThahaAlJunayd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Fetches the SHOUTcast status page /7.html of a live stream in the
 * background and reads it into a ShoutcastInfo.
 */
class HtmlFetchTask extends MetadataTask<String> {

    /**
     * Told on the main thread about the stream's URI (not the status page's).
     */
    interface FetchCallback {
        void onError(String uri);

        void onSuccess(String uri, ShoutcastInfo info);
    }

    private static final int TIMEOUT_MILLIS = 10000;

    // The status page is one short line; anything longer is not one.
    private static final int MAX_BODY_BYTES = 8 * 1024;

    private final FetchCallback fetchCallback;

    private volatile String streamUri;
    private volatile ShoutcastInfo info;

    HtmlFetchTask(FetchCallback callback) {
        super(null);
        fetchCallback = callback;
    }

    @Override
    boolean run(String uri) throws Exception {
        streamUri = uri;

        URL statusUrl = getStatusUrl(uri);
        if (statusUrl == null) {
            errorMessage = "Not a web stream: " + uri;
            return false;
        }

        String body = fetch(statusUrl);
        info = body != null ? ShoutcastInfo.parse(body) : null;
        if (info == null) {
            errorMessage = "No SHOUTcast status at " + statusUrl;
            return false;
        }

        return true;
    }

    @Override
    void deliver(boolean success) {
        if (fetchCallback == null) {
            return;
        }

        ShoutcastInfo result = info;
        if (success && result != null) {
            fetchCallback.onSuccess(streamUri, result);
        }
        else {
            fetchCallback.onError(streamUri);
        }
    }

    // http(s)://host:port/7.html of the stream, or null when it is no web address.
    private static URL getStatusUrl(String uri) throws IOException {
        URL url = new URL(uri.trim());
        String protocol = url.getProtocol().toLowerCase(Locale.US);
        if (!protocol.equals("http") && !protocol.equals("https")) {
            return null;
        }

        String host = url.getHost();
        if (host == null || host.length() == 0) {
            return null;
        }

        int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
        return new URL(protocol, host, port, "/7.html");
    }

    // The page's text, or null unless the server answers 200.
    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setUseCaches(false);
            // SHOUTcast serves 7.html only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int read;
                while (out.size() < MAX_BODY_BYTES && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, Math.min(read, MAX_BODY_BYTES - out.size()));
                }
                return out.toString(getCharset(connection.getContentType()));
            }
            finally {
                in.close();
            }
        }
        finally {
            connection.disconnect();
        }
    }

    // The charset named by a Content-Type header, UTF-8 when none or unknown.
    private static String getCharset(String contentType) {
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                String value = param.trim();
                if (value.toLowerCase(Locale.US).startsWith("charset=")) {
                    String charset = value.substring(8).trim().replace("\"", "");
                    try {
                        if (charset.length() > 0 && Charset.isSupported(charset)) {
                            return charset;
                        }
                    }
                    catch (IllegalArgumentException e) {
                        // An illegal name: use the default.
                    }
                }
            }
        }

        return "UTF-8";
    }
}
