/*
 * Fetches the statistics page next to a live stream URL on a worker thread. It strips the HTML
 * tags and splits the text into the seven fields of a ShoutcastInfo. Each failure stores an error
 * code and returns ShoutcastInfo.empty(). onPostExecute then reports the error, if any, and always
 * delivers the info, so the listener gets exactly one onInfoLoaded per run.
 */
package com.dorvavex.umdaiman;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics from its server's /7.html page, a single line of
 * current listeners, status, peak, max, unique listeners, bitrate and song title.
 */
final class LiveTrackInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
    /**
     * The server could not be reached or read.
     */
    static final int ERROR_IO = -1;
    /**
     * The server answered with an error status.
     */
    static final int ERROR_HTTP = -2;
    /**
     * The page is not a statistics line.
     */
    static final int ERROR_FORMAT = -3;

    interface Listener {
        void onInfoLoaded(ShoutcastInfo info);

        void onError(String url, int code);
    }

    private final Listener listener;
    /**
     * Kept from doInBackground so that onPostExecute can pass it to onError.
     */
    private String url;
    /**
     * Zero means success. It is written on the worker thread and read in onPostExecute, after
     * doInBackground has finished.
     */
    private int error;

    LiveTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        try {
            // The absolute path "/7.html" replaces the stream URL's whole path and query, keeping
            // the scheme, host and port.
            URL page = new URL(new URL(url), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                // Only 200 counts as success; every other status, including other 2xx codes, gives
                // ERROR_HTTP.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_HTTP;
                    return ShoutcastInfo.empty();
                }
                StringBuilder text = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                // Lines are joined with no separator, so a line break inside the page vanishes
                // from the parsed text.
                for (String line; (line = reader.readLine()) != null; ) {
                    text.append(line);
                }
                reader.close();
                // Removing every tag leaves the bare comma-separated line that the page body
                // holds.
                return parse(text.toString().replaceAll("<[^>]*>", ""));
            } finally {
                // Runs after the return value has been computed, so the connection is released on
                // every path, including errors.
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_IO;
            return ShoutcastInfo.empty();
        }
    }

    private ShoutcastInfo parse(String line) {
        // The limit of 7 keeps commas in the song title: "3,1,10,100,5,128,A, B" gives fields[6] =
        // "A, B".
        String[] fields = line.split(",", 7);
        // Fewer than six commas means the text is not a statistics line.
        if (fields.length < 7) {
            error = ERROR_FORMAT;
            return ShoutcastInfo.empty();
        }
        ShoutcastInfo info = new ShoutcastInfo();
        // A single non-integer among the first six fields makes the whole result empty rather than
        // partly filled.
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            error = ERROR_FORMAT;
            return ShoutcastInfo.empty();
        }
        info.streamTitle = fields[6].trim();
        return info;
    }

    /**
     * A failure is reported first, then the empty info, so the dialog still opens.
     */
    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (error != 0) {
            listener.onError(url, error);
        }
        listener.onInfoLoaded(info);
    }
}
