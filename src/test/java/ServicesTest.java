/*
 * Checks menu actions that send an SMS or open a web address, and the Skin and About dialogs. SMS
 * text is caught by swapping System.out around the action in out(); addresses come through a
 * listener on the emulator's Message class that appends each message's text to urls, which url()
 * clears before firing a menu item and then polls. playSong scans the library only when the mp3 is
 * missing from the playlist, so the tests can run in any order and share one scan. The skin test
 * reads the skin file through ResourceLoader and compares its attributes with the dialog's text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** Services, Extras "Tell a friend", Settings Skin and About: SMS through the stand-in, URLs to platformRequest. */
public class ServicesTest {
    static MusicPlayer mp;
    /**
     * Written by the message listener and read by url(); Vector's methods are synchronized.
     */
    static final Vector urls = new Vector();

    @BeforeClass
    public static void start() throws Exception {
        EmulatorHarness.start();
        mp = MusicPlayer.getInstance();
        // The emulator shows a platformRequest as an info message.
        Message.addListener((level, title, text, t) -> urls.addElement(text));
        MenuBuilder.getMenu("MAIN");                                // builds the submenus
    }

    /** Runs the action while standard output is captured; gives what was printed. */
    static String out(Runnable r) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The stream flushes on each println and is decoded below with the same charset.
        System.setOut(new PrintStream(b, true, "UTF-8"));
        try {
            r.run();
        } finally {
            // Restored in finally so a throwing action still leaves standard output as it was.
            System.setOut(old);
        }
        return b.toString("UTF-8");
    }

    static Displayable waitShown(Class c) throws Exception {
        // Polls up to 100 times at 50 ms, about 5 s.
        for (int i = 0; i < 100 && !c.isInstance(Navigator.getDisplay().getCurrent()); i++) {
            Thread.sleep(50);
        }
        assertTrue(c.getName() + " shown", c.isInstance(Navigator.getDisplay().getCurrent()));
        return Navigator.getDisplay().getCurrent();
    }

    /** Plays "Singer - Song.mp3" (title Song, artist Singer), scanning the library first if needed. */
    static TrackEntry playSong() throws Exception {
        // Scans only when the mp3 is not yet in the playlist.
        if (index() < 0) {
            Settings.askScanDetail = false;
            mp.handleEvent(new Event(MenuBuilder.items[9]));        // Library > scan
            for (int i = 0; i < 200 && index() < 0; i++) {
                Thread.sleep(50);
            }
            Thread.sleep(300);
            mp.getCurrentScreen().dismissPopup();
        }
        mp.selectTrack(index());
        // Waits up to 5 s until the current track's title field is "Song".
        for (int i = 0; i < 100 && (mp.getCurrentTrack() == null || !"Song".equals(mp.getCurrentTrack().fields[2])); i++) {
            Thread.sleep(50);
        }
        assertEquals("Song", mp.getCurrentTrack().fields[2]);
        return mp.getCurrentTrack();
    }

    static int index() {
        FileTools list = mp.getPlaylist();
        // A null playlist yields -1, the same as a missing file.
        for (int i = 0; list != null && i < list.size(); i++) {
            if ("Singer - Song.mp3".equals(list.get(i).fields[1])) {
                return i;
            }
        }
        return -1;
    }

    static String url(ChildItem item) throws Exception {
        urls.removeAllElements();
        mp.handleEvent(new Event(item));
        for (int i = 0; i < 100 && urls.isEmpty(); i++) {
            Thread.sleep(50);
        }
        // Null when no message arrived within about 5 s.
        return urls.isEmpty() ? null : (String) urls.elementAt(0);
    }

    /** The attribute of the skin element in the skin file's text. */
    static String attr(String skin, String name) {
        // The search starts at "<skin " so only that element's attribute is read; adding
        // name.length() + 3 skips the space, the name, '=' and the quote, e.g. for `<skin
        // name="Blue"` it lands on 'B'.
        int at = skin.indexOf(" " + name + "=\"", skin.indexOf("<skin ")) + name.length() + 3;
        return skin.substring(at, skin.indexOf('"', at));
    }

    @Test
    public void formSendsTypedTextToTypedNumber() throws Exception {
        mp.handleEvent(new Event(MenuBuilder.items[40]));           // Extras > Tell a friend
        final SmsForm form = (SmsForm) waitShown(SmsForm.class);
        ((TextField) form.get(0)).setString("5551234");
        ((TextField) form.get(1)).setString("Hi, listen to this");
        String printed = out(() -> form.commandAction(new Command("Send", Command.OK, 0), form));
        assertTrue(printed, printed.contains("SMS to 5551234: Hi, listen to this"));
        waitShown(Navigator.class);
    }

    @Test
    public void servicesPassTrackToSmsAndUrls() throws Exception {
        TrackEntry t = playSong();
        String printed = out(() -> mp.handleEvent(new Event(MenuBuilder.items[27])));   // Tell a friend
        // The SMS goes to 10000000 and its text includes the artist then the title.
        assertTrue(printed, printed.contains("SMS to 10000000: ") && printed.contains(" Singer Song"));
        String title = t.fields[2], artist = t.fields[3];
        try {
            // The title and artist are given a space, '?' and '&' to check they are
            // percent-encoded as %20, %3F and %26; the finally puts the shared entry's fields
            // back.
            t.fields[2] = "Hello World?";
            t.fields[3] = "Rock & Roll";
            String u = url(MenuBuilder.items[28]);                  // Music search
            assertTrue(u, u.contains("song/search?key=Hello%20World%3F&type=web"));
            u = url(MenuBuilder.items[29]);                         // Lyric search
            assertTrue(u, u.contains("song/search?title=Hello%20World%3F&artist=Rock%20%26%20Roll&raw=2"));
        } finally {
            t.fields[2] = title;
            t.fields[3] = artist;
        }
    }

    @Test
    public void skinDialogAndAboutScreen() throws Exception {
        Menu settings = MenuBuilder.items[5].getSubMenu();
        // With Skin selected, the dialog's title must be the skin's name, its first line a fixed
        // label followed by the author, and its second line must end with ":" and the version.
        settings.setSelectedIndex(7);                               // Settings > Skin
        mp.handleEvent(new Event(MenuBuilder.items[97]));
        MessageDialog d = (MessageDialog) mp.getCurrentScreen().getCurrent();
        java.lang.reflect.Field f = MessageDialog.class.getDeclaredField("title");
        f.setAccessible(true);
        String skin = new String(EmulatorHarness.readAll(ResourceLoader.open(Settings.skinName)), "UTF-8");
        assertEquals(attr(skin, "name"), f.get(d));
        assertEquals("Автор :" + attr(skin, "author"), d.getLines()[0]);
        assertTrue(d.getLines()[1], d.getLines()[1].endsWith(":" + attr(skin, "version")));
        mp.getCurrentScreen().dismissPopup();

        settings.setSelectedIndex(8);                               // Settings > About
        mp.handleEvent(new Event(MenuBuilder.items[47]));
        d = (MessageDialog) mp.getCurrentScreen().getCurrent();
        // The right soft key answers the About dialog with its third choice, which opens the
        // AboutScreen; releasing the same key there returns to the Navigator.
        d.keyPressed(-7);                                           // right soft key: the third answer
        d.keyReleased(-7);
        AboutScreen about = (AboutScreen) waitShown(AboutScreen.class);
        about.keyReleased(-7);
        waitShown(Navigator.class);
    }
}
