/*
 * Tests the Settings pages and the language, skin, rotation and cover features against the
 * emulated phone. start() prepares the card first: a card language file, a blue copy of the
 * bundled default skin, and a yellow 8x8 cover.png. It then builds the menus whose
 * MenuBuilder.items the helpers index. open/close/page drive a Settings page through the Settings
 * submenu and read it back as a string, and record() swaps the RMS "settings" record and reloads
 * it. The tests share the static player and Settings fields, and the RMS test puts the first
 * record back when it ends.
 */
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.*;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Settings pages through RMS, Hot keys, Language and Skin menus (bundle and card), rotation, covers. */
public class SettingsScreensTest {
    static MusicPlayer mp;

    @BeforeClass
    public static void start() throws Exception {
        EmulatorHarness.start();
        mp = MusicPlayer.getInstance();
        // Drops the first eight characters of Settings.rootPath so the rest resolves under the
        // harness file system root.
        File data = new File(EmulatorHarness.fs, Settings.rootPath.substring(8));
        // languageFromBundleAndCardIsKept expects "Bibliothek", the seventh line, as the first
        // label of the MAIN menu once this file is chosen.
        EmulatorHarness.write(new File(data, "lang/de.lng"), "a\nb\nc\nd\ne\nf\nBibliothek\n".getBytes());
        String xml = new String(EmulatorHarness.readAll(TTPod.class.getResourceAsStream("/skin/default/skin" + TTPod.skinSuffix + ".xml")));
        // skinFromCardAndRotation checks the renamed skin "Blue", the replaced background 0x0040C0
        // at pixel (1,1), and a pure blue 0xFF in the gauge row.
        EmulatorHarness.write(new File(data, "skin/blue/skin.xml"), xml.replace("\"Default\"", "\"Blue\"").replace("#101828", "#0040C0")
                .replace("0x00E0E0E0", "0x000000FF").getBytes()); // the sliders' fill: blue 255
        // Type 1 is TYPE_INT_RGB; every pixel is yellow, which coverInLabelOrAsBackground expects
        // at the screen's centre when the cover is the background.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(8, 8, 1);
        for (int i = 0; i < 64; i++) {
            img.setRGB(i % 8, i / 8, 0xFFFF00);
        }
        javax.imageio.ImageIO.write(img, "png", new File(EmulatorHarness.fs, "e/Music/cover.png"));
        // Rebuilds the menus before any test reads MenuBuilder.items or the MAIN menu.
        MenuBuilder.reset();
        MenuBuilder.getMenu("MAIN");
    }

    static Object field(InfoScreen s, String name) throws Exception {
        // Reads a private field of InfoScreen, such as "ok" or "flags", which the helpers below
        // need.
        java.lang.reflect.Field f = InfoScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(s);
    }

    /** Opens Settings page k through the Settings submenu. */
    static InfoScreen open(int k) throws Exception {
        // Polls up to 100 x 50 ms (5 s) until the current displayable is a new InfoScreen; on
        // timeout the cast below fails or returns the old screen.
        Menu sub = MenuBuilder.items[5].getSubMenu();
        Object old = cur();
        sub.setSelectedIndex(k);
        mp.handleEvent(new Event(sub.getItem(k)));
        for (int i = 0; i < 100 && (cur() == old || !(cur() instanceof InfoScreen)); i++) {
            Thread.sleep(50);
        }
        return (InfoScreen) cur();
    }

    static Object cur() {
        return Navigator.getDisplay().getCurrent();
    }

    /** Leaves the page with OK or Back and waits for the player's screen. */
    static void close(InfoScreen s, boolean ok) throws Exception {
        // OK must be the screen's own command object, taken from its private field; for Back any
        // new BACK command is passed.
        s.commandAction(ok ? (Command) field(s, "ok") : new Command("", Command.BACK, 2), s);
        // Waits up to 5 s for the page to give way to another screen.
        for (int i = 0; i < 100 && cur() instanceof InfoScreen; i++) {
            Thread.sleep(50);
        }
    }

    /** What page k shows; with change every choice, flag and text changes and OK saves it. */
    static String page(int k, boolean change) throws Exception {
        // Each item adds its state and then ';'. A choice group adds one '0'/'1' per element, and
        // a text field adds its text. For example, a 3-element group with the middle one selected,
        // then the field "10", gives "010;10;". The string is built after any change, so with
        // change it shows the new state.
        InfoScreen s = open(k);
        String r = "";
        for (int i = 0; i < s.size(); i++) {
            Object it = s.get(i);
            if (it instanceof ChoiceGroup) {
                ChoiceGroup g = (ChoiceGroup) it;
                boolean flags = it == field(s, "flags");
                if (change && !flags) {
                    // An exclusive group moves one entry on and wraps: index 2 of 3 becomes 0.
                    g.setSelectedIndex((g.getSelectedIndex() + 1) % g.size(), true);
                }
                for (int j = 0; j < g.size(); j++) {
                    if (change && flags) {
                        // The "flags" group is multiple choice, so every element is flipped
                        // instead.
                        g.setSelectedIndex(j, !g.isSelected(j));
                    }
                    r += g.isSelected(j) ? '1' : '0';
                }
            } else if (it instanceof TextField) {
                TextField t = (TextField) it;
                // Numeric fields get "1" appended so they stay valid numbers; other fields get
                // "x/".
                t.setString(t.getString() + (!change ? "" : t.getConstraints() == TextField.NUMERIC ? "1" : "x/"));
                r += t.getString();
            }
            r += ';';
        }
        close(s, change);
        return r;
    }

    /** Puts a settings record in place (null: reads it) and loads it as a start does. */
    static byte[] record(byte[] r) throws Exception {
        // Record 1 must already exist for setRecord and getRecord;
        // everyPageSavesToRmsAndShowsAgain calls Settings.save first.
        RecordStore rs = RecordStore.openRecordStore("settings", true);
        if (r != null) {
            rs.setRecord(1, r, 0, r.length);
        }
        r = rs.getRecord(1);
        rs.closeRecordStore();
        Settings.load();
        return r;
    }

    @Test
    public void everyPageSavesToRmsAndShowsAgain() throws Exception {
        // Saves first, so record 1 exists and holds the settings the test starts from.
        Settings.save();
        byte[] before = record(null);
        String[] old = new String[7];
        for (int k = 0; k < 7; k++) {
            old[k] = page(k, false);
            // Changing and saving each page in turn leaves record 1 holding every change together.
            page(k, true);
        }
        byte[] after = record(null);
        // Loading the old record must show every page exactly as before.
        record(before);
        for (int k = 0; k < 7; k++) {
            assertEquals(old[k], page(k, false));
        }
        record(after);
        for (int k = 0; k < 7; k++) {
            // Loading the changed record must alter every page except page 4, the hot-key page
            // that hotKeysCaptureAndClear opens.
            assertTrue(k == 4 || !old[k].equals(page(k, false)));
        }
        // Puts the first record back so later tests start from the original settings.
        record(before);
    }

    @Test
    public void hotKeysCaptureAndClear() throws Exception {
        InfoScreen s = open(4);
        // Item 0 is the play key and item 11 the lyrics key, matching Settings.keyMap[0] and [11]
        // checked below.
        KeyCaptureItem play = (KeyCaptureItem) s.get(0), lyrics = (KeyCaptureItem) s.get(11);
        play.keyPressed(-6);
        play.keyReleased(-6);
        assertEquals("Левый Софт", KeyCaptureItem.keyName(play.getKeyCode(), true));
        // Runs the lyrics item's default command, which clears its key, so '3' is free for play.
        new KeyCaptureListener(lyrics).commandAction(KeyCaptureItem.getDefaultCommand(lyrics), lyrics);
        play.keyPressed('3');
        play.keyReleased('3'); // '3', freed from Lyrics, now plays
        // Only OK writes the captured keys into Settings.keyMap.
        close(s, true);
        assertEquals('3', Settings.keyMap[0]);
        assertEquals(0, Settings.keyMap[11]);
    }

    /** Chooses entry i of menu items[6] (Language) or [7] (Skin). */
    static void choose(int menu, int i) {
        // Marks the entry selected before sending its event, as a real choice would.
        Widget it = MenuBuilder.items[menu].getSubMenu().getItem(i);
        it.setSelected(true);
        mp.handleEvent(new Event(it));
    }

    @Test
    public void languageFromBundleAndCardIsKept() throws Exception {
        choose(6, 1); // bundled English
        assertEquals("Library", MenuBuilder.getMenu("MAIN").getItem(0).getLabel());
        choose(6, 2); // de.lng on the card
        assertEquals("Bibliothek", MenuBuilder.getMenu("MAIN").getItem(0).getLabel());
        // Clearing the field and loading shows that the card file's path comes back from the
        // stored settings.
        Settings.langName = null;
        Settings.load();
        assertTrue(Settings.langName.endsWith("/lang/de.lng"));
    }

    @Test
    public void skinFromCardAndRotation() throws Exception {
        // With no cover drawn behind, pixel (1,1) shows the skin's own background.
        Settings.coverMode = -1; // no cover behind the screen
        choose(7, 1); // blue/ on the card
        assertEquals("Blue", ResourceLoader.skinName);
        assertEquals(0x0040C0, pixel(1, 1));
        MenuScreen main = mp.findMenu("Main");
        Widget gauge = (Widget) main.findChild("Guage"), analyzer = (Widget) main.findChild("Analyzer");
        String row = "";
        // Samples the gauge row 3 pixels below its top across its width, as hex values.
        for (int x = gauge.getX(); x < gauge.getX() + gauge.getWidth(); x++) {
            row += Integer.toHexString(MenuTest.pixel(main, null, x, gauge.getY() + 3)) + ",";
        }
        // ",ff," is the 0x000000FF fill from the skin copy, framed by commas so a sample ending in
        // ff does not match.
        assertTrue("the gauge's fill bar, blue: " + row, row.contains(",ff,"));
        assertEquals("the analyzer's track", 0x1040A0, MenuTest.pixel(main, null, analyzer.getX() + 1, analyzer.getY() + 1));
        // Stores the chosen skin so the load below can read it back.
        Settings.save(); // as the exit does
        Settings.skinName = null;
        Settings.load();
        assertTrue(Settings.skinName.endsWith("/skin/blue/skin.xml"));
        // items[39] is sent as the rotate command; skin id 5 is expected, with screens wider than
        // high.
        mp.handleEvent(new Event(MenuBuilder.items[39])); // rotate
        assertEquals(5, Navigator.getInstance().getSkinId());
        assertTrue(mp.getCurrentScreen().getWidth() > mp.getCurrentScreen().getHeight()); // screens of group 5
    }

    /** A skin picture 4x8: columns 0-1 red, column 2 transparent, column 3 blue. */
    @Test
    public void skinImagesKeepTheirFramesCropAndTransparency() throws Exception {
        // Type 2 is TYPE_INT_ARGB, so column 2 stays fully transparent.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(4, 8, 2);
        for (int i = 0; i < 32; i++) {
            img.setRGB(i % 4, i / 4, new int[] {0xFFFF0000, 0xFFFF0000, 0, 0xFF0000FF}[i % 4]);
        }
        javax.imageio.ImageIO.write(img, "png", new File(EmulatorHarness.fs, "e/Music/strip.png"));
        ImageSpec s = new ImageSpec();
        s.setImageName("file:///e/Music/none.png");
        s.setAlpha(64);
        // A missing file gives no image.
        assertNull(s.getImage());
        s.setImageName("file:///e/Music/strip.png");
        // The crop starts at column 1 with width 2, taking the red column 1 and the transparent
        // column 2.
        s.setClipRegion(new Rect(1, 0, 2, 4));
        int[] p = new int[2];
        // Looping twice checks that the crop and alpha apply again on a second getImage, not only
        // on the first.
        for (int k = 0; k < 2; k++) { // the crop holds on every call
            Image i = s.getImage();
            assertEquals(2, i.getWidth());
            i.getRGB(p, 0, 2, 0, 0, 2, 1);
            // Alpha 0xBF is 255 minus the 64 given to setAlpha; red is kept.
            assertEquals(0xBFFF0000, p[0]);
            assertEquals(0, p[1] >>> 24);
        }
        FrameAnimation a = new FrameAnimation();
        AnimationData d = new AnimationData();
        d.frameValues = new int[] {0, 2, 1};
        d.loopFlags = new boolean[] {true};
        a.setData(d);
        a.setImage(ImageCache.loadImage("file:///e/Music/strip.png"));
        // The region is 2 wide and 4 high, so it holds two 2x2 frames stacked.
        a.setRegion(new Rect(0, 0, 2, 4)); // two frames of 2x2
        // Gives the animation a parent screen before applyModel.
        new MenuScreen("T").addComponent("A", a);
        a.applyModel();
        // A new mutable image starts white, so any pixel the animation leaves alone reads
        // 0xFFFFFF.
        Image out = Image.createImage(4, 4);
        a.paintTree(out.getGraphics());
        int[] q = new int[16];
        out.getRGB(q, 0, 4, 0, 0, 4, 4);
        assertEquals(0xFF0000, q[0] & 0xFFFFFF);
        // q[3] is pixel (3,0) and q[8] is pixel (0,2); ANDing them stays 0xFFFFFF only if both are
        // white, so just the top-left 2x2 frame was drawn.
        assertEquals(0xFFFFFF, q[3] & 0xFFFFFF & q[8]); // nothing beside or below the first frame
    }

    static void play(String name) throws Exception {
        // Selects every playlist entry whose fields[1] matches the name, so the last match wins.
        for (int i = 0; i < mp.getPlaylist().size(); i++) {
            if (name.equals(mp.getPlaylist().get(i).fields[1])) {
                mp.selectTrack(i);
            }
        }
        // Waits up to 5 s for artwork and for the named track to be current.
        for (int i = 0; i < 100 && (mp.getArtwork() == null || !name.equals(mp.getCurrentTrack().fields[1])); i++) {
            Thread.sleep(50);
        }
        assertNotNull(name, mp.getArtwork());
    }

    static boolean coverShown(boolean shown) throws Exception {
        // Polls up to 5 s until the Cover label's having an image matches shown, then reports
        // whether it does.
        for (int i = 0; i < 100 && (((Widget) mp.getCurrentScreen().findChild("Cover")).getImage() != null) != shown; i++) {
            Thread.sleep(50); // the opening thread sets the label after the artwork
        }
        return (((Widget) mp.getCurrentScreen().findChild("Cover")).getImage() != null) == shown;
    }

    static int pixel(int x, int y) throws Exception {
        // Gives the screen 300 ms to repaint before sampling the buffer; the alpha byte is
        // dropped.
        Thread.sleep(300);
        int[] p = new int[1];
        Navigator.getInstance().getBuffer().getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xFFFFFF;
    }

    @Test
    public void coverInLabelOrAsBackground() throws Exception {
        // Turns off the scan's detail question so the scan runs without it; the 2 s sleep lets it
        // finish before its popup is dismissed.
        Settings.askScanDetail = false;
        mp.handleEvent(new Event(MenuBuilder.items[9])); // Library > scan
        Thread.sleep(2000);
        mp.getCurrentScreen().dismissPopup();
        Settings.coverMode = -1; // in the Cover label
        play("tone.wav");
        assertTrue(coverShown(true));
        // Mode 1 draws the cover behind the screen instead of in the label, so the label must lose
        // its image.
        Settings.coverMode = 1; // background "Centre"
        play("Singer - Song.mp3");
        assertTrue(coverShown(false));
        Image b = Navigator.getInstance().getBuffer();
        // The centre of the buffer must be the yellow of cover.png.
        assertEquals(0xFFFF00, pixel(b.getWidth() / 2, b.getHeight() / 2));
    }
}
