// Stand-in for the phone's media player (JSR-135 Player with VolumeControl and MetaDataControl), made by the
// stand-in Manager. It plays no sound: it reads the duration from the data (WAV header; MP3 frame header and
// size, or the Xing frame count; MIDI through javax.sound.midi), moves its media time on with the clock while
// started and posts the PlayerListener events on its own thread.
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.media.control.MetaDataControl;
import javax.microedition.media.control.VolumeControl;

/** A silent player that keeps time with the clock. */
final class ClockPlayer implements Player, VolumeControl, MetaDataControl, Runnable {
    private static final int[] KBPS_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] KBPS_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] RATES = {44100, 48000, 32000};

    private final String type;
    private long duration = TIME_UNKNOWN;
    private final Hashtable meta = new Hashtable();
    private int state = UNREALIZED;
    private long base;      // media time in µs: while started, the time at startedAt
    private long startedAt; // clock in ms when started
    private int level = 100;
    private boolean muted;
    private final Vector listeners = new Vector();
    private final Vector events = new Vector();

    ClockPlayer(byte[] d, String contentType) throws MediaException {
        if (startsWith(d, 0, "RIFF") && startsWith(d, 8, "WAVE")) {
            type = "audio/x-wav";
            readWav(d);
        } else if (startsWith(d, 0, "MThd")) {
            type = "audio/midi";
            try {
                duration = javax.sound.midi.MidiSystem.getSequence(new ByteArrayInputStream(d)).getMicrosecondLength();
            } catch (Exception e) {
                throw new MediaException("bad MIDI data: " + e);
            }
        } else if (startsWith(d, 0, "ID3") || frameAt(d, 0) || "audio/mpeg".equals(contentType)) {
            type = "audio/mpeg";
            readMp3(d);
        } else {
            throw new MediaException("unsupported media " + contentType);
        }
        Thread t = new Thread(this, "player events");
        t.setDaemon(true);
        t.start();
    }

    private static boolean startsWith(byte[] d, int off, String s) {
        if (d.length < off + s.length()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (d[off + i] != s.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private static int le32(byte[] d, int o) {
        return (d[o] & 255) | (d[o + 1] & 255) << 8 | (d[o + 2] & 255) << 16 | (d[o + 3] & 255) << 24;
    }

    private static int be32(byte[] d, int o) {
        return (d[o] & 255) << 24 | (d[o + 1] & 255) << 16 | (d[o + 2] & 255) << 8 | (d[o + 3] & 255);
    }

    /** Latin-1 text up to the first zero byte, or null when empty. */
    private static String text(byte[] d, int off, int len) {
        StringBuffer sb = new StringBuffer();
        for (int i = off; i < off + len && i < d.length && d[i] != 0; i++) {
            sb.append((char) (d[i] & 255));
        }
        String s = sb.toString().trim();
        return s.length() > 0 ? s : null;
    }

    private void putMeta(String key, String value) {
        if (value != null) {
            meta.put(key, value);
        }
    }

    /** Chunks: "fmt " gives the byte rate, "data" the length, LIST/INFO the tags. */
    private void readWav(byte[] d) {
        int byteRate = 0;
        long dataSize = -1;
        for (int o = 12; o + 8 <= d.length; ) {
            int size = le32(d, o + 4);
            int body = o + 8;
            if (size < 0) {
                break;
            }
            if (startsWith(d, o, "fmt ") && body + 12 <= d.length) {
                byteRate = le32(d, body + 8);
            } else if (startsWith(d, o, "data")) {
                dataSize = Math.min(size, d.length - body);
            } else if (startsWith(d, o, "LIST") && startsWith(d, body, "INFO")) {
                for (int i = body + 4, n; i + 8 <= Math.min(body + size, d.length) && (n = le32(d, i + 4)) >= 0; i += 8 + n + (n & 1)) {
                    String id = text(d, i, 4);
                    putMeta("INAM".equals(id) ? "title" : "IART".equals(id) ? "artist" : "IPRD".equals(id) ? "album"
                            : "IGNR".equals(id) ? "genre" : id, text(d, i + 8, n));
                }
            }
            o = body + size + (size & 1);
        }
        if (byteRate > 0 && dataSize >= 0) {
            duration = dataSize * 1000000L / byteRate;
        }
    }

    /** True if an MPEG audio layer III frame header starts at o. */
    private static boolean frameAt(byte[] d, int o) {
        if (o + 4 > d.length || (d[o] & 255) != 255 || (d[o + 1] & 0xE0) != 0xE0) {
            return false;
        }
        int bitrate = (d[o + 2] >> 4) & 15;
        return ((d[o + 1] >> 3) & 3) != 1 && ((d[o + 1] >> 1) & 3) == 1 && bitrate > 0 && bitrate < 15
                && ((d[o + 2] >> 2) & 3) < 3;
    }

    /** Skips an ID3v2 tag, reads the first frame header; duration from a Xing/Info frame count or size/bitrate. */
    private void readMp3(byte[] d) throws MediaException {
        int o = 0;
        if (startsWith(d, 0, "ID3") && d.length >= 10) {
            o = 10 + ((d[6] & 127) << 21 | (d[7] & 127) << 14 | (d[8] & 127) << 7 | (d[9] & 127)) + ((d[5] & 0x10) != 0 ? 10 : 0);
        }
        while (o + 4 <= d.length && !frameAt(d, o)) {
            o++;
        }
        if (o + 4 > d.length) {
            throw new MediaException("no MPEG audio frame");
        }
        int end = d.length;
        if (end - 128 >= o && startsWith(d, end - 128, "TAG")) {
            end -= 128;
            putMeta("title", text(d, end + 3, 30));
            putMeta("artist", text(d, end + 33, 30));
            putMeta("album", text(d, end + 63, 30));
        }
        int version = (d[o + 1] >> 3) & 3; // 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5
        boolean v1 = version == 3;
        int kbps = (v1 ? KBPS_V1 : KBPS_V2)[(d[o + 2] >> 4) & 15];
        int rate = RATES[(d[o + 2] >> 2) & 3] >> (v1 ? 0 : version == 2 ? 1 : 2);
        boolean mono = ((d[o + 3] >> 6) & 3) == 3;
        int x = o + 4 + (v1 ? (mono ? 17 : 32) : (mono ? 9 : 17));
        if (x + 12 <= d.length && (startsWith(d, x, "Xing") || startsWith(d, x, "Info")) && (be32(d, x + 4) & 1) != 0) {
            duration = (be32(d, x + 8) & 0xFFFFFFFFL) * (v1 ? 1152 : 576) * 1000000L / rate;
        } else {
            duration = (end - o) * 8000L / kbps;
        }
    }

    /** Delivers the queued events in order, and posts endOfMedia when the media time reaches the duration. */
    public void run() {
        while (true) {
            Object[] event;
            PlayerListener[] ls;
            synchronized (this) {
                while (events.isEmpty()) {
                    if (state == CLOSED) {
                        return;
                    }
                    long wait = 0;
                    if (state == STARTED && duration != TIME_UNKNOWN) {
                        long left = duration - getMediaTime();
                        if (left <= 0) {
                            base = duration;
                            state = PREFETCHED;
                            post(PlayerListener.END_OF_MEDIA, Long.valueOf(duration));
                            continue;
                        }
                        wait = left / 1000 + 1;
                    }
                    try {
                        wait(wait);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                event = (Object[]) events.elementAt(0);
                events.removeElementAt(0);
                ls = new PlayerListener[listeners.size()];
                listeners.copyInto(ls);
            }
            for (int i = 0; i < ls.length; i++) {
                try {
                    ls[i].playerUpdate(this, (String) event[0], event[1]);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void post(String event, Object data) {
        events.addElement(new Object[] {event, data});
        notifyAll();
    }

    public synchronized void realize() {
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    /** Starting at the end of the media starts again from the beginning. */
    public synchronized void start() {
        // A closed player stays CLOSED through prefetch and realize, so start just returns here; a
        // JSR-135 player throws IllegalStateException when start, prefetch or realize is called
        // once it is closed.
        prefetch();
        if (state != PREFETCHED) {
            return;
        }
        if (duration != TIME_UNKNOWN && base >= duration) {
            base = 0;
        }
        state = STARTED;
        startedAt = System.currentTimeMillis();
        post(PlayerListener.STARTED, Long.valueOf(base));
    }

    public synchronized void stop() {
        if (state == STARTED) {
            base = getMediaTime();
            state = PREFETCHED;
            post(PlayerListener.STOPPED, Long.valueOf(base));
        }
    }

    public synchronized void deallocate() {
        stop();
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        if (state != CLOSED) {
            base = getMediaTime();
            state = CLOSED;
            post(PlayerListener.CLOSED, null);
        }
    }

    /**
     * No state check: this stub sets the time even when UNREALIZED or CLOSED, where a JSR-135
     * player throws IllegalStateException.
     */
    public synchronized long setMediaTime(long now) {
        base = Math.max(0, duration != TIME_UNKNOWN ? Math.min(now, duration) : now);
        startedAt = System.currentTimeMillis();
        notifyAll();
        return base;
    }

    public synchronized long getMediaTime() {
        long t = state == STARTED ? base + (System.currentTimeMillis() - startedAt) * 1000 : base;
        return duration != TIME_UNKNOWN ? Math.min(t, duration) : t;
    }

    public synchronized int getState() {
        return state;
    }

    public long getDuration() {
        return duration;
    }

    public String getContentType() {
        return type;
    }

    /**
     * The count is ignored, so the media always plays once and then posts endOfMedia; a JSR-135
     * player plays it count times, loops on -1 and rejects 0.
     */
    public void setLoopCount(int count) {
    }

    public synchronized void addPlayerListener(PlayerListener l) {
        if (l != null && !listeners.contains(l)) {
            listeners.addElement(l);
        }
    }

    public synchronized void removePlayerListener(PlayerListener l) {
        listeners.removeElement(l);
    }

    /**
     * Returns the controls in any state; a JSR-135 player throws IllegalStateException when
     * UNREALIZED or CLOSED.
     */
    public Control[] getControls() {
        return new Control[] {this};
    }

    /** "VolumeControl" and "MetaDataControl" (short or full name) are this player; others are null. */
    public Control getControl(String name) {
        return name.endsWith("VolumeControl") || name.endsWith("MetaDataControl") ? this : null;
    }

    public synchronized int setLevel(int newLevel) {
        newLevel = Math.max(0, Math.min(100, newLevel));
        if (newLevel != level) {
            level = newLevel;
            post(PlayerListener.VOLUME_CHANGED, this);
        }
        return level;
    }

    public synchronized int getLevel() {
        return level;
    }

    public synchronized void setMute(boolean mute) {
        if (mute != muted) {
            muted = mute;
            post(PlayerListener.VOLUME_CHANGED, this);
        }
    }

    public synchronized boolean isMuted() {
        return muted;
    }

    /** title, artist, album, genre from WAV LIST/INFO or an MP3's ID3v1 tag; null when absent. */
    public String getKeyValue(String key) {
        return (String) meta.get(key);
    }
}
