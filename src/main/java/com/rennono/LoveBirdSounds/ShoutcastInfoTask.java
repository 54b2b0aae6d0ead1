/*
 * Looks up a live stream's SHOUTcast status on a background thread and hands the outcome to a
 * listener on the main thread. doInBackground derives the server's /7.html address from the stream
 * URL, fetches it with a browser User-Agent, and passes the body to ShoutcastMetadata.parse. On
 * failure it records an error code in a field instead of throwing. onPostExecute reads that field,
 * so url and error carry state from the worker thread to the main thread through AsyncTask's
 * ordering.
 */
package com.rennono.LoveBirdSounds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast server's /7.html page.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastMetadata> {
    /** The server answered, but with no usable status page. */
    private static final int ERROR_NO_STATUS_PAGE = -1;
    /** The server could not be reached. */
    private static final int ERROR_UNREACHABLE = -3;
    /**
     * Applies separately to opening the connection and to each read, so a slow body can take
     * longer than five seconds in total.
     */
    private static final int TIMEOUT_MS = 5000;

    private final TrackInfoTask.Listener listener;
    private String url;
    /**
     * Read only when the result is null; it stays 0 after a successful lookup.
     */
    private int error;

    public ShoutcastInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... params) {
        // Only the first argument is used; it is kept so onPostExecute can report which URL
        // failed.
        url = params[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(url);
            // A URL without an explicit port gives -1, so the protocol's default is used: 80 for
            // an http URL.
            int port = streamUrl.getPort() != -1 ? streamUrl.getPort() : streamUrl.getDefaultPort();
            // The stream's own path and query are dropped; only the scheme, host and port carry
            // over to the status page.
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), port, "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            // SHOUTcast servers only give the status page to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_NO_STATUS_PAGE;
                return null;
            }
            // parse returns null for a body not in the seven-field form, and that is reported like
            // a missing page.
            ShoutcastMetadata metadata = ShoutcastMetadata.parse(readBody(connection));
            if (metadata == null) {
                error = ERROR_NO_STATUS_PAGE;
            }
            return metadata;
        } catch (IOException e) {
            error = ERROR_UNREACHABLE;
            return null;
        } finally {
            // Runs on every return path, including both early null returns, so the connection is
            // released each time.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the whole body into memory before decoding, so a multi-byte UTF-8 character split
     * across two 4096-byte reads still decodes correctly.
     */
    private static String readBody(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * A failed lookup is reported first, then the dialog still opens with the empty metadata.
     */
    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        if (metadata != null) {
            listener.onTrackInfo(metadata);
        } else {
            // onError comes before the empty result, so the listener can record the cause before
            // its dialog opens.
            listener.onError(url, error);
            listener.onTrackInfo(ShoutcastMetadata.empty());
        }
    }
}
