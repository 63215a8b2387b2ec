/*
 * Runs the library scan end to end on the emulator's phone file system. card() adds a small tree
 * under e/Lib: a tagged MP3, an MP3 whose tags exist only as an appended ID3v1 block, a WAV and a
 * text file. Each test starts a scan through MusicPlayer events, waits for the dialog to stop
 * being busy, and compares the database, rendered as path to field string, with a fixed map.
 * autoUpdateBuildsTheLibrary scans twice and reloads the saved file. userUpdateStopsOnCancel
 * drives SearchScreen and cancels while it holds the database lock, which the scan thread needs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.TreeMap;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Library > Auto update over a made folder tree, and a User update from SearchScreen cancelled midway. */
public class LibraryScanTest {
    static MusicPlayer mp;

    @BeforeClass
    public static void card() throws Exception {
        EmulatorHarness.start();
        mp = MusicPlayer.getInstance();
        File fs = EmulatorHarness.fs;
        // mp3(5000) writes 5000/36 = 138 frames, or 4968 ms, which the expected entry below
        // records as 4 seconds; the same rounding down gives 2 for b.mp3 (83 frames, 2988 ms).
        EmulatorHarness.write(new File(fs, "e/Lib/Rock/a.mp3"), EmulatorHarness.mp3(5000, "Alpha", "Ann"));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The null title and artist leave out the ID3v2 tag, so b.mp3's title, artist, album and
        // genre can only come from the 128-byte ID3v1 block appended after the frames.
        b.write(EmulatorHarness.mp3(3000, null, null));
        b.write(id3v1("Bravo", "Bob", "Second", 17));
        EmulatorHarness.write(new File(fs, "e/Lib/Rock/Deep/b.mp3"), b.toByteArray());
        EmulatorHarness.write(new File(fs, "e/Lib/c.wav"), EmulatorHarness.wav(7000));
        // No entry for notes.txt appears in the expected map, so the scan must skip files that are
        // not music.
        EmulatorHarness.write(new File(fs, "e/Lib/notes.txt"), "not music".getBytes());
    }

    /**
     * Lays out an ID3v1 block: "TAG" at 0, title at 3, artist at 33, album at 63 and the genre
     * byte last, with unused bytes left zero. Each string must be ASCII and fit its 30-byte field,
     * since its char count is used as its byte count.
     */
    static byte[] id3v1(String title, String artist, String album, int genre) {
        byte[] t = new byte[128];
        System.arraycopy("TAG".getBytes(), 0, t, 0, 3);
        System.arraycopy(title.getBytes(), 0, t, 3, title.length());
        System.arraycopy(artist.getBytes(), 0, t, 33, artist.length());
        System.arraycopy(album.getBytes(), 0, t, 63, album.length());
        t[127] = (byte) genre;
        return t;
    }

    static void waitScanEnd() throws Exception {
        MessageDialog d = MusicPlayer.getDialog(mp);
        // Polls every 50 ms for at most 200 rounds, about 10 seconds, before the assertion reports
        // a scan that never ended.
        for (int i = 0; i < 200 && d.isBusy(); i++) {
            Thread.sleep(50);
        }
        assertFalse("the scan ends", d.isBusy());
    }

    /** path -> "title|artist|album|genre|seconds" of each entry. */
    static TreeMap<String, String> entries(FileTools list) {
        TreeMap<String, String> m = new TreeMap<>();
        for (int i = 0; i < list.size(); i++) {
            TrackEntry e = list.get(i);
            // String concatenation turns missing fields into "null", so the expected strings below
            // spell out absent tags that way.
            m.put(e.fields[0], e.fields[2] + "|" + e.fields[3] + "|" + e.fields[4] + "|" + e.fields[5] + "|" + e.duration);
        }
        return m;
    }

    @Test
    public void autoUpdateBuildsTheLibrary() throws Exception {
        mp.handleEvent(new Event(MenuBuilder.items[9]));           // Library > Auto update
        assertEquals("SCANDETAIL", MusicPlayer.getDialog(mp).getName());
        EmulatorHarness.key(-6, 0);                                // OK: read ID3v1 too
        waitScanEnd();
        // Answering the SCANDETAIL question with OK is what turns on ID3v1 reading, without which
        // b.mp3 would have no tags.
        assertTrue(Settings.readId3v1);
        TreeMap<String, String> want = new TreeMap<>();
        want.put("file:///e/Lib/Rock/a.mp3", "Alpha|Ann|null|null|4");
        want.put("file:///e/Lib/Rock/Deep/b.mp3", "Bravo|Bob|Second|Rock|2");
        want.put("file:///e/Lib/c.wav", "null|null|null|null|7");
        want.put("file:///e/Music/Singer - Song.mp3", "Song|Singer|null|null|3");
        want.put("file:///e/Music/tone.wav", "null|null|null|null|3");
        FileTools db = mp.getDbFile();
        assertEquals(want, entries(db));
        // The finished scan makes the database the current playlist itself, not a copy.
        assertSame(db, mp.getPlaylist());
        // The dialog's second line ends with the count of entries, five here.
        assertTrue(MusicPlayer.getDialog(mp).getLines()[1].endsWith("5"));
        EmulatorHarness.onEvents(() -> mp.getCurrentScreen().dismissPopup());

        // The question is asked once; the second scan gives the same library.
        mp.handleEvent(new Event(MenuBuilder.items[9]));
        assertEquals("SCAN", MusicPlayer.getDialog(mp).getName());
        waitScanEnd();
        assertEquals(want, entries(mp.getDbFile()));
        EmulatorHarness.onEvents(() -> mp.getCurrentScreen().dismissPopup());

        // Saved as on exit, the file gives the same library.
        mp.releaseAll();
        // Reopening the database by its path checks what releaseAll wrote, not the in-memory list.
        assertEquals(want, entries(new FileTools(db.getPath())));
    }

    @Test
    public void userUpdateStopsOnCancel() throws Exception {
        File fs = EmulatorHarness.fs;
        // Three WAVs, two of them one folder deeper, so a cancel after the first file leaves
        // exactly one e/Cut entry.
        EmulatorHarness.write(new File(fs, "e/Cut/x.wav"), EmulatorHarness.wav(1000));
        EmulatorHarness.write(new File(fs, "e/Cut/In/y.wav"), EmulatorHarness.wav(1000));
        EmulatorHarness.write(new File(fs, "e/Cut/In/z.wav"), EmulatorHarness.wav(1000));
        try {
            mp.handleEvent(new Event(MenuBuilder.items[10]));      // Library > User update
            // An empty run on the event thread flushes the queued event, and the short sleep lets
            // the SearchScreen become current before it is cast.
            EmulatorHarness.onEvents(() -> { });
            Thread.sleep(150);
            SearchScreen s = (SearchScreen) Navigator.getDisplay().getCurrent();
            // Selecting "e/" opens that folder so that its "Cut/" row can be picked next.
            pick(s, "e/", List.SELECT_COMMAND);
            // The screen's private select command is read reflectively and sent through pick.
            java.lang.reflect.Field f = SearchScreen.class.getDeclaredField("select");
            f.setAccessible(true);
            FileTools db = mp.getDbFile();
            MessageDialog d = MusicPlayer.getDialog(mp);
            synchronized (db) {                                    // the scan waits at its first file
                pick(s, "Cut/", (Command) f.get(s));
                assertEquals("SCAN", d.getName());
                Thread scan = null;
                // Looks for the PathScanThread for at most 100 × 50 ms, stopping once it is
                // BLOCKED on the database monitor held here, so the cancel below arrives while
                // exactly one file is under way.
                for (int i = 0; i < 100 && (scan == null || scan.getState() != Thread.State.BLOCKED); i++) {
                    Thread.sleep(50);
                    for (Thread t : Thread.getAllStackTraces().keySet()) {
                        if (t instanceof PathScanThread) {
                            scan = t;
                        }
                    }
                }
                d.keyPressed(-7);                                  // the cancel answer
                d.keyReleased(-7);
            }
            // Leaving the synchronized block lets the scan finish its held file and then see the
            // cancel.
            waitScanEnd();
            int cut = 0;
            for (String path : entries(db).keySet()) {
                cut += path.startsWith("file:///e/Cut/") ? 1 : 0;
            }
            assertEquals("only the file under way is added", 1, cut);
            assertTrue(d.getLines()[1].endsWith("1"));
            mp.releaseAll();                                       // saved as on exit
            assertEquals(entries(db), entries(new FileTools(db.getPath())));
            EmulatorHarness.onEvents(() -> mp.getCurrentScreen().dismissPopup());
        } finally {
            // The finally block deletes children before their folders, because File.delete does
            // not remove a non-empty folder, so later scans never see e/Cut even after a failed
            // assertion.
            new File(fs, "e/Cut/In/y.wav").delete();
            new File(fs, "e/Cut/In/z.wav").delete();
            new File(fs, "e/Cut/In").delete();
            new File(fs, "e/Cut/x.wav").delete();
            new File(fs, "e/Cut").delete();
        }
    }

    /** Selects the row with that text and gives the command. */
    static void pick(SearchScreen s, String row, Command c) {
        // The last matching row wins, and the assertion fails when no row has that text.
        for (int i = 0; i < s.size(); i++) {
            if (row.equals(s.getString(i))) {
                s.setSelectedIndex(i, true);
            }
        }
        assertEquals(row, s.getString(s.getSelectedIndex()));
        s.commandAction(c, s);
    }
}
