/*
 * Every player setting lives in a static field whose initializer is its default, and one RMS
 * record holds the stored ones. save serializes the fields through DataOutputStream in a fixed
 * order behind a version int, and load reads them back in exactly that order. A missing record or
 * one with another version leaves the defaults in place. Strings carry a presence flag, and
 * equalizer band arrays carry a length, so null values survive a round trip. Fields below the
 * "values of this run only" mark are never written; skinPath is derived again on every load.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/** All settings of the player, kept in static fields and stored in one RMS record. */
public final class Settings {
    /** Format of the stored record; a record of another version is ignored. */
    private static final int VERSION = 1;
    /**
     * Both load and save open this store with create set to true, so the first call creates it
     * empty. The settings only ever use record id 1.
     */
    private static final String STORE = "settings";

    // Stored values.
    /** Data folder: "log/", "data/", "skin/", "lang/", "lyric/" live here. */
    public static String rootPath = defaultRoot();
    /**
     * This is derived when the class initializes, so rootPath must be declared above it or it
     * would read null. Later changes to rootPath leave it unchanged; load replaces both from the
     * record.
     */
    public static String lyricDir = rootPath + "lyric/";
    public static String skinName;
    public static String langName;
    public static String defaultImei;
    /** The saved list's path, and the 1-based index in it (0 = none). */
    public static String lastFileName;
    public static int lastIndex;
    public static int positionMillis;
    public static int panelIndex;
    /** 0 upright, 5 rotated screen. */
    public static int skinId;
    /** 0 in order, 1 repeat list, 2 repeat track, 3 shuffle. */
    public static int playMode;
    public static int volume = 60;
    public static int volumeStep = 10;
    /** 0 or less: accelerating seek; otherwise a fixed jump in seconds. */
    public static int seekSeconds;
    public static boolean fadeEnabled;
    public static boolean autoPlay;
    public static boolean confirmExit;
    public static boolean showRemaining;
    public static boolean transitions = true;
    public static boolean analyzerOn = true;
    public static boolean alarmEnabled;
    /** Date values in ms; only the hour and minute count. */
    public static long alarmTime;
    public static boolean stopTimerEnabled;
    public static long sleepTime;
    /**
     * 1800 seconds is 30 minutes.
     */
    public static int sleepSeconds = 1800;
    public static int exitAction;
    public static boolean backlightOn;
    public static int backlightTimeout = 30000;
    public static int lightLevel = 100;
    public static boolean askScanDetail = true;
    public static boolean readId3v1 = true;
    public static boolean readTags = true;
    public static boolean renameFiles;
    /** Extensions each followed by '|', starting with '|'. */
    public static String fileTypes = "|.mp3|.wav|.aac|.amr|.mid|";
    public static String excludedTypes = "";
    public static boolean coverEnabled = true;
    public static boolean readEmbeddedCover = true;
    /** Below 0: cover in its label; 0 or more: cover as the screen background. */
    public static int coverMode = -1;
    /** Graphics.HCENTER, LEFT or RIGHT. */
    public static int textAlign = Graphics.HCENTER;
    public static boolean autoScroll = true;
    public static boolean wordHighlight;
    public static boolean colorFade;
    /** Look lyrics up online automatically. */
    public static boolean autoLoadLyrics;
    public static boolean saveLyrics = true;
    public static boolean firstResultOnly;
    /** 0 through the proxy, 1 direct. */
    public static int connectionMode;
    /** Lyric background image index. */
    public static int lyricsSection;
    /** List font: 0 small, 1 medium, 2 large, 3 bold. */
    public static int listStyle = 1;
    /** Above 0 a device preset, below 0 a stored band set, 0 the levels in equalizerBands[0]. */
    public static int equalizerPreset;
    public static String[] eqCustomPresets = new String[4];
    /**
     * Sized from eqCustomPresets, which must therefore be initialized first: 4 custom slots plus 1
     * gives 5 rows. Every row starts null, and save writes -1 for a null row.
     */
    public static int[][] equalizerBands = new int[eqCustomPresets.length + 1][];
    /** Key codes of the 18 key actions (0 = unassigned, 0x10000 = held). */
    public static int[] keyMap = {Canvas.KEY_NUM5, Canvas.KEY_NUM0, Canvas.KEY_NUM6, Canvas.KEY_NUM4, Canvas.KEY_NUM7,
        Canvas.KEY_NUM9, 0, 0, Canvas.KEY_POUND, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, 0, 0, 0, Canvas.KEY_NUM8, 0, Canvas.KEY_STAR};
    /**
     * load reads exactly keyMap.length ints. A record written with another key count would shift
     * every field after it.
     */
    public static int packIndex;

    // Values of this run only.
    /** Folder of the current skin, from skinName. */
    public static String skinPath;
    public static int playing;
    public static boolean firstRun;
    /** "host:port" of the lyrics proxy; the Lyric-Proxy property replaces it. */
    public static String proxyAddress = "10.0.0.172:80";
    /**
     * Opaque black in ARGB (alpha 0xFF). It is not stored.
     */
    public static int backgroundColor = 0xFF000000;
    public static int[] footerLayout;

    public Settings() {
    }

    private static String defaultRoot() {
        // This fallback is used when no root is listed or the file API throws. Catching Throwable
        // also covers errors, so class initialization cannot fail here.
        String root = "c/";
        try {
            Enumeration e = FileSystemRegistry.listRoots();
            if (e.hasMoreElements()) {
                root = (String) e.nextElement();
            }
        } catch (Throwable t) {
        }
        return "file:///" + root + "player/";
    }

    /** Reads the stored record; without one the defaults stay. */
    public static void load() throws Exception {
        // On the first run the store has just been created, so it has no records and every default
        // stays.
        RecordStore rs = RecordStore.openRecordStore(STORE, true);
        try {
            if (rs.getNumRecords() == 0) {
                return;
            }
            // Record 1 is the id a fresh store gives its first addRecord, which is how save
            // created it.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            // On a version mismatch this returns before any field changes. The finally block still
            // closes the store and derives skinPath.
            if (in.readInt() != VERSION) {
                return;
            }
            // The reads below must mirror save field for field. A short or corrupt record throws,
            // for example an EOFException, out of load. Fields read before the failure keep their
            // new values.
            rootPath = readString(in);
            lyricDir = readString(in);
            skinName = readString(in);
            langName = readString(in);
            defaultImei = readString(in);
            lastFileName = readString(in);
            lastIndex = in.readInt();
            positionMillis = in.readInt();
            panelIndex = in.readInt();
            skinId = in.readInt();
            playMode = in.readInt();
            volume = in.readInt();
            volumeStep = in.readInt();
            seekSeconds = in.readInt();
            fadeEnabled = in.readBoolean();
            autoPlay = in.readBoolean();
            confirmExit = in.readBoolean();
            showRemaining = in.readBoolean();
            transitions = in.readBoolean();
            analyzerOn = in.readBoolean();
            alarmEnabled = in.readBoolean();
            alarmTime = in.readLong();
            stopTimerEnabled = in.readBoolean();
            sleepTime = in.readLong();
            sleepSeconds = in.readInt();
            exitAction = in.readInt();
            backlightOn = in.readBoolean();
            backlightTimeout = in.readInt();
            lightLevel = in.readInt();
            askScanDetail = in.readBoolean();
            readId3v1 = in.readBoolean();
            readTags = in.readBoolean();
            renameFiles = in.readBoolean();
            fileTypes = readString(in);
            excludedTypes = readString(in);
            coverEnabled = in.readBoolean();
            readEmbeddedCover = in.readBoolean();
            coverMode = in.readInt();
            textAlign = in.readInt();
            autoScroll = in.readBoolean();
            wordHighlight = in.readBoolean();
            colorFade = in.readBoolean();
            autoLoadLyrics = in.readBoolean();
            saveLyrics = in.readBoolean();
            firstResultOnly = in.readBoolean();
            connectionMode = in.readInt();
            lyricsSection = in.readInt();
            listStyle = in.readInt();
            equalizerPreset = in.readInt();
            for (int i = 0; i < eqCustomPresets.length; i++) {
                eqCustomPresets[i] = readString(in);
            }
            for (int i = 0; i < equalizerBands.length; i++) {
                int n = in.readInt();
                // A stored -1 restores a null row, and 0 gives an empty array. The inner loop then
                // reads n ints.
                equalizerBands[i] = n < 0 ? null : new int[n];
                for (int j = 0; j < n; j++) {
                    equalizerBands[i][j] = in.readInt();
                }
            }
            for (int i = 0; i < keyMap.length; i++) {
                keyMap[i] = in.readInt();
            }
            packIndex = in.readInt();
        } finally {
            rs.closeRecordStore();
            skinPath = skinName == null ? null : skinName.substring(0, skinName.lastIndexOf('/') + 1);
        }
    }

    /** Writes every stored value into the record. */
    public static void save() throws Exception {
        // The whole record is built in memory first, so the store is only opened once all the data
        // is ready. If any write throws here, the stored record is left untouched.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(VERSION);
        writeString(out, rootPath);
        writeString(out, lyricDir);
        writeString(out, skinName);
        writeString(out, langName);
        writeString(out, defaultImei);
        writeString(out, lastFileName);
        out.writeInt(lastIndex);
        out.writeInt(positionMillis);
        out.writeInt(panelIndex);
        out.writeInt(skinId);
        out.writeInt(playMode);
        out.writeInt(volume);
        out.writeInt(volumeStep);
        out.writeInt(seekSeconds);
        out.writeBoolean(fadeEnabled);
        out.writeBoolean(autoPlay);
        out.writeBoolean(confirmExit);
        out.writeBoolean(showRemaining);
        out.writeBoolean(transitions);
        out.writeBoolean(analyzerOn);
        out.writeBoolean(alarmEnabled);
        out.writeLong(alarmTime);
        out.writeBoolean(stopTimerEnabled);
        out.writeLong(sleepTime);
        out.writeInt(sleepSeconds);
        out.writeInt(exitAction);
        out.writeBoolean(backlightOn);
        out.writeInt(backlightTimeout);
        out.writeInt(lightLevel);
        out.writeBoolean(askScanDetail);
        out.writeBoolean(readId3v1);
        out.writeBoolean(readTags);
        out.writeBoolean(renameFiles);
        writeString(out, fileTypes);
        writeString(out, excludedTypes);
        out.writeBoolean(coverEnabled);
        out.writeBoolean(readEmbeddedCover);
        out.writeInt(coverMode);
        out.writeInt(textAlign);
        out.writeBoolean(autoScroll);
        out.writeBoolean(wordHighlight);
        out.writeBoolean(colorFade);
        out.writeBoolean(autoLoadLyrics);
        out.writeBoolean(saveLyrics);
        out.writeBoolean(firstResultOnly);
        out.writeInt(connectionMode);
        out.writeInt(lyricsSection);
        out.writeInt(listStyle);
        out.writeInt(equalizerPreset);
        for (int i = 0; i < eqCustomPresets.length; i++) {
            writeString(out, eqCustomPresets[i]);
        }
        for (int i = 0; i < equalizerBands.length; i++) {
            int[] bands = equalizerBands[i];
            // The -1 length marks a null row so that load can restore it as null. A non-null row
            // is followed by its values.
            out.writeInt(bands == null ? -1 : bands.length);
            for (int j = 0; bands != null && j < bands.length; j++) {
                out.writeInt(bands[j]);
            }
        }
        // The key count is fixed by keyMap.length and must match what load expects.
        for (int i = 0; i < keyMap.length; i++) {
            out.writeInt(keyMap[i]);
        }
        out.writeInt(packIndex);
        byte[] data = bytes.toByteArray();
        RecordStore rs = RecordStore.openRecordStore(STORE, true);
        try {
            // The first save adds the record, which becomes id 1 in a fresh store. Every later
            // save overwrites record 1 in place.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Called after a language file loads; nothing to apply. */
    public static void apply() {
    }

    /** Called after a language file loads; nothing to re-read. */
    public static void refresh() {
    }

    private static String readString(DataInputStream in) throws IOException {
        // A false flag means null, so null and "" read back as distinct values.
        return in.readBoolean() ? in.readUTF() : null;
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        // writeUTF throws UTFDataFormatException for a string longer than 65535 encoded bytes.
        // That exception makes save fail before the store is opened.
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
    }
}
