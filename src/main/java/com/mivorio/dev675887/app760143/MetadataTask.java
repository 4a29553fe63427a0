/*
 * Fetches a Shoutcast status page in the background and parses it into StreamMetadata.
 * doInBackground builds the page URL, checks the status code and then reads and parses the body.
 * read() decodes a capped body in the page's charset, and parse() strips tags and splits the text
 * into the seven fields. Every failure ends in StreamMetadata.empty(), so the listener always gets
 * a non-null value.
 */
package com.mivorio.dev675887.app760143;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Track info for a live stream: executed with the stream's URL, it fetches the Shoutcast status
 * page /7.html at the same host and port, whose body reads
 * "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle",
 * and hands the parsed StreamMetadata (StreamMetadata.empty() when the page is missing,
 * unreachable or not of that form) to its listener on the main thread.
 */
public class MetadataTask extends InfoTask<String, StreamMetadata> {

    /** Receives the stream's metadata on the main thread; never called once cancelled. */
    public interface Listener {
        void onMetadataLoaded(StreamMetadata metadata);
    }

    /**
     * The same 5 s is used for connecting and for each read, so a dead server gives up quickly.
     */
    private static final int TIMEOUT_MS = 5000;
    // The page is a few dozen bytes; the cap stops a server that answers with audio instead.
    private static final int MAX_PAGE_BYTES = 16 * 1024;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Listener listener;

    public MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            // Keeps the stream's protocol, host and port but replaces its path. A stream on port
            // 8000 at path /live asks for port 8000 at /7.html. When the URL names no port,
            // getPort() is -1, which keeps the protocol's default port.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                // Shoutcast servers answer /7.html only to browser-like clients.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                // Only 200 is read; a redirect or an error status gives no metadata.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return StreamMetadata.empty();
                }
                return parse(read(connection));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            // A malformed URL, an unreachable server or a broken answer all mean "no metadata".
            return StreamMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        this.listener.onMetadataLoaded(metadata);
    }

    private static String read(HttpURLConnection connection) throws IOException {
        // The page's charset when the server names one, UTF-8 otherwise.
        String contentType = connection.getContentType();
        // For "text/html; charset=ISO-8859-1", at points at "charset=", and the 8 characters after
        // it give "ISO-8859-1". A header without charset falls back to UTF-8.
        int at = contentType != null ? contentType.toLowerCase(Locale.US).indexOf("charset=") : -1;
        String charset = at >= 0 ? contentType.substring(at + 8).split(";")[0].trim() : "UTF-8";
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // The size is checked before each read, so the body can exceed 16 KiB by up to 1023
            // bytes before the loop stops.
            while (out.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // An unknown charset name throws UnsupportedEncodingException, an IOException, which
            // doInBackground turns into empty metadata.
            return out.toString(charset);
        } finally {
            in.close();
        }
    }

    /** The metadata in the page's text, or StreamMetadata.empty() when it is not of that form. */
    private static StreamMetadata parse(String html) {
        Matcher body = BODY.matcher(html);
        // Uses only the body's inner text when there is a body, and otherwise the whole answer,
        // with any tags removed.
        String text = (body.find() ? body.group(1) : html).replaceAll("<[^>]*>", "").trim();
        // Limit 7: everything after the sixth comma is the song title, commas included.
        String[] fields = text.split(",", 7);
        // "12,1,40,100,9,128,Artist - Song, Live" gives six numbers and the title "Artist - Song,
        // Live". Text with fewer than six commas is not this page.
        if (fields.length < 7) {
            return StreamMetadata.empty();
        }
        try {
            return new StreamMetadata(
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        } catch (NumberFormatException e) {
            return StreamMetadata.empty();
        }
    }
}
