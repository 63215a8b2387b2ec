/*
 * Checks lyric display and loading in the emulator. start() runs once under the class lock: it
 * writes an MP3 with a GB2312 .lrc beside it, a UTF-8 .lrc in the lyric folder and two more MP3s.
 * It then scans e/Music until the playlist holds five tracks (these three plus tone.wav and Singer
 * - Song.mp3) and keeps the LyricShow widget. play selects a track by file name. waitShown polls
 * until LyricsScreen.loader is for that track, the panel is in mode 5 with the loader's lyric, and
 * a row is current. The online test serves lyrics from a local LyricServer; the last two tests use
 * GbReader and Lyric directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** The Lyric panel: local .lrc files (GB2312, UTF-8) in time, the offset keys, and the online search. */
public class LyricsTest {
    private static LyricsScreen screen;

    private static LyricsScreen start() throws Exception {
        // The class lock and null check make the card setup and scan run once, whichever test
        // comes first.
        synchronized (LyricsTest.class) {
            if (screen == null) {
                EmulatorHarness.start();
                File fs = EmulatorHarness.fs;
                EmulatorHarness.write(new File(fs, "e/Music/gb.mp3"), EmulatorHarness.mp3(8000, "Gb", "Chn"));
                EmulatorHarness.write(new File(fs, "e/Music/gb.lrc"),
                        "[00:00.50]\u4f60\u597d\n[00:03.00]\u4e16\u754c\n".getBytes("GB2312"));
                // UTF-8, in the data folder's lyric/, named artist-title
                EmulatorHarness.write(new File(fs, Settings.lyricDir.substring(8) + "Singer-Song.lrc"),
                        "[00:00.20]gr\u00fc\u00dfe\n".getBytes(StandardCharsets.UTF_8));
                EmulatorHarness.write(new File(fs, "e/Music/one.mp3"), EmulatorHarness.mp3(8000, "Tune", "Other"));
                EmulatorHarness.write(new File(fs, "e/Music/many.mp3"), EmulatorHarness.mp3(8000, "Many", null));
                MusicPlayer mp = MusicPlayer.getInstance();
                mp.scanPaths(new String[] {"file:///e/Music/"}, true);
                waitFor(() -> mp.getPlaylist() != null && mp.getPlaylist().size() == 5, 10000);
                mp.showPanel(MusicPlayer.panelNames[2]);
                screen = (LyricsScreen) mp.getCurrentScreen().findChild("LyricShow");
            }
            return screen;
        }
    }

    private static void waitFor(BooleanSupplier c, long ms) throws InterruptedException {
        // Fails through the assertion rather than returning false, checking every 20 ms.
        for (long end = System.currentTimeMillis() + ms; !c.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    private static void select(String name) {
        FileTools list = MusicPlayer.getInstance().getPlaylist();
        for (int i = 0; i < list.size(); i++) {
            // fields[1] holds the file name; if several tracks match, the last one is selected.
            if (list.get(i).fields[1].equals(name)) {
                MusicPlayer.getInstance().selectTrack(i);
            }
        }
    }

    /** Plays the track of that file name and waits until its lyric is shown. */
    private static void play(String name, LyricsScreen ls) throws Exception {
        select(name);
        waitShown(name, ls);
    }

    private static void waitShown(String name, LyricsScreen ls) throws Exception {
        waitFor(() -> LyricsScreen.loader != null && name.equals(LyricsScreen.loader.song.fields[1])
                && ls.currentMode() == 5 && ls.lyric == LyricsScreen.loader.lyricFile && shownRow(ls) != null, 10000);
    }

    /** The row the panel shows as current. */
    private static String shownRow(LyricsScreen ls) {
        try {
            java.lang.reflect.Field f = LyricsScreen.class.getDeclaredField("selected");
            f.setAccessible(true);
            int row = f.getInt(ls);
            // A negative selected index means no current row, reported as null.
            return row < 0 ? null : ls.rowLines[row][0];
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void localLyricsFollowTheTrackAndTheOffsetKeys() throws Exception {
        LyricsScreen ls = start();
        play("Singer - Song.mp3", ls);
        assertEquals("gr\u00fc\u00dfe", shownRow(ls));

        play("gb.mp3", ls);
        // The position is still under 3000 ms, so the second row, timed 3.00, is not due yet.
        assertTrue(Settings.positionMillis < 3000);
        assertEquals("\u4f60\u597d", shownRow(ls));
        Navigator nav = Navigator.getInstance();
        for (int i = 0; i < 4; i++) {   // up: the lyric 0.5 s earlier, four times
            nav.keyPressed(-1);
            nav.keyReleased(-1);
        }
        // Four steps of 500 ms give -2000.
        assertEquals(-2000, ls.lyric.getOffset());
        // The second row becomes current while the position is still under 3000 ms, so the offset
        // moved the lyric earlier.
        waitFor(() -> "\u4e16\u754c".equals(shownRow(ls)), 1000);
        assertTrue(Settings.positionMillis < 3000);
        nav.keyPressed(-2);   // down: 0.5 s later
        nav.keyReleased(-2);
        assertEquals(-1500, ls.lyric.getOffset());
        // the offset is saved with the lyric when another track is opened
        play("Singer - Song.mp3", ls);
        // The saved lyric is read back as UTF-16LE although it was written in GB2312, and an
        // offset of -1500 appears in it as [offset:1500].
        String saved = new String(Files.readAllBytes(new File(EmulatorHarness.fs, "e/Music/gb.lrc").toPath()),
                StandardCharsets.UTF_16LE);
        assertTrue(saved, saved.contains("[offset:1500]") && saved.contains("\u4e16\u754c"));
    }

    @Test
    public void onlineSearchLoadsOneMatchAndOffersSeveral() throws Exception {
        LyricsScreen ls = start();
        File folder = Files.createTempDirectory("lrc").toFile();
        // Two served files share the title Many, so that search yields a choice of two, while Tune
        // has one match.
        Files.write(new File(folder, "Other - Tune.lrc").toPath(), "[00:00.20]tune row\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "A - Many.lrc").toPath(), "[00:00.20]many A\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "B - Many.lrc").toPath(), "[00:00.20]many B\n".getBytes(StandardCharsets.UTF_8));
        com.sun.net.httpserver.HttpServer server = LyricServer.start(0, folder);
        try {
            // Lyric requests go through this proxy address, which is the local server.
            Settings.proxyAddress = "127.0.0.1:" + server.getAddress().getPort();
            MenuBuilder.getMenu("LYRC");
            MenuBuilder.items[74].setSelected(true);   // LYRC menu: auto-load
            ls.handleEvent(new Event(MenuBuilder.items[74]));
            assertTrue(Settings.autoLoadLyrics);

            play("one.mp3", ls);
            assertEquals("tune row", shownRow(ls));
            // The fetched lyric is stored in the lyric folder under the track's file name.
            assertTrue(new File(EmulatorHarness.fs, Settings.lyricDir.substring(8) + "one.lrc").exists());
            TrackEntry tagged = new TrackEntry();   // a title tag and no file name: saved under the title
            tagged.fields[0] = "file:///e/Music/one.mp3";
            tagged.fields[2] = "Tune";
            tagged.fields[3] = "Other";
            LyricLoader loader = new LyricLoader(tagged);
            loader.start();
            loader.join(10000);
            // join caps the wait at 10 seconds; status 3 is the end state expected here, and the
            // file is named after the title tag.
            assertEquals(3, loader.status);
            assertTrue(new File(EmulatorHarness.fs, Settings.lyricDir.substring(8) + "Tune.lrc").exists());

            select("many.mp3");
            waitFor(() -> Navigator.getDisplay().getCurrent() instanceof List, 10000);
            List choice = (List) Navigator.getDisplay().getCurrent();
            assertEquals(2, choice.size());
            // Row 1 is the second match, whose lyric has the row "many B".
            choice.setSelectedIndex(1, true);
            LyricsScreen.loader.commandAction(List.SELECT_COMMAND, choice);
            waitShown("many.mp3", ls);
            assertEquals("many B", shownRow(ls));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void gbReaderEndsWithMinusOneAndEncodesFromStart() throws Exception {
        // Reading "ab" yields 2 chars and then -1; encodeUtf16("abcd", 1, 2) encodes the 2 chars
        // from index 1, "bc".
        GbReader r = new GbReader(new ByteArrayInputStream("ab".getBytes()), 3);
        char[] c = new char[8];
        assertEquals(2, r.read(c, 0, 8));
        assertEquals(-1, r.read(c, 0, 8));
        assertEquals("bc", new String(GbReader.encodeUtf16("abcd", 1, 2), StandardCharsets.UTF_16LE));
    }

    @Test
    public void lrcRowsAreSortedAndTimedWithTheOffset() throws Exception {
        // Worked times: [00:01.25] is 1250 ms, [00:02.100] 2100 ms and [00:03.5] 3500 ms, giving
        // rows b, a, b in time order with the untimed line dropped. [offset:+300] shows each row
        // 300 ms earlier, so row 0 starts at 950, timeAt(1) is 2100 − 300 = 1800 and row 2 starts
        // at 3200.
        String text = "\uFEFF[ti:T]\r\n[00:03.5][00:01.25]b\r\n[00:02.100]a\r\n[offset:+300]\r\nuntimed\r\n";
        byte[] utf16 = text.getBytes(StandardCharsets.UTF_16LE);
        Lyric lyric = new Lyric();
        lyric.load(new ByteArrayInputStream(utf16), -1);
        assertEquals("T", lyric.getHeader(1));
        assertEquals(3, lyric.getRowCount());
        assertEquals("b", lyric.getRow(0));
        assertEquals("a", lyric.getRow(1));
        assertEquals(-1, lyric.rowAt(949));   // 1250 ms, 300 ms earlier
        assertEquals(0, lyric.rowAt(950));
        assertEquals(1800, lyric.timeAt(1));
        assertEquals(2, lyric.rowAt(3200));
        try {
            // A source with no timed rows throws IOException, and the rows loaded before are kept.
            lyric.setSource(new LineReader(new StringCharReader("[ar:x]\nno rows\n")));
            assertTrue("a lyric without timed rows is refused", false);
        } catch (java.io.IOException expected) {
            assertEquals("b", lyric.getRow(0));
        }
    }
}
