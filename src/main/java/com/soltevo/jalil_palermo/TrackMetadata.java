package com.soltevo.jalil_palermo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stream's status as a Shoutcast v1 server reports it in /7.html, whose body is one line
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
final class TrackMetadata {

    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    private static final Pattern BODY =
            Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    final int currentListeners;
    /** Non-zero when the stream is up. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    /** The song title the stream is playing now. */
    private final String description;

    private TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
                          int uniqueListeners, int bitrate, String description) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.description = description;
    }

    /** The "nothing fetched" value; callers test for it by identity. */
    static TrackMetadata empty() {
        return EMPTY;
    }

    /** The current song title, never null. */
    String getDescription() {
        return description;
    }

    /**
     * Reads a /7.html page. Returns null when the page is not a status page (no body holding the
     * seven fields); throws NumberFormatException when one of its six counts is not a number.
     */
    static TrackMetadata parse(String html) {
        Matcher body = BODY.matcher(html);
        if (!body.find()) {
            return null;
        }
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        return new TrackMetadata(count(fields[0]), count(fields[1]), count(fields[2]),
                count(fields[3]), count(fields[4]), count(fields[5]), fields[6].trim());
    }

    private static int count(String field) {
        return Integer.parseInt(field.trim());
    }
}
