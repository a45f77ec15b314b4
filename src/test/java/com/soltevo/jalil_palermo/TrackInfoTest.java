/*
 * Tests TrackInfo's ID3 readers on byte arrays built in memory. tag and frame assemble ID3v2 tags
 * with the size field of each version, syncsafe encodes 7-bit sizes, put writes Latin-1 text at
 * fixed offsets and concat joins the parts. stream appends the short AUDIO block, so the reader
 * always finds bytes after the tag. The assertions cover four text encodings, trimming of trailing
 * NULs and spaces, how the year is derived, and a null result when no tag is present.
 */
package com.soltevo.jalil_palermo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.junit.Test;

public class TrackInfoTest {

    /**
     * Twelve bytes placed after each tag, and before the ID3v1 trailer, so the input holds more
     * than tag data.
     */
    private static final byte[] AUDIO = {(byte) 0xff, (byte) 0xfb, (byte) 0x90, 0x64, 0, 0, 0, 0,
            0, 0, 0, 0};

    @Test
    public void readsId3v2TextFramesInEachVersion() throws IOException {
        // v2.3: ISO-8859-1 and UTF-16 with a byte order mark, plain 32-bit frame sizes.
        TrackInfo v23 = TrackInfo.readId3v2(stream(tag(3,
                frame(3, "TIT2", 0, "Title"), frame(3, "TPE1", 0, "Artist\0"),
                frame(3, "TALB", 1, "Alb\u00fcm"), frame(3, "TYER", 0, "1999"))));
        // The frame text ends in a NUL, which the reader has to drop.
        assertEquals("Artist", v23.artist);
        // Encoding 1 goes through Java's "UTF-16", which writes a byte order mark before the text.
        assertEquals("Alb\u00fcm", v23.album);
        assertEquals("1999", v23.year);

        // v2.4: UTF-8 and UTF-16BE, syncsafe sizes (a frame over 127 bytes), year from TDRC.
        char[] padding = new char[150];
        Arrays.fill(padding, ' ');
        TrackInfo v24 = TrackInfo.readId3v2(stream(tag(4,
                frame(4, "TPE1", 3, "K\u00fcnstler" + new String(padding)),
                frame(4, "TALB", 2, "Album"), frame(4, "TDRC", 3, "2004-05-01"))));
        assertEquals("K\u00fcnstler", v24.artist);
        assertEquals("Album", v24.album);
        // Only the first four characters of the TDRC date "2004-05-01" become the year.
        assertEquals("2004", v24.year);

        // v2.2: three-letter ids, 24-bit sizes.
        TrackInfo v22 = TrackInfo.readId3v2(stream(tag(2,
                frame(2, "TP1", 0, "Old"), frame(2, "TAL", 0, "Tape"))));
        assertEquals("Old", v22.artist);
        assertEquals("Tape", v22.album);
        // With no year frame the year is an empty string, not null.
        assertEquals("", v22.year);
    }

    @Test
    public void readsId3v1TrailerOfFileWithoutId3v2() throws IOException {
        // ID3v1 layout: "TAG" at 0, then 30-byte title, artist and album fields at 3, 33 and 63,
        // and the year at 93; unwritten bytes stay zero.
        byte[] trailer = new byte[128];
        put(trailer, 0, "TAG");
        put(trailer, 3, "Title");
        put(trailer, 33, "V1 Artist");
        put(trailer, 63, "V1 Album                      ");
        put(trailer, 93, "1987");
        byte[] file = concat(AUDIO, trailer);

        // The file does not start with "ID3", so readId3v2 must give null.
        assertNull(TrackInfo.readId3v2(stream(file)));
        TrackInfo info = TrackInfo.fromId3v1(
                Arrays.copyOfRange(file, file.length - 128, file.length));
        assertEquals("V1 Artist", info.artist);
        assertEquals("V1 Album", info.album);
        assertEquals("1987", info.year);

        // Without a trailer there is no tag at all.
        assertNull(TrackInfo.fromId3v1(Arrays.copyOfRange(concat(AUDIO, new byte[128]), 12, 140)));
    }

    private static ByteArrayInputStream stream(byte[] bytes) {
        return new ByteArrayInputStream(concat(bytes, AUDIO));
    }

    /** An ID3v2.x tag holding the frames, then 16 bytes of padding. */
    private static byte[] tag(int version, byte[]... frames) {
        // The 16 zero bytes after the frames count toward the tag size.
        byte[] body = concat(concat(frames), new byte[16]);
        // Magic "ID3", major version, revision 0 and flags 0, then four size bytes that syncsafe
        // fills in.
        byte[] header = {'I', 'D', '3', (byte) version, 0, 0, 0, 0, 0, 0};
        syncsafe(header, 6, body.length);
        return concat(header, body);
    }

    private static byte[] frame(int version, String id, int encoding, String text) {
        // The array index is the ID3 encoding byte, so encoding 2 picks UTF-16BE.
        String[] charsets = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};
        byte[] data = concat(new byte[] {(byte) encoding},
                text.getBytes(Charset.forName(charsets[encoding])));
        // v2.2 frames have a 3-byte id and 3-byte size; later versions have a 4-byte id, 4-byte
        // size and 2 flag bytes.
        byte[] header = new byte[version == 2 ? 6 : 10];
        put(header, 0, id);
        int n = data.length;
        if (version == 2) {
            header[3] = (byte) (n >> 16);
            header[4] = (byte) (n >> 8);
            header[5] = (byte) n;
        } else if (version == 3) {
            // Only the low two of the four size bytes are written, so v2.3 frames here must stay
            // under 65536 bytes.
            header[6] = (byte) (n >> 8);
            header[7] = (byte) n;
        } else {
            syncsafe(header, 4, n);
        }
        return concat(header, data);
    }

    private static void syncsafe(byte[] b, int at, int n) {
        // Seven bits per byte, most significant byte first: 160 gives 0, 0, 1, 32, since 160 = 1 *
        // 128 + 32.
        for (int i = 3; i >= 0; i--) {
            b[at + i] = (byte) (n & 0x7f);
            n >>= 7;
        }
    }

    private static void put(byte[] b, int at, String s) {
        // Characters outside Latin-1 would turn into '?' bytes.
        byte[] bytes = s.getBytes(Charset.forName("ISO-8859-1"));
        System.arraycopy(bytes, 0, b, at, bytes.length);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
