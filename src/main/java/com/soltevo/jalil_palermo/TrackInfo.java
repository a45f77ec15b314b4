package com.soltevo.jalil_palermo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * A file's artist, album and year as its ID3 tag gives them ("" when the tag lacks one), and the
 * readers of ID3v2.2/2.3/2.4 tags at a file's start and of the 128-byte ID3v1 tag at its end.
 */
final class TrackInfo {

    static final int ID3V2_HEADER_LENGTH = 10;
    static final int ID3V1_LENGTH = 128;

    private static final Charset LATIN_1 = Charset.forName("ISO-8859-1");
    /** The text encodings 0-3 of ID3v2 text frames; UTF-16 (1) starts with a byte order mark. */
    private static final Charset[] ENCODINGS = {LATIN_1, Charset.forName("UTF-16"),
            Charset.forName("UTF-16BE"), Charset.forName("UTF-8")};

    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the ID3v2 tag that in starts with. Returns null when in starts with none; then no more
     * than ID3V2_HEADER_LENGTH bytes have been read.
     */
    static TrackInfo readId3v2(InputStream in) throws IOException {
        byte[] header = readBytes(in, ID3V2_HEADER_LENGTH);
        int length = id3v2Length(header);
        if (length == 0) {
            return null;
        }
        byte[] tag = Arrays.copyOf(header, length);
        read(in, tag, ID3V2_HEADER_LENGTH);
        return fromId3v2(tag);
    }

    /** Up to count bytes of in; fewer only at its end. */
    static byte[] readBytes(InputStream in, int count) throws IOException {
        byte[] bytes = new byte[count];
        return Arrays.copyOf(bytes, read(in, bytes, 0));
    }

    private static int read(InputStream in, byte[] bytes, int offset) throws IOException {
        int n;
        while ((offset < bytes.length)
                && ((n = in.read(bytes, offset, bytes.length - offset)) != -1)) {
            offset += n;
        }
        return offset;
    }

    /**
     * The length of the ID3v2 tag (its 10-byte header included) that these bytes start, or 0 when
     * they start no ID3v2.2, 2.3 or 2.4 tag.
     */
    static int id3v2Length(byte[] header) {
        if ((header.length < ID3V2_HEADER_LENGTH) || (header[0] != 'I') || (header[1] != 'D')
                || (header[2] != '3') || (header[3] < 2) || (header[3] > 4)) {
            return 0;
        }
        for (int i = 6; i < 10; i++) {
            if ((header[i] & 0x80) != 0) {
                return 0;
            }
        }
        return ID3V2_HEADER_LENGTH + number(header, 6, 4, 7);
    }

    /** Reads the text frames of a whole ID3v2 tag, header included. */
    static TrackInfo fromId3v2(byte[] tag) {
        int version = tag[3];
        int flags = tag[5] & 0xff;
        byte[] frames = Arrays.copyOfRange(tag, ID3V2_HEADER_LENGTH, tag.length);
        if (((flags & 0x80) != 0) && (version < 4)) {
            frames = resynchronise(frames);
        }
        int pos = 0;
        if ((flags & 0x40) != 0) {
            if (version == 2) {
                // In v2.2 this flag means the whole tag is compressed, with no defined method.
                return new TrackInfo("", "", "");
            }
            // The extended header is skipped: its size excludes itself in v2.3, not in v2.4.
            pos = (version == 3) ? 4 + number(frames, 0, 4, 8) : number(frames, 0, 4, 7);
        }
        int idLength = (version == 2) ? 3 : 4;
        int headerLength = (version == 2) ? 6 : 10;
        String artist = "";
        String album = "";
        String year = "";
        while ((pos >= 0) && (pos + headerLength <= frames.length) && (frames[pos] != 0)) {
            String id = new String(frames, pos, idLength, LATIN_1);
            int size = (version == 2) ? number(frames, pos + 3, 3, 8)
                    : number(frames, pos + 4, 4, (version == 3) ? 8 : 7);
            int start = pos + headerLength;
            int end = start + size;
            if ((size < 0) || (end > frames.length)) {
                break;
            }
            pos = end;
            byte[] data = Arrays.copyOfRange(frames, start, end);
            int frameFlags = (version == 2) ? 0 : (frames[start - 1] & 0xff);
            if (version == 3) {
                if ((frameFlags & 0xc0) != 0) {
                    continue; // compressed or encrypted
                }
                if ((frameFlags & 0x20) != 0) {
                    data = Arrays.copyOfRange(data, Math.min(1, data.length), data.length);
                }
            } else if (version == 4) {
                if ((frameFlags & 0x0c) != 0) {
                    continue; // compressed or encrypted
                }
                // A group byte and a 4-byte data length may come before the text.
                int skip = (((frameFlags & 0x40) != 0) ? 1 : 0)
                        + (((frameFlags & 0x01) != 0) ? 4 : 0);
                data = Arrays.copyOfRange(data, Math.min(skip, data.length), data.length);
                if ((frameFlags & 0x02) != 0) {
                    data = resynchronise(data);
                }
            }
            if (id.equals("TPE1") || id.equals("TP1")) {
                artist = text(data);
            } else if (id.equals("TALB") || id.equals("TAL")) {
                album = text(data);
            } else if (id.equals("TYER") || id.equals("TYE")) {
                year = text(data);
            } else if (id.equals("TDRC")) {
                // A timestamp such as 2004-05-01: its first four digits are the year.
                year = text(data);
                year = year.substring(0, Math.min(4, year.length()));
            }
        }
        return new TrackInfo(artist, album, year);
    }

    /** Reads an ID3v1 tag: the last 128 bytes of a file. Returns null when they are no tag. */
    static TrackInfo fromId3v1(byte[] trailer) {
        if ((trailer.length != ID3V1_LENGTH) || (trailer[0] != 'T') || (trailer[1] != 'A')
                || (trailer[2] != 'G')) {
            return null;
        }
        return new TrackInfo(field(trailer, 33, 30), field(trailer, 63, 30), field(trailer, 93, 4));
    }

    private static String field(byte[] bytes, int offset, int length) {
        return cut(new String(bytes, offset, length, LATIN_1));
    }

    /** A text frame's body: an encoding byte (0-3), then the text, which may end in a null. */
    private static String text(byte[] data) {
        if ((data.length == 0) || (data[0] < 0) || (data[0] >= ENCODINGS.length)) {
            return "";
        }
        return cut(new String(data, 1, data.length - 1, ENCODINGS[data[0]]));
    }

    /** The text before the first null, trimmed. */
    private static String cut(String s) {
        int end = s.indexOf('\0');
        return ((end < 0) ? s : s.substring(0, end)).trim();
    }

    /** Undoes unsynchronisation: every 0xff 0x00 becomes 0xff. */
    private static byte[] resynchronise(byte[] bytes) {
        byte[] out = new byte[bytes.length];
        int n = 0;
        for (int i = 0; i < bytes.length; i++) {
            out[n++] = bytes[i];
            if (((bytes[i] & 0xff) == 0xff) && (i + 1 < bytes.length) && (bytes[i + 1] == 0)) {
                i++;
            }
        }
        return Arrays.copyOf(out, n);
    }

    /** A big-endian number of count bytes of 8 bits, or of 7 when syncsafe; -1 past the end. */
    private static int number(byte[] b, int offset, int count, int bits) {
        if ((offset < 0) || (offset + count > b.length)) {
            return -1;
        }
        int n = 0;
        for (int i = offset; i < offset + count; i++) {
            n = (n << bits) | (b[i] & ((1 << bits) - 1));
        }
        return n;
    }
}
