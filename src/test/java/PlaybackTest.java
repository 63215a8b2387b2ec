/*
 * Drives playback from the Main panel through keys and menu events, after one library scan shared
 * by all tests. library() writes a 2 s and a 9 s WAV file, scans, waits until the library holds at
 * least four entries and is the current playlist, and keeps the count in n for list positions. The
 * tests share the static MusicPlayer and Settings state, so open() gives each a known start by
 * stopping, selecting and making sure the track plays, and most tests put the play mode back to 0
 * at the end. Many steps sleep a fixed time rather than waiting on a condition, so their timings
 * matter.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** Playback from the Main panel: mapped keys, Control and Modes menus, A-B repeat, timers, key lock. */
public class PlaybackTest {
    static MusicPlayer mp;
    static Navigator nav;
    /**
     * The number of library entries after the scan; list labels read "i/n" with it.
     */
    static int n;

    @BeforeClass
    public static void library() throws Exception {
        EmulatorHarness.start();
        mp = MusicPlayer.getInstance();
        nav = Navigator.getInstance();
        EmulatorHarness.write(new File(EmulatorHarness.fs, "e/Music/b.wav"), EmulatorHarness.wav(2000));
        EmulatorHarness.write(new File(EmulatorHarness.fs, "e/Music/c.wav"), EmulatorHarness.wav(9000));
        Settings.askScanDetail = false;
        menu(9); // Library > scan
        // Polls at most 100 times at 100 ms, about 10 s, until the scan has filled the library and
        // made it the playlist.
        for (int i = 0; i < 100 && (mp.getDbFile().size() < 4 || mp.getPlaylist() != mp.getDbFile()); i++) {
            Thread.sleep(100);
        }
        assertTrue((n = mp.getDbFile().size()) >= 4);
        Thread.sleep(300);
        mp.getCurrentScreen().dismissPopup();
        menu(11); // Main
        assertTrue(EmulatorHarness.waitForPanel("Main", 5000));
        // With fading off, a stop takes effect at once; keysMoveThroughTheTracks turns it on only
        // to check the delayed stop.
        Settings.fadeEnabled = false;
        mp.setPlayMode(0);
    }

    /** Chooses a menu entry. */
    static void menu(int i) throws Exception {
        mp.handleEvent(new Event(MenuBuilder.items[i]));
        Thread.sleep(150);
    }

    static String label(String name) {
        // The named child must exist and be a Widget, or this throws.
        return ((Widget) mp.getCurrentScreen().findChild(name)).getText();
    }

    /** The index of the file with that name in the library. */
    static int track(String name) {
        int i = 0;
        // Matches fields[1], which these tests treat as the file name.
        while (!name.equals(mp.getPlaylist().get(i).fields[1])) {
            i++;
        }
        return i;
    }

    static void open(int index) throws Exception {
        EmulatorHarness.key('0', 0); // stop
        // -1 is the stopped state these tests check for; it is not one of the Player constants.
        assertEquals(-1, mp.getPlayerState());
        mp.selectTrack(index);
        Thread.sleep(200);
        // '5' toggles play and pause, so it is pressed only when selecting the track did not
        // already start it.
        if (mp.getPlayerState() != Player.STARTED) {
            EmulatorHarness.key('5', 0);
        }
        assertEquals(Player.STARTED, mp.getPlayerState());
        assertEquals(index, mp.getCurrentIndex());
    }

    @Test
    public void keysMoveThroughTheTracks() throws Exception {
        open(0);
        // The list position label is 1-based: index 0 shows "1/n".
        assertEquals("1/" + n, label("ListIndex"));
        EmulatorHarness.key('6', 0); // next
        assertEquals(1, mp.getCurrentIndex());
        assertEquals("2/" + n, label("ListIndex"));
        TrackEntry t = mp.getPlaylist().get(1);
        assertEquals(StringDecoder.formatDuration(t.duration), label("Duration"));
        // The title label shows fields[2] when present and falls back to the file name in
        // fields[1].
        assertTrue(label("Title").indexOf(t.fields[2] == null ? t.fields[1] : t.fields[2]) >= 0);
        // The track just played is the newest history entry, at position 0.
        assertEquals(t.fields[0], mp.getHistoryFile().get(0).fields[0]);
        menu(20); // Control > next
        assertEquals(2, mp.getCurrentIndex());
        menu(19); // Control > previous
        // The menu's previous takes index 2 to 1 and this key takes it to 0.
        EmulatorHarness.key('4', 0); // previous
        assertEquals(0, mp.getCurrentIndex());
        EmulatorHarness.key('5', 0); // pause
        assertEquals(Player.PREFETCHED, mp.getPlayerState());
        EmulatorHarness.key(nav.getKeyCode(Canvas.FIRE), 0); // play
        assertEquals(Player.STARTED, mp.getPlayerState());
        Settings.fadeEnabled = true;
        menu(16); // Control > stop, with a fade
        // While the fade runs the player still reports STARTED; 1.5 s later it has stopped.
        assertEquals(Player.STARTED, mp.getPlayerState());
        Thread.sleep(1500);
        assertEquals(-1, mp.getPlayerState());
        Settings.fadeEnabled = false;
    }

    @Test
    public void seekVolumeModesAndRemaining() throws Exception {
        open(track("c.wav"));
        // Held for several repeats on the 9 s track, the seek must reach at least 4 s; the Lapse
        // label is the failure message.
        EmulatorHarness.key(nav.getKeyCode(Canvas.RIGHT), 5); // held: seek forward
        assertTrue(label("Lapse"), Settings.positionMillis >= 4000);
        Settings.volume = 50;
        EmulatorHarness.key(nav.getKeyCode(Canvas.UP), 0);
        assertEquals(50 + Settings.volumeStep, Settings.volume);
        assertTrue(((Widget) mp.getCurrentScreen().findChild("Volume")).isVisible());
        // The mode key cycles 0, 1, 2, 3 and back to 0, so m % 4 gives 1, 2, 3, 0, and the Modes
        // submenu item at that index must be checked.
        for (int m = 1; m <= 4; m++) { // the mode key: list, track, shuffle, order
            EmulatorHarness.key('7', 0);
            assertEquals(m % 4, Settings.playMode);
            assertTrue(MenuBuilder.items[2].getSubMenu().getItem(m % 4).isChecked());
        }
        mp.handleEvent(new Event(MenuBuilder.items[2].getSubMenu().getItem(1))); // Modes > repeat list
        assertEquals(1, Settings.playMode);
        EmulatorHarness.key('8', 0); // remaining time
        assertTrue(Settings.showRemaining);
        Thread.sleep(200);
        assertTrue(label("Lapse"), label("Lapse").startsWith("-"));
        EmulatorHarness.key('8', 0);
        EmulatorHarness.key('5', 0); // paused in repeat-list mode, an empty list has no next track
        FileTools all = mp.getPlaylist();
        // The mode change is made while the playlist is an empty FileTools, then the full list is
        // put back so later tests still see the library.
        EmulatorHarness.onEvents(() -> mp.setPlaylist(new FileTools(null)));
        EmulatorHarness.onEvents(() -> mp.setPlayMode(3)); // nor in shuffle mode
        EmulatorHarness.onEvents(() -> mp.setPlaylist(all));
        mp.setPlayMode(0);
    }

    @Test
    public void shuffleEnteredOnTheFirstTrackPlaysEachOtherOnce() throws Exception {
        // Five rounds because the shuffle order is random and one round may not show a wrong
        // order.
        for (int round = 0; round < 5; round++) { // a random order hides the fault in 1 of n rounds
            open(0);
            mp.setPlayMode(2);
            EmulatorHarness.key('7', 0); // shuffle
            java.util.Set<Integer> played = new java.util.HashSet<>();
            // n - 1 presses must reach n - 1 distinct indexes, none of them 0, the track playing
            // when shuffle began.
            for (int i = 1; i < n; i++) {
                EmulatorHarness.key('6', 0); // next
                played.add(mp.getCurrentIndex());
            }
            assertFalse(played.toString(), played.contains(0));
            assertEquals(played.toString(), n - 1, played.size());
        }
        mp.setPlayMode(0);
    }

    @Test
    public void abRepeatAndTrackEnd() throws Exception {
        open(track("c.wav")); // 9 s
        EmulatorHarness.key('9', 0); // A
        Thread.sleep(1000);
        EmulatorHarness.key('9', 0); // B
        Thread.sleep(1500);
        // A is set near 0 s and B near 1 s; without the repeat the position would be about 2.5 s
        // by now, so under 1.6 s shows it jumped back to A.
        assertTrue(Settings.positionMillis < 1600); // back to A after B, and Lapse follows
        menu(34); // cancel
        Thread.sleep(1500);
        // Once cancelled, playback runs past B, so 1.5 s later the position exceeds 1.6 s.
        assertTrue(Settings.positionMillis > 1600);
        mp.setPlayMode(1);
        int b = track("b.wav"); // 2 s; the list repeats
        open(b);
        Thread.sleep(3000);
        // The 2 s track ends during the 3 s wait and repeat-list moves on, wrapping to 0 when b is
        // the last entry.
        assertEquals((b + 1) % n, mp.getCurrentIndex());
        assertEquals(Player.STARTED, mp.getPlayerState());
        mp.setPlayMode(2); // the track repeats
        open(b);
        Thread.sleep(3000);
        assertEquals(b, mp.getCurrentIndex());
        assertEquals(Player.STARTED, mp.getPlayerState());
        // Repeating the track restarts it, so about 1 s into the second pass the position is
        // between 0 and 1.9 s.
        assertTrue(Settings.positionMillis > 0 && Settings.positionMillis < 1900); // Lapse restarts
        mp.setPlayMode(0);
    }

    @Test
    public void timersLightAndKeyLock() throws Exception {
        open(track("c.wav"));
        menu(38); // sleep timer: asks the minutes
        Thread.sleep(300);
        TextBox box = (TextBox) Navigator.getDisplay().getCurrent();
        box.setString("0");
        // Confirming zero minutes stops playback at once.
        mp.commandAction(new Command("OK", Command.OK, 0), box);
        Thread.sleep(300);
        assertEquals(-1, mp.getPlayerState());
        // Waits out the last seconds of a minute so the times set below stay in the current minute
        // during the two seconds of sleeps that follow.
        while (System.currentTimeMillis() / 1000 % 60 > 55 || TTPod.secondsOfDay(System.currentTimeMillis()) == 0) {
            Thread.sleep(200); // the times are matched by the minute, and 0 means none
        }
        int now = TTPod.secondsOfDay(System.currentTimeMillis());
        Settings.alarmEnabled = true; // the alarm starts playback
        // The first argument acts as the alarm time and the second as the stop time, per the
        // assertions after each call; -1 is passed for the other one.
        mp.setAlarmTimes(now, -1);
        Thread.sleep(500);
        assertEquals(Player.STARTED, mp.getPlayerState());
        Settings.stopTimerEnabled = true; // the stop time stops it
        mp.setAlarmTimes(-1, now);
        Thread.sleep(500);
        assertEquals(-1, mp.getPlayerState());
        mp.setAlarmTimes(now, -1); // each acts again when set again, as on the next day
        Thread.sleep(500);
        assertEquals(Player.STARTED, mp.getPlayerState());
        mp.setAlarmTimes(-1, now);
        Thread.sleep(500);
        assertEquals(-1, mp.getPlayerState());
        boolean light = Settings.backlightOn;
        // The menu item's check state is set first so choosing it applies the opposite of the
        // current backlight setting.
        MenuBuilder.items[37].setSelected(!light);
        menu(37);
        assertEquals(!light, Settings.backlightOn);
        EmulatorHarness.key('#', 0); // key lock
        Thread.sleep(300);
        // The '#' key lock shows a ClockCanvas; the left soft key then star unlocks it and the
        // Navigator is shown again.
        ClockCanvas clock = (ClockCanvas) Navigator.getDisplay().getCurrent();
        EmulatorHarness.onEvents(() -> clock.keyPressed(-6));
        EmulatorHarness.onEvents(() -> clock.keyPressed(Canvas.KEY_STAR));
        Thread.sleep(300);
        assertEquals(nav, Navigator.getDisplay().getCurrent());
        // Resets the flags so the timers stay off for the other tests.
        Settings.alarmEnabled = Settings.stopTimerEnabled = false;
    }

    /** The colour (RGB) of the label's pixel (x, 3). */
    static int px(TextLabel t, int x) {
        // The 30 × 20 image matches the label's bounds, and row 3 lies inside the 6 px high
        // glyphs.
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(30, 20);
        t.paintTree(img.getGraphics());
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, 3, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void labelWithGlyphsScrollsBackward() throws Exception {
        // 14 glyphs from '-' to ':' at 4 px each make 56 px; '0' is the fourth glyph at x 12 to 15
        // and '1' the fifth at 16 to 19.
        java.awt.image.BufferedImage strip = new java.awt.image.BufferedImage(56, 6, 1); // glyphs '-' to ':', 4 px
        for (int i = 0; i < 8 * 6; i++) {
            // Columns 12 to 15 of each row are red and 16 to 19 blue, filling '0' and '1' over all
            // six rows.
            strip.setRGB(12 + i % 8, i / 8, i % 8 < 4 ? 0xFF0000 : 0x0000FF); // '0' red, '1' blue
        }
        javax.imageio.ImageIO.write(strip, "png", new File(EmulatorHarness.fs, "e/digits.png"));
        AnimationData m = new AnimationData(); // as a skin gives it: backward, 1 px a step, right aligned
        m.params = new int[][] {{2, 0, 1, 2, 0}};
        m.images[0] = new ImageSpec();
        m.images[0].setImageName("file:///e/digits.png");
        TextLabel t = new TextLabel("T", null);
        t.setModel(m);
        t.setParent(new Container());
        t.setBounds(0, 0, 30, 20);
        t.applyModel();
        // Ten glyphs of 4 px are 40 px, wider than the 30 px label, so the line scrolls.
        t.setText("1111111110"); // 40 px in 30
        t.setLines(new String[] {"next"});
        // Right aligned, the final '0' fills x 26 to 29, so pixel 26 is red.
        assertEquals("the end of the line first", 0xFF0000, px(t, 26));
        // Polls every 2 ms until tick reports a step.
        while (!t.tick()) {
            Thread.sleep(2);
        }
        assertEquals("then one step right", 0x0000FF, px(t, 26));
    }
}
