/*
 * The constructor reads the stream strictly forward. It parses the 10-byte header, reads the ID3v2
 * body if the header says "ID3", and hands the body to readId3v2, which walks its frames. If any
 * field is still empty and the file size is known, it skips to the last 128 bytes and fills only
 * the empty fields from an ID3v1 tag. The static helpers decode sizes and text for both steps.
 */
package com.soltevo.carole_samaha;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The tags of an audio file (title, artist, album, year), read from the file's own bytes: the
 * ID3v2 tag at its start (versions 2.2 to 2.4), then the ID3v1 tag in its last 128 bytes for
 * what is still empty. A tag that is not there is an empty string.
 */
final class TagParser {
    String title = "";
    String artist = "";
    String album = "";
    String year = "";

    /** Reads the tags from the file's bytes; length is the file's size, or -1 if unknown. */
    TagParser(InputStream in, long length) throws IOException {
        byte[] header = new byte[10];
        // read counts the bytes consumed so far, because skipping toward the ID3v1 tag is relative
        // to the current position in a forward-only stream.
        long read = readFully(in, header);
        if (read == 10 && header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
            // Header byte 3 is the major version, byte 5 the flags, and bytes 6 to 9 the tag size
            // without the header. If the stream ends early, readFully leaves the rest as zeros,
            // and frame parsing stops at the first zero byte.
            byte[] tag = new byte[synchsafe(header, 6)];
            read += readFully(in, tag);
            readId3v2(tag, header[3], header[5]);
        }
        // An unknown length (-1) fails this test. For example, with length 5000 and 267 bytes
        // read, 4605 bytes are skipped.
        if (length >= read + 128 && (title.isEmpty() || artist.isEmpty() || album.isEmpty()
                || year.isEmpty())) {
            long skip = length - 128 - read;
            while (skip > 0) {
                long skipped = in.skip(skip);
                // skip may skip fewer bytes than asked, so the loop repeats. A zero or negative
                // result gives up on ID3v1 and keeps what ID3v2 gave.
                if (skipped <= 0) {
                    return;
                }
                skip -= skipped;
            }
            byte[] tag = new byte[128];
            if (readFully(in, tag) == 128 && tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G') {
                // ID3v1 uses fixed Latin-1 fields: title at 3, artist at 33, album at 63 (each 30
                // bytes), and year at 93 (4 bytes).
                title = title.isEmpty() ? latin1(tag, 3, 30) : title;
                artist = artist.isEmpty() ? latin1(tag, 33, 30) : artist;
                album = album.isEmpty() ? latin1(tag, 63, 30) : album;
                year = year.isEmpty() ? latin1(tag, 93, 4) : year;
            }
        }
    }

    private void readId3v2(byte[] tag, int version, int flags) {
        boolean v22 = version == 2;
        int frameHeader = v22 ? 6 : 10;
        int pos = 0;
        if (!v22 && (flags & 0x40) != 0 && tag.length >= 4) {
            // An extended header: its size counts itself in 2.4 but not in 2.3.
            pos = version == 4 ? synchsafe(tag, 0) : int32(tag, 0) + 4;
        }
        // The loop ends at padding (a zero byte), at the end of the tag, or when pos turns
        // negative because a huge size overflowed the addition.
        while (pos >= 0 && pos + frameHeader <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, v22 ? 3 : 4, StandardCharsets.ISO_8859_1);
            // Version 2.2 frames have a 3-byte id and a 3-byte big-endian size. Version 2.3 uses a
            // plain 32-bit size, and 2.4 a synchsafe one, after a 4-byte id.
            int size = v22 ? ((tag[pos + 3] & 0xff) << 16) | ((tag[pos + 4] & 0xff) << 8)
                    | (tag[pos + 5] & 0xff) : version == 4 ? synchsafe(tag, pos + 4) : int32(tag, pos + 4);
            int start = pos + frameHeader;
            // A zero, negative or overlong size stops parsing, so later frames are lost but
            // earlier values are kept.
            if (size <= 0 || start + size > tag.length) {
                break;
            }
            if (id.equals("TIT2") || id.equals("TT2")) {
                title = text(tag, start, size);
            } else if (id.equals("TPE1") || id.equals("TP1")) {
                artist = text(tag, start, size);
            } else if (id.equals("TALB") || id.equals("TAL")) {
                album = text(tag, start, size);
            } else if (id.equals("TYER") || id.equals("TYE") || id.equals("TDRC")) {
                String date = text(tag, start, size);
                // A 2.4 date such as "2004-05-06" is cut to "2004".
                year = date.length() > 4 ? date.substring(0, 4) : date;
            }
            // Frames with other ids are skipped over by their size.
            pos = start + size;
        }
    }

    /** A text frame's value: an encoding byte, then the text; the first of several values. */
    private static String text(byte[] b, int start, int size) {
        Charset charset;
        // Encoding 0 or any unknown byte is read as Latin-1, 1 as UTF-16 with its byte-order mark,
        // 2 as UTF-16BE, and 3 as UTF-8. The caller's size check guarantees size is at least 1.
        switch (b[start]) {
            case 1:
                charset = StandardCharsets.UTF_16;
                break;
            case 2:
                charset = StandardCharsets.UTF_16BE;
                break;
            case 3:
                charset = StandardCharsets.UTF_8;
                break;
            default:
                charset = StandardCharsets.ISO_8859_1;
        }
        return cut(new String(b, start + 1, size - 1, charset));
    }

    private static String latin1(byte[] b, int start, int size) {
        return cut(new String(b, start, size, StandardCharsets.ISO_8859_1));
    }

    private static String cut(String s) {
        // A NUL ends the value, so of several NUL-separated values only the first is kept.
        int end = s.indexOf('\0');
        return (end >= 0 ? s.substring(0, end) : s).trim();
    }

    private static int synchsafe(byte[] b, int i) {
        // Each byte gives 7 bits, so bytes 00 00 02 01 make 2*128+1 = 257, and the largest value
        // is 2^28-1.
        return ((b[i] & 0x7f) << 21) | ((b[i + 1] & 0x7f) << 14) | ((b[i + 2] & 0x7f) << 7) | (b[i + 3] & 0x7f);
    }

    private static int int32(byte[] b, int i) {
        // A set top bit makes the value negative, which the size check in readId3v2 treats as the
        // end of the frames.
        return ((b[i] & 0xff) << 24) | ((b[i + 1] & 0xff) << 16) | ((b[i + 2] & 0xff) << 8) | (b[i + 3] & 0xff);
    }

    private static int readFully(InputStream in, byte[] b) throws IOException {
        int n = 0;
        // read may return fewer bytes than asked for, so the loop continues until the array is
        // full or the stream ends. Callers compare the returned count to see whether it was
        // filled.
        while (n < b.length) {
            int count = in.read(b, n, b.length - n);
            if (count < 0) {
                break;
            }
            n += count;
        }
        return n;
    }
}
