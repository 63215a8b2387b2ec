/*
 * Reads an MP3 file's tag data and first-frame audio parameters into a TrackEntry in one forward
 * pass over the file stream. read checks the first 10 bytes for an ID3v2 header. If one is there,
 * it undoes unsynchronisation when flagged and passes the tag to readFrames, which maps text
 * frames to fields 2 to 5 and can decode a cover picture. The int[] state array tells read how far
 * readFrames got, so the rest of the tag can be skipped. Next, up to 4096 bytes are scanned by
 * readFrameHeader for the first MPEG frame header. The last 128 bytes may then be read as an ID3v1
 * block, which fills only fields that are still empty. Every failure is swallowed, and read just
 * returns what was found so far.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

/**
 * Reads an MP3 file's ID3v2 tag, then its ID3v1 tag, and the bit rate and sample rate of its first
 * frame, into a TrackEntry.
 */
public final class TagReader {
    /**
     * Indexed by the ID3v1 genre number, both from the v1 genre byte and from numeric TCON text in
     * genreName.
     */
    private static final String[] GENRES = StringDecoder.split("Blues|Classic Rock|Country|Dance|Disco|Funk|Grunge|Hip-Hop|Jazz|Metal|New Age|Oldies|Other|Pop|R&B|Rap|Reggae|Rock|Techno|Industrial|Alternative|Ska|Death Metal|Pranks|Soundtrack|Euro-Techno|Ambient|Trip-Hop|Vocal|Jazz+Funk|Fusion|Trance|Classical|Instrumental|Acid|House|Game|Sound Clip|Gospel|Noise|AlternRock|Bass|Soul|Punk|Space|Meditative|Instrumental Pop|Instrumental Rock|Ethnic|Gothic|Darkwave|Techno-Industrial|Electronic|Pop-Folk|Eurodance|Dream|Southern Rock|Comedy|Cult|Gangsta|Top 40|Christian Rap|Pop/Funk|Jungle|Native American|Cabaret|New Wave|Psychadelic|Rave|Showtunes|Trailer|Lo-Fi|Tribal|Acid Punk|Acid Jazz|Polka|Retro|Musical|Rock & Roll|Hard Rock", '|');
    /** kbps by [MPEG-1 layer I, II, III, MPEG-2/2.5 layer I, layer II/III][index]. */
    private static final int[][] BIT_RATES = {
        {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
        {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
        {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
        {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
        {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};

    private TagReader() {
    }

    /**
     * Fills fields[2..5] (title, artist, album, genre), bitRate (kbps; 0 VBR, -1 bad frame), sampleRate
     * (Hz) and, with readCover, icon. Returns whether a tag was found; never throws.
     */
    public static boolean read(TrackEntry entry, boolean readId3v1, boolean readCover) {
        // Set only when an ID3v2 text frame fills a field or a TAG block is seen; an exception
        // before then leaves it false.
        boolean found = false;
        FileConnection fc = null;
        InputStream in = null;
        try {
            // fields[0] holds the file URL passed to Connector.
            fc = (FileConnection) Connector.open(entry.fields[0], Connector.READ);
            long fileSize = fc.fileSize();
            in = fc.openInputStream();
            byte[] head = new byte[10];
            // A file shorter than 10 bytes gives n below 10 and is handled as having no ID3v2 tag.
            int n = readFully(in, head, 0, 10);
            long pos;
            byte[] window;
            if (n == 10 && head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
                int major = head[3];
                int flags = head[5] & 0xFF;
                // Seven bits per byte, e.g. bytes 00 00 02 01 give 2*128+1 = 257; the size
                // excludes the 10-byte header and any footer.
                int size = syncSafe(head, 6);
                byte[] tag = null;
                InputStream tagIn = in;
                int tagSize = size;
                if ((flags & 0x80) != 0) {
                    // Unsynchronised tag: read it whole and drop the 00 after each FF.
                    tag = new byte[size];
                    int len = readFully(in, tag, 0, size);
                    tagSize = 0;
                    for (int i = 0; i < len; i++) {
                        tag[tagSize++] = tag[i];
                        // Each FF 00 pair keeps only the FF, e.g. FF 00 E0 becomes FF E0, so
                        // tagSize can end up smaller than size.
                        if ((tag[i] & 0xFF) == 0xFF && i + 1 < len && tag[i + 1] == 0) {
                            i++;
                        }
                    }
                    tagIn = new ByteArrayInputStream(tag, 0, tagSize);
                }
                // Shared with readFrames: [0] counts bytes consumed from the tag, [1] becomes 1
                // once a text field is set.
                int[] state = new int[2];
                readFrames(new DataInputStream(tagIn), tagSize, major, flags, entry, readCover, state);
                found = state[1] != 0;
                // A buffered tag has already been read in full, so only the direct stream still
                // holds unread tag bytes.
                if (tag == null) {
                    // Skip what readFrames left of the tag.
                    skipFully(in, size - state[0]);
                }
                // pos is the absolute file offset of the stream after the tag; a footer (flag
                // 0x10) adds 10 more bytes.
                pos = 10 + size;
                if ((flags & 0x10) != 0) {
                    skipFully(in, 10);
                    pos += 10;
                }
                window = new byte[4096];
                n = readFully(in, window, 0, window.length);
            } else {
                window = new byte[4096];
                // Without a tag, the 10 header bytes already read become the start of the window.
                System.arraycopy(head, 0, window, 0, n);
                n += readFully(in, window, n, window.length - n);
                pos = 0;
            }
            // Only this window is searched; if no header lies within it, bitRate and sampleRate
            // stay as they were.
            readFrameHeader(window, n, entry);
            // pos now lies just past the window, so pos - n is where the window starts in the
            // file.
            pos += n;
            long v1At = fileSize - 128;
            // The v1 block must start at or after the window start, because earlier bytes can no
            // longer be read. Example: a 3000-byte file with no tag gives n = pos = 3000 and v1At
            // = 2872, so the block is copied from window offset 2872.
            if (readId3v1 && v1At >= pos - n && v1At >= 0) {
                byte[] v1 = new byte[128];
                if (v1At >= pos) {
                    skipFully(in, v1At - pos);
                    readFully(in, v1, 0, 128);
                } else {
                    // The last 128 bytes are already in the window.
                    System.arraycopy(window, (int) (v1At - pos + n), v1, 0, 128);
                }
                if (v1[0] == 'T' && v1[1] == 'A' && v1[2] == 'G') {
                    found = true;
                    // ID3v1 layout: title at 3, artist at 33, album at 63, 30 bytes each; fill
                    // keeps any value already set by ID3v2.
                    fill(entry, 2, latin(v1, 3, 30));
                    fill(entry, 3, latin(v1, 33, 30));
                    fill(entry, 4, latin(v1, 63, 30));
                    int genre = v1[127] & 0xFF;
                    // A genre byte past the end of GENRES leaves field 5 unchanged.
                    if (genre < GENRES.length) {
                        fill(entry, 5, GENRES[genre]);
                    }
                }
            }
        } catch (Throwable t) {
        }
        try {
            in.close();
        } catch (Throwable t) {
        }
        try {
            fc.close();
        } catch (Throwable t) {
        }
        return found;
    }

    /** Reads the frames of a tag of size bytes; state gets [0] the bytes read, [1] 1 if a text was found. */
    private static void readFrames(DataInputStream in, int size, int major, int flags, TrackEntry entry, boolean readCover, int[] state) throws IOException {
        // v2.2 frames have 3-character IDs and 6-byte headers with 3-byte sizes; later versions
        // use 4-character IDs and 10-byte headers.
        int idLen = major == 2 ? 3 : 4;
        int headLen = major == 2 ? 6 : 10;
        if ((flags & 0x40) != 0 && major > 2) {
            // Extended header: v2.3 gives its size without the size field, v2.4 with it.
            byte[] b = new byte[4];
            in.readFully(b);
            // Example: a v2.4 size of 6 counts its own 4 bytes, so 2 more bytes are skipped; a
            // v2.3 size excludes those bytes.
            int ext = major == 4 ? syncSafe(b, 0) - 4 : int32(b, 0);
            skipFully(in, ext);
            state[0] += 4 + ext;
        }
        byte[] fh = new byte[headLen];
        // Parsing ends when a full frame header no longer fits in the tag.
        while (state[0] + headLen <= size) {
            in.readFully(fh);
            state[0] += headLen;
            // A zero first ID byte marks padding, and no frames follow it.
            if (fh[0] == 0) {
                break;
            }
            String id = new String(fh, 0, idLen);
            int len = major == 2 ? ((fh[3] & 0xFF) << 16) | ((fh[4] & 0xFF) << 8) | (fh[5] & 0xFF)
                    : major == 4 ? syncSafe(fh, 4) : int32(fh, 4);
            // A zero or oversized length ends parsing; read then skips whatever is left of the
            // tag.
            if (len <= 0 || state[0] + len > size) {
                break;
            }
            int field = -1;
            if (id.equals("TIT2") || id.equals("TT2")) {
                field = 2;
            } else if (id.equals("TPE1") || id.equals("TP1")) {
                field = 3;
            } else if (id.equals("TALB") || id.equals("TAL")) {
                field = 4;
            } else if (id.equals("TCON") || id.equals("TCO")) {
                field = 5;
            }
            // Once icon is set, later picture frames are skipped, so only the first one is
            // decoded.
            boolean picture = readCover && entry.icon == null && (id.equals("APIC") || id.equals("PIC"));
            if (field >= 0 || picture) {
                byte[] data = new byte[len];
                in.readFully(data);
                if (field >= 0) {
                    // Byte 0 of a text frame is its encoding, and the text follows it.
                    String text = text(data, 1, len - 1, data[0]);
                    if (field == 5) {
                        text = genreName(text);
                    }
                    if (text.length() > 0) {
                        // A later frame for the same field overwrites an earlier one; empty text
                        // is ignored.
                        entry.fields[field] = text;
                        state[1] = 1;
                    }
                } else {
                    entry.icon = picture(data, major == 2);
                }
            } else {
                skipFully(in, len);
            }
            state[0] += len;
        }
    }

    /** The image of an APIC (or v2.2 PIC) frame, or null. */
    private static Image picture(byte[] data, boolean v22) {
        int enc = data[0];
        int i = 1;
        if (v22) {
            // v2.2 PIC has a fixed 3-byte image format where later versions have a NUL-terminated
            // MIME type.
            i += 3;
        } else {
            while (i < data.length && data[i] != 0) {
                i++;
            }
            i++;
        }
        i++; // picture type
        // Description, ended by one NUL, or two for UTF-16.
        boolean wide = enc == 1 || enc == 2;
        // UTF-16 descriptions step in byte pairs and end at a 00 00 pair; other encodings end at a
        // single 00.
        while (i < data.length && (data[i] != 0 || (wide && i + 1 < data.length && data[i + 1] != 0))) {
            i += wide ? 2 : 1;
        }
        i += wide ? 2 : 1;
        try {
            // The rest of the frame is treated as image data; if createImage fails, null is
            // returned.
            return Image.createImage(data, i, data.length - i);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Text in ID3 encoding enc: 0 bytes (as fixEncoding decides), 1 UTF-16 with BOM, 2 UTF-16BE, 3 UTF-8. */
    private static String text(byte[] b, int off, int len, int enc) {
        String s;
        if (enc == 1 || enc == 2) {
            boolean le = false;
            // An FF FE mark selects little-endian. FE FF or no mark selects big-endian, which is
            // how encoding 2 is decoded.
            if (len >= 2 && (b[off] & 0xFF) == 0xFF && (b[off + 1] & 0xFF) == 0xFE) {
                le = true;
                off += 2;
                len -= 2;
            } else if (len >= 2 && (b[off] & 0xFF) == 0xFE && (b[off + 1] & 0xFF) == 0xFF) {
                off += 2;
                len -= 2;
            }
            s = le ? GbReader.decodeUtf16Le(b, off, len) : GbReader.decodeUtf16Be(b, off, len);
        } else if (enc == 3) {
            try {
                s = new String(b, off, len, "UTF-8");
            } catch (Exception e) {
                s = latin(b, off, len);
            }
        } else {
            s = latin(b, off, len);
        }
        // The text is cut at the first NUL, dropping the terminator and any further strings.
        int end = s.indexOf('\0');
        return (end >= 0 ? s.substring(0, end) : s).trim();
    }

    /** Bytes up to the first NUL, repaired by StringDecoder.fixEncoding. */
    private static String latin(byte[] b, int off, int len) {
        StringBuffer sb = new StringBuffer();
        // Reading stops at the first NUL or after len bytes.
        for (int i = off; i < off + len && b[i] != 0; i++) {
            sb.append((char) (b[i] & 0xFF));
        }
        return StringDecoder.fixEncoding(sb.toString().trim());
    }

    /** "(17)" or "17" becomes the ID3v1 genre name; other text stays. */
    private static String genreName(String s) {
        // Examples: "(17)" and "(17)Rock" both parse 17 and give Rock; "Rock" fails to parse and
        // is returned unchanged.
        String num = s.startsWith("(") && s.indexOf(')') > 0 ? s.substring(1, s.indexOf(')')) : s;
        try {
            int g = Integer.parseInt(num);
            if (g >= 0 && g < GENRES.length) {
                return GENRES[g];
            }
        } catch (NumberFormatException e) {
        }
        return s;
    }

    private static void fill(TrackEntry entry, int field, String value) {
        // A value is written only into a null or empty field, and only when the value is not
        // empty.
        if ((entry.fields[field] == null || entry.fields[field].length() == 0) && value.length() > 0) {
            entry.fields[field] = value;
        }
    }

    /** Bit rate and sample rate from the first frame header found in the bytes. */
    private static void readFrameHeader(byte[] b, int n, TrackEntry entry) {
        for (int i = 0; i + 4 <= n; i++) {
            // A frame header starts with 11 set sync bits.
            if ((b[i] & 0xFF) != 0xFF || (b[i + 1] & 0xE0) != 0xE0) {
                continue;
            }
            int version = (b[i + 1] >> 3) & 3; // 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5
            int layer = (b[i + 1] >> 1) & 3;   // 3 layer I, 2 layer II, 1 layer III
            int rateIndex = (b[i + 2] >> 4) & 15;
            int srIndex = (b[i + 2] >> 2) & 3;
            // These reserved values mark the candidate as bad with -1, and the scan continues; a
            // later valid header overwrites that.
            if (version == 1 || layer == 0 || rateIndex == 15 || srIndex == 3) {
                entry.bitRate = -1;
                continue;
            }
            // Example: bytes FF FB 90 give version 3 and layer 1, so table 2; rateIndex 9 gives
            // 128 kbps and srIndex 0 gives 44100 Hz.
            int table = version == 3 ? 3 - layer : layer == 3 ? 3 : 4;
            entry.bitRate = BIT_RATES[table][rateIndex];
            entry.sampleRate = SAMPLE_RATES[srIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
            // Channel mode 3 is single channel, which shortens the side info before the Xing
            // header.
            boolean mono = ((b[i + 3] >> 6) & 3) == 3;
            // The Xing header follows the side info: 32 or 17 bytes for MPEG-1, 17 or 9 for
            // MPEG-2/2.5; VBRI sits 36 bytes after the frame start.
            int xing = i + 4 + (version == 3 ? (mono ? 17 : 32) : (mono ? 9 : 17));
            if (at(b, n, xing, "Xing") || at(b, n, i + 36, "VBRI")) {
                entry.bitRate = 0;
            }
            // Only the first valid header found is used.
            return;
        }
    }

    private static boolean at(byte[] b, int n, int i, String s) {
        // A marker that would run past the n valid bytes counts as absent.
        if (i + s.length() > n) {
            return false;
        }
        for (int k = 0; k < s.length(); k++) {
            if (b[i + k] != s.charAt(k)) {
                return false;
            }
        }
        return true;
    }

    private static int syncSafe(byte[] b, int i) {
        return ((b[i] & 0x7F) << 21) | ((b[i + 1] & 0x7F) << 14) | ((b[i + 2] & 0x7F) << 7) | (b[i + 3] & 0x7F);
    }

    private static int int32(byte[] b, int i) {
        return ((b[i] & 0xFF) << 24) | ((b[i + 1] & 0xFF) << 16) | ((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF);
    }

    /**
     * At end of stream this returns fewer than len bytes instead of throwing.
     */
    private static int readFully(InputStream in, byte[] b, int off, int len) throws IOException {
        int total = 0;
        while (total < len) {
            int r = in.read(b, off + total, len - total);
            if (r < 0) {
                break;
            }
            total += r;
        }
        return total;
    }

    /**
     * When skip makes no progress, a single read() moves one byte on; end of stream ends skipping
     * early without an error.
     */
    private static void skipFully(InputStream in, long n) throws IOException {
        while (n > 0) {
            long s = in.skip(n);
            if (s <= 0) {
                if (in.read() < 0) {
                    return;
                }
                s = 1;
            }
            n -= s;
        }
    }
}
