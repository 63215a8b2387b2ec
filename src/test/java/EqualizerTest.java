import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The Equalizer panel's EQ menu (edit, save, load, delete), setupEqualizer at start, and the analyzer toggle. */
public class EqualizerTest {
    static MusicPlayer mp;
    static Navigator nav;

    static void start() throws Exception {
        EmulatorHarness.start();
        mp = MusicPlayer.getInstance();
        nav = Navigator.getInstance();
        mp.getCurrentScreen().dismissPopup();
    }

    /** Presses and releases a key on the event thread; raw codes, or game actions given as Canvas.UP etc. */
    static void key(int code) throws Exception {
        EmulatorHarness.key(code < 0 ? code : nav.getKeyCode(code), 0);
    }

    /** Chooses EQ menu entry `entry` (0 Edit, 1 Reset, 2 Load, 3 Save, 4 Delete), or entry `sub` of its submenu. */
    static void eqMenu(int entry, int sub) throws Exception {
        key(-7);
        MenuBuilder.getMenu("EQ").setSelectedIndex(entry);
        if (sub >= 0) {
            key(Canvas.RIGHT);
            MenuBuilder.getMenu("EQ").getItem(entry).getSubMenu().setSelectedIndex(sub);
        }
        key(Canvas.FIRE);
    }

    static int[] levels(EqualizerControl eq) {
        int[] l = new int[eq.getNumberOfBands()];
        for (int i = 0; i < l.length; i++) {
            l[i] = eq.getBandLevel(i);
        }
        return l;
    }

    @Test
    public void customPresetIsSavedLoadedAndReappliedAtStart() throws Exception {
        start();
        Menu main = MenuBuilder.getMenu("MAIN");
        key(-6);
        main.setSelectedIndex(0);                        // Library
        key(Canvas.RIGHT);
        main.getItem(0).getSubMenu().setSelectedIndex(5);
        key(Canvas.FIRE);                                // Equalizer, chosen with the select key
        assertTrue(EmulatorHarness.waitForPanel("Equalizer", 5000));
        assertFalse("the key's release reaches no new panel", mp.getCurrentScreen().getCurrent() instanceof EqualizerHolder);
        EqualizerControl eq = EqualizerHolder.control;
        eqMenu(1, -1);                                   // Reset: flat
        assertArrayEquals(new int[5], levels(eq));
        key(Canvas.FIRE);                                // edit mode
        key(Canvas.UP);
        key(Canvas.UP);
        key(Canvas.RIGHT);
        key(Canvas.DOWN);
        key(Canvas.FIRE);                                // leave edit mode
        int[] mine = {240, -120, 0, 0, 0};
        assertArrayEquals(mine, levels(eq));
        eqMenu(3, 0);                                    // Save into slot 0
        assertEquals("EQ 1", Settings.eqCustomPresets[0]);
        assertEquals(-1, Settings.equalizerPreset);
        assertArrayEquals(mine, Settings.equalizerBands[1]);
        eqMenu(2, 1);                                    // Load the device's "Rock"
        assertArrayEquals(new int[] {400, 200, -200, 200, 400}, levels(eq));
        assertEquals(2, Settings.equalizerPreset);
        eqMenu(2, 6);                                    // Load "EQ 1", after the six device presets
        assertArrayEquals(mine, levels(eq));
        assertEquals(-1, Settings.equalizerPreset);
        key(Canvas.FIRE);                                // editing the loaded set leaves the stored one
        key(Canvas.UP);
        key(Canvas.FIRE);
        assertArrayEquals(mine, Settings.equalizerBands[1]);

        // a restart: settings through the record store, then the MIDlet's setupEqualizer
        eqMenu(2, 6);
        new Settings().save();
        Settings.equalizerPreset = 0;
        Settings.equalizerBands = new int[5][];
        eqMenu(1, -1);
        new Settings().load();
        Method setup = TTPod.class.getDeclaredMethod("setupEqualizer");
        setup.setAccessible(true);
        setup.invoke(TTPod.getInstance());
        assertArrayEquals(mine, levels(eq));
        assertArrayEquals(mine, Settings.equalizerBands[0]);

        eqMenu(4, 0);                                    // Delete slot 0
        assertNull(Settings.eqCustomPresets[0]);
        assertNull(Settings.equalizerBands[1]);
        assertEquals(0, Settings.equalizerPreset);
        Settings.equalizerPreset = 7;                    // a stored preset past the device's six
        setup.invoke(TTPod.getInstance());
        assertArrayEquals(levels(eq), Settings.equalizerBands[0]);
    }

    @Test
    public void visualisationEntryHidesAndShowsTheAnalyzer() throws Exception {
        start();
        mp.handleEvent(new Event(MenuBuilder.items[11]));
        assertTrue(EmulatorHarness.waitForPanel("Main", 5000));
        Widget analyzer = (Widget) mp.getCurrentScreen().findChild("Analyzer");
        assertTrue(analyzer.isVisible());
        for (int i = 0; i < 2; i++) {
            Menu main = MenuBuilder.getMenu("MAIN");
            key(-6);
            main.setSelectedIndex(4);                    // Extras
            key(Canvas.RIGHT);
            Menu extras = main.getItem(4).getSubMenu();
            extras.setSelectedIndex(extras.getCount() - 1);
            key(Canvas.FIRE);
            assertEquals(i == 1, analyzer.isVisible());
            assertEquals(i == 1, Settings.analyzerOn);
        }
    }
}
