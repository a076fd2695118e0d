package com.mivorio.dev842139.app960923;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * A track's ID3 tag, read from the track's own bytes: the v2.3 / v2.4 tag at the start, or else
 * the v1 tag in the last 128 bytes. A field the tag lacks is "".
 */
public class ID3TagInfo {
    private static final String[] CHARSETS = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};

    private String title = "";
    private String artist = "";
    private String album = "";
    private String year = "";

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    private boolean isEmpty() {
        return title.isEmpty() && artist.isEmpty() && album.isEmpty() && year.isEmpty();
    }

    /**
     * Reads the tag of the track the buffer holds, or null when it has none.
     */
    static ID3TagInfo read(ByteBuffer track) {
        int length = track.remaining();
        if (length >= 10 && track.get(0) == 'I' && track.get(1) == 'D' && track.get(2) == '3') {
            byte[] head = new byte[10];
            track.get(head);
            int size = syncsafe(head, 6);
            if (size <= track.remaining()) {
                byte[] body = new byte[size];
                track.get(body);
                ID3TagInfo info = readV2(head[3], head[5], body);
                if (!info.isEmpty()) {
                    return info;
                }
            }
        }

        // The v1 tag: "TAG", then title, artist and album of 30 bytes each and the year of 4.
        if (length < 128) {
            return null;
        }
        byte[] tail = new byte[128];
        track.position(length - 128);
        track.get(tail);
        if (tail[0] != 'T' || tail[1] != 'A' || tail[2] != 'G') {
            return null;
        }
        ID3TagInfo info = new ID3TagInfo();
        info.title = latin1(tail, 3, 30);
        info.artist = latin1(tail, 33, 30);
        info.album = latin1(tail, 63, 30);
        info.year = latin1(tail, 93, 4);
        return info.isEmpty() ? null : info;
    }

    private static ID3TagInfo readV2(int version, int flags, byte[] body) {
        ID3TagInfo info = new ID3TagInfo();
        if (version != 3 && version != 4) {
            return info;
        }
        int pos = 0;
        if ((flags & 0x40) != 0) {
            // The extended header's size counts itself in v2.4 only.
            pos = version == 4 ? syncsafe(body, 0) : 4 + int32(body, 0);
        }
        while (pos + 10 <= body.length && body[pos] != 0) {
            String id = new String(body, pos, 4, Charset.forName("ISO-8859-1"));
            int size = version == 4 ? syncsafe(body, pos + 4) : int32(body, pos + 4);
            int start = pos + 10;
            pos = start + size;
            if (size < 1 || pos > body.length) {
                break;
            }
            String text = text(body, start, size);
            if (id.equals("TIT2")) {
                info.title = text;
            } else if (id.equals("TPE1")) {
                info.artist = text;
            } else if (id.equals("TALB")) {
                info.album = text;
            } else if (id.equals("TYER") || id.equals("TDRC")) {
                info.year = text.length() > 4 ? text.substring(0, 4) : text;
            }
        }
        return info;
    }

    /**
     * A text frame: an encoding byte, then the text; only its first value is kept.
     */
    private static String text(byte[] data, int start, int size) {
        int encoding = data[start];
        if (encoding < 0 || encoding >= CHARSETS.length) {
            return "";
        }
        String text = new String(data, start + 1, size - 1, Charset.forName(CHARSETS[encoding]));
        int end = text.indexOf('\0');
        return (end < 0 ? text : text.substring(0, end)).trim();
    }

    private static String latin1(byte[] data, int start, int length) {
        String text = new String(data, start, length, Charset.forName("ISO-8859-1"));
        int end = text.indexOf('\0');
        return (end < 0 ? text : text.substring(0, end)).trim();
    }

    private static int syncsafe(byte[] data, int at) {
        return (data[at] & 0x7f) << 21 | (data[at + 1] & 0x7f) << 14 | (data[at + 2] & 0x7f) << 7 | (data[at + 3] & 0x7f);
    }

    private static int int32(byte[] data, int at) {
        return (data[at] & 0xff) << 24 | (data[at + 1] & 0xff) << 16 | (data[at + 2] & 0xff) << 8 | (data[at + 3] & 0xff);
    }
}
