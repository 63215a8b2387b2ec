/*
 * Exercises the List panel's PlayList widget in the running emulator. library() writes tracks
 * under e/Lib, scans them, sends key -6 to the screen, opens List and keeps the widget in the
 * static list. Tests place the widget with go, press keys through the current container, choose
 * context entries by MenuBuilder.items index and answer the TextBox or List prompt they open.
 * rows() renders rows from index 1, with marked rows prefixed by "+". showList runs before each
 * test to go back, show List again and drop any popup.
 */
import static org.junit.Assert.*;

import java.io.File;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The List panel: library views, playlists, sorting, marks and deleting, on a made library and folder tree. */
public class ListPanelTest {
    static ItemListener list;

    @BeforeClass
    public static void library() throws Exception {
        EmulatorHarness.start();
        File m = new File(EmulatorHarness.fs, "e/Lib/");
        // Titles and artists are crossed so title order (Bravo, Charlie, Delta) differs from file
        // order (a, b, c) and from artist order (Alpha for Delta, Mid for Charlie, Zeta for
        // Bravo).
        EmulatorHarness.write(new File(m, "b.mp3"), EmulatorHarness.mp3(2000, "Bravo", "Zeta"));
        EmulatorHarness.write(new File(m, "a.mp3"), EmulatorHarness.mp3(2000, "Delta", "Alpha"));
        EmulatorHarness.write(new File(m, "c.mp3"), EmulatorHarness.mp3(2000, "Charlie", "Mid"));
        EmulatorHarness.write(new File(m, "Sub/d.wav"), EmulatorHarness.wav(1000));
        EmulatorHarness.write(new File(m, "Del/e.mp3"), EmulatorHarness.mp3(1000, "Echo", null));
        byte[] wav = EmulatorHarness.wav(1000);
        // Offset 44 is where wav() starts its samples, so the header stays intact and every sample
        // becomes a frame-sync-like byte.
        java.util.Arrays.fill(wav, 44, wav.length, (byte) 0xFF); // samples that look like MP3 frame syncs
        EmulatorHarness.write(new File(m, "Wav/w.wav"), wav);
        MusicPlayer mp = MusicPlayer.getInstance();
        // Clearing lastFileName lets the loop below tell when the scan has reached a file; it
        // waits at most 10 seconds.
        Settings.lastFileName = null;
        EmulatorHarness.onEvents(() -> mp.scanPaths(new String[] {"file:///e/Lib/"}, true));
        for (int i = 0; i < 200 && Settings.lastFileName == null; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        EmulatorHarness.onEvents(() -> mp.getCurrentScreen().dispatchKeyPress(-6));
        EmulatorHarness.onEvents(() -> mp.getCurrentScreen().dispatchKeyRelease(-6));
        EmulatorHarness.onEvents(() -> mp.showPanel("List"));
        list = (ItemListener) mp.getCurrentScreen().findChild("PlayList");
    }

    /**
     * Press and release go in one event-thread run, so no repeat can happen between them.
     */
    static void key(int code) throws Exception {
        EmulatorHarness.onEvents(() -> {
            Container c = MusicPlayer.getInstance().getCurrentScreen();
            c.dispatchKeyPress(code);
            c.dispatchKeyRelease(code);
        });
    }

    /** Chooses context menu entry i (MenuBuilder.items[i]). */
    static void menu(int i) throws Exception {
        EmulatorHarness.onEvents(() -> list.handleEvent(new Event(MenuBuilder.items[i])));
    }

    /** Waits for the TextBox (text) or the List (text null) and answers it. */
    static void answer(String text, int choice) throws Exception {
        // The expected prompt type is chosen by whether text is null, waiting at most 5 seconds
        // for it to become current.
        Class<?> c = text != null ? TextBox.class : List.class;
        for (int i = 0; i < 100 && !c.isInstance(Navigator.getDisplay().getCurrent()); i++) {
            Thread.sleep(50);
        }
        EmulatorHarness.onEvents(() -> {
            Displayable d = Navigator.getDisplay().getCurrent();
            if (d instanceof TextBox) {
                ((TextBox) d).setString(text);
                // The command goes straight to the widget's commandAction, not through the
                // TextBox's own listener.
                list.commandAction(new Command("OK", Command.OK, 1), d);
            } else {
                List l = (List) d;
                // A negative choice picks the List's last row.
                l.setSelectedIndex(choice < 0 ? l.size() - 1 : choice, true);
                list.commandAction(List.SELECT_COMMAND, d);
            }
        });
    }

    static String rows() throws Exception {
        StringBuilder b = new StringBuilder();
        EmulatorHarness.onEvents(() -> {
            // Row 0 is left out of the rendered text; for the artist view this gives
            // strings[111]|Alpha|Mid|Zeta|.
            for (int i = 1; i < list.size(); i++) {
                b.append(list.getItem(i).isMarked() ? "+" : "").append(list.getItem(i).getText()).append('|');
            }
        });
        return b.toString();
    }

    static void go(String loc, int row) throws Exception {
        EmulatorHarness.onEvents(() -> {
            list.setLocation(loc);
            list.setCurrentIndex(row);
        });
    }

    @Before
    public void showList() throws Exception {
        EmulatorHarness.onEvents(() -> {
            Navigator.getInstance().goBack();
            MusicPlayer.getInstance().showPanel("List");
            MusicPlayer.getInstance().getCurrentScreen().dismissPopup();
        });
    }

    @Test
    public void opensViewsAndPages() throws Exception {
        go(null, 4);
        key(-205);
        assertEquals("artist:///", list.getLocation());
        assertEquals(StringResources.strings[111] + "|Alpha|Mid|Zeta|", rows());
        // Counting from row 1 as rows() does, row 4 of the artist view is Zeta, whose one track is
        // Bravo.
        EmulatorHarness.onEvents(() -> list.setCurrentIndex(4));
        key(-205);
        assertEquals("artist:///Zeta", list.getLocation());
        assertEquals("Bravo|", rows());
        // Key -8 goes back to the artist view with the row that was open, 4, still current.
        key(-8);
        assertEquals("artist:///", list.getLocation());
        assertEquals(4, list.getCurrentIndex());
        // Key 42 jumps to row 0 and key 35 moves back off it.
        key(42);
        assertEquals(0, list.getCurrentIndex());
        key(35);
        assertTrue(list.getCurrentIndex() > 0);
    }

    @Test
    public void makesPlaylistKeptInItsFile() throws Exception {
        go("folder:///file:///e/Lib/", 1);
        menu(55);
        answer(null, -1);
        answer("mix", 0);
        // What a restart reads: the playlists folder and the list file.
        assertEquals(1, new FileTools(Settings.rootPath + "playlist/mix.lst").size());
        go("playlist:///", 0);
        assertTrue(rows().contains("|mix|"));
        // A second list of that name is refused with a prompt; the file stays as it is.
        EmulatorHarness.onEvents(() -> list.setCurrentIndex(list.size() - 1));
        key(-205);
        answer("mix", 0);
        assertTrue(MusicPlayer.getInstance().getCurrentScreen().getCurrent() instanceof MessageDialog);
        // The file still has one entry, so the refused duplicate name did not overwrite it.
        assertEquals(1, new FileTools(Settings.rootPath + "playlist/mix.lst").size());
    }

    @Test
    public void sortsByTitleAndArtist() throws Exception {
        go("folder:///file:///e/Lib/", 0);
        menu(61);
        assertEquals("Bravo|Charlie|Delta|", rows());
        // Entry 62 orders by artist, Alpha, Mid, Zeta, which gives Delta, Charlie, Bravo.
        menu(62);
        assertEquals("Delta|Charlie|Bravo|", rows());
    }

    @Test
    public void marks() throws Exception {
        go("folder:///file:///e/Lib/", 0);
        menu(61);
        // After the title sort, row 2 is Charlie; 65 marks all rows, 64 toggles the current one,
        // 66 inverts every mark and 67 clears them.
        EmulatorHarness.onEvents(() -> list.setCurrentIndex(2));
        menu(65);
        assertEquals("+Bravo|+Charlie|+Delta|", rows());
        menu(64);
        assertEquals("+Bravo|Charlie|+Delta|", rows());
        menu(66);
        assertEquals("Bravo|+Charlie|Delta|", rows());
        menu(67);
        assertEquals("Bravo|Charlie|Delta|", rows());
    }

    @Test
    public void wavAttributesAreNotReadAsMp3() throws Exception {
        go("folder:///file:///e/Lib/Wav/", 1);
        menu(56);
        String[] lines = ((MessageDialog) MusicPlayer.getInstance().getCurrentScreen().getCurrent()).getLines();
        assertFalse(lines[4], lines[4].contains("BAD"));
    }

    @Test
    public void deletesTrackAndFile() throws Exception {
        File echo = new File(EmulatorHarness.fs, "e/Lib/Del/e.mp3");
        go("folder:///file:///e/Lib/Del/", 1);
        menu(55);
        answer(null, -1);
        answer("del", 0);
        // The deletion is made from the playlist opened by its file path, then the test checks
        // both the card file and the database entry.
        go(Settings.rootPath + "playlist/del.lst", 1); // deleted from a playlist read from its file
        menu(57);
        key(-6);
        // Polls until the list's task is cleared, for at most 5 seconds.
        for (int i = 0; i < 100 && list.getTask() != null; i++) {
            Thread.sleep(50);
        }
        assertFalse(echo.exists());
        assertNull(MusicPlayer.getInstance().getDbFile().find("file:///e/Lib/Del/e.mp3"));
        // Called directly to reset the screen between the two deletions.
        showList();
        go("file:///e/Lib/Sub/", 1);
        menu(57);
        key(-6);
        for (int i = 0; i < 100 && list.getStatusBar() != null; i++) {
            Thread.sleep(50);
        }
        assertFalse(new File(EmulatorHarness.fs, "e/Lib/Sub/d.wav").exists());
    }
}
