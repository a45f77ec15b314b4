/*
 * Tests TrackMetadata.parse on Shoutcast v1 status pages. The seven comma-separated figures in the
 * body map to listener counts, status and bitrate, and the song title takes everything after the
 * sixth comma. Pages without those seven fields give null, while a non-numeric count throws
 * NumberFormatException.
 */
package com.soltevo.jalil_palermo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TrackMetadataTest {

    @Test
    public void parsesShoutcastV1StatusPage() {
        TrackMetadata md = TrackMetadata.parse(
                "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<BODY>3,1,7,32,2,128,Some Artist - A Song, Live</body></html>");

        assertEquals(3, md.currentListeners);
        assertEquals(1, md.status);
        assertEquals(7, md.peakListeners);
        assertEquals(32, md.maxListeners);
        assertEquals(2, md.uniqueListeners);
        assertEquals(128, md.bitrate);
        // The song title is the rest of the line, commas included.
        assertEquals("Some Artist - A Song, Live", md.getDescription());
    }

    @Test
    public void pageWithoutTheSevenFieldsIsNoStatusPage() {
        assertNull(TrackMetadata.parse("<html><head><title>Home</title></head>"
                + "<body><h1>Welcome</h1></body></html>"));
        assertNull(TrackMetadata.parse("not html at all"));
    }

    @Test(expected = NumberFormatException.class)
    public void malformedCountThrows() {
        // "many" stands in the peak-listener position.
        TrackMetadata.parse("<html><body>3,1,many,32,2,128,Song</body></html>");
    }
}
