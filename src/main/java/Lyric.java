import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * A timed lyric (LRC): rows sorted by time, the header lines artist, title, album and author, and
 * an offset in ms that is added to every row time (negative shows rows earlier).
 */
public final class Lyric {
    private static final String[] HEADER_TAGS = {"ar", "ti", "al", "by"};

    private String path;
    private int[] times = new int[0];
    private String[] rows = new String[0];
    private String[] header = new String[4];
    private int offset;
    private int savedOffset;

    public Lyric() {
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /** True once at least one timed row is loaded. */
    public boolean isLoaded() {
        return rows.length > 0;
    }

    /** Reads the stream through GbReader (mode -1 detects the encoding) and closes it. */
    public void load(InputStream in, int mode) throws IOException {
        try {
            setSource(new LineReader(mode < 0 ? new GbReader(in) : new GbReader(in, mode)));
        } finally {
            in.close();
        }
    }

    /** Parses LRC text; nothing changes unless a timed row is found. */
    public void setSource(LineReader reader) throws IOException {
        Vector rowTimes = new Vector();
        Vector rowTexts = new Vector();
        String[] head = new String[4];
        int newOffset = 0;
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            Vector lineTimes = new Vector();
            int pos = 0;
            while (pos < line.length() && line.charAt(pos) == '[') {
                int end = line.indexOf(']', pos);
                if (end < 0) {
                    break;
                }
                String tag = line.substring(pos + 1, end);
                pos = end + 1;
                int time = parseTime(tag);
                if (time >= 0) {
                    lineTimes.addElement(new Integer(time));
                    continue;
                }
                int colon = tag.indexOf(':');
                if (colon > 0) {
                    String key = tag.substring(0, colon).trim().toLowerCase();
                    String value = tag.substring(colon + 1).trim();
                    if (key.equals("offset")) {
                        try {
                            // LRC's offset moves rows earlier when positive.
                            newOffset = -Integer.parseInt(value.startsWith("+") ? value.substring(1) : value);
                        } catch (NumberFormatException e) {
                        }
                    }
                    for (int i = 0; i < HEADER_TAGS.length; i++) {
                        if (key.equals(HEADER_TAGS[i])) {
                            head[i] = value;
                        }
                    }
                }
            }
            String text = line.substring(pos).trim();
            for (int i = 0; i < lineTimes.size(); i++) {
                int time = ((Integer) lineTimes.elementAt(i)).intValue();
                // Insert after the rows with a time not later than this one.
                int at = rowTimes.size();
                while (at > 0 && ((Integer) rowTimes.elementAt(at - 1)).intValue() > time) {
                    at--;
                }
                rowTimes.insertElementAt(new Integer(time), at);
                rowTexts.insertElementAt(text, at);
            }
        }
        if (rowTimes.size() == 0) {
            throw new IOException("no timed rows");
        }
        int[] t = new int[rowTimes.size()];
        String[] r = new String[t.length];
        for (int i = 0; i < t.length; i++) {
            t[i] = ((Integer) rowTimes.elementAt(i)).intValue();
            r[i] = (String) rowTexts.elementAt(i);
        }
        times = t;
        rows = r;
        header = head;
        offset = newOffset;
        savedOffset = newOffset;
    }

    /** "mm:ss", "mm:ss.x", "mm:ss.xx", "mm:ss.xxx" (also ':' before the fraction) in ms, else -1. */
    private static int parseTime(String tag) {
        int colon = tag.indexOf(':');
        if (colon <= 0) {
            return -1;
        }
        try {
            int min = Integer.parseInt(tag.substring(0, colon));
            String rest = tag.substring(colon + 1);
            int dot = rest.indexOf('.');
            if (dot < 0) {
                dot = rest.indexOf(':');
            }
            int sec = Integer.parseInt(dot < 0 ? rest : rest.substring(0, dot));
            int ms = 0;
            if (dot >= 0) {
                String frac = rest.substring(dot + 1);
                if (frac.length() > 3) {
                    frac = frac.substring(0, 3);
                }
                ms = Integer.parseInt(frac);
                for (int i = frac.length(); i < 3; i++) {
                    ms *= 10;
                }
            }
            if (min < 0 || sec < 0 || ms < 0) {
                return -1;
            }
            return (min * 60 + sec) * 1000 + ms;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Header lines up to the last one present: artist, title, album, author ("" when absent). */
    public int getHeaderCount() {
        int n = 0;
        for (int i = 0; i < header.length; i++) {
            if (header[i] != null) {
                n = i + 1;
            }
        }
        return n;
    }

    public String getHeader(int i) {
        return header[i] == null ? "" : header[i];
    }

    public int getRowCount() {
        return rows.length;
    }

    public String getRow(int i) {
        return rows[i];
    }

    /** The last row shown at time ms, or -1 before the first. */
    public int rowAt(int ms) {
        int row = -1;
        for (int i = 0; i < times.length && times[i] + offset <= ms; i++) {
            row = i;
        }
        return row;
    }

    /** When a row is shown; after the last row a time far ahead. */
    public int timeAt(int row) {
        if (row < 0 || row >= times.length) {
            return Integer.MAX_VALUE / 2;
        }
        return times[row] + offset;
    }

    /** Sets the offset in ms. */
    public void setOffset(int ms) {
        offset = ms;
    }

    /** The offset in ms. */
    public int getOffset() {
        return offset;
    }

    /** The offset as last loaded or saved. */
    public int getSavedOffset() {
        return savedOffset;
    }

    /** Resets the offset to 0. */
    public void resetOffset() {
        offset = 0;
    }

    /** Writes the lyric to its path as UTF-16LE with a byte order mark. */
    public void save() throws Exception {
        StringBuffer sb = new StringBuffer();
        sb.append('\uFEFF');
        for (int i = 0; i < header.length; i++) {
            if (header[i] != null) {
                sb.append('[').append(HEADER_TAGS[i]).append(':').append(header[i]).append("]\r\n");
            }
        }
        if (offset != 0) {
            sb.append("[offset:").append(-offset).append("]\r\n");
        }
        for (int i = 0; i < rows.length; i++) {
            int t = times[i];
            sb.append('[');
            two(sb, t / 60000);
            sb.append(':');
            two(sb, t / 1000 % 60);
            sb.append('.');
            two(sb, t % 1000 / 10);
            sb.append(']').append(rows[i]).append("\r\n");
        }
        String text = sb.toString();
        byte[] data = GbReader.encodeUtf16(text, 0, text.length());
        FileConnection fc = (FileConnection) Connector.open(path);
        try {
            if (fc.exists()) {
                fc.truncate(0);
            } else {
                fc.create();
            }
            OutputStream out = fc.openOutputStream();
            out.write(data);
            out.close();
        } finally {
            fc.close();
        }
        savedOffset = offset;
    }

    private static void two(StringBuffer sb, int n) {
        if (n < 10) {
            sb.append('0');
        }
        sb.append(n);
    }
}
