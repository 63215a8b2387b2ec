/*
 * Samples single pixels of menu and dialog slides painted into off-screen images and compares them
 * with the panel or dialog they should show. pixel paints either the screen's widget tree or the
 * Navigator's current transition into a fresh image. running reads that transition from a private
 * field by reflection. The slide tests call both inside EmulatorHarness.onEvents, in the same
 * block as the key or popup call that starts the slide, so the sample is the slide's current
 * frame. The footer test instead reads Menu's colour fields by reflection after the menu is shown
 * over skin data.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Menus and dialogs over the Main panel: what their slide draws. */
public class MenuTest {
    /** The colour (RGB) at (x, y) of the transition's frame now, or of the screen itself when t is null. */
    static int pixel(MenuScreen s, Transition t, int x, int y) {
        // The image has the screen's size, so x and y must lie inside the screen.
        Image img = Image.createImage(s.getWidth(), s.getHeight());
        if (t == null) {
            s.paintTree(img.getGraphics());
        } else {
            // Painting while holding the transition's monitor keeps this paint from interleaving
            // with any other code that synchronizes on the same transition.
            synchronized (t) {
                t.paint(img.getGraphics());
            }
        }
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masking drops the alpha byte so results compare as plain RGB, e.g. 0xFFFF0000 gives
        // 0xFF0000.
        return rgb[0] & 0xFFFFFF;
    }

    /** The transition the Navigator runs. */
    static Transition running() {
        try {
            Field f = Navigator.class.getDeclaredField("transition");
            f.setAccessible(true);
            return (Transition) f.get(Navigator.getInstance());
        } catch (ReflectiveOperationException e) {
            // A reflective failure becomes an AssertionError, so the test fails without a checked
            // exception in the signature.
            throw new AssertionError(e);
        }
    }

    @Test
    public void footerColorsWithFullAlphaKeepBothHalves() throws Exception {
        EmulatorHarness.start();
        AnimationData d = new AnimationData();
        // The expected string below shows the mapping: params[1][1] and [1][2] become the border
        // and highlight colours, colors[1][1] and [1][2] the text and selected-text colours, each
        // with its 0xFF alpha kept.
        d.params = new int[][] {{0}, {0, 0xFFFF0000, 0xFF00A000}};
        d.colors[1] = new int[] {0, 0xFFFFFF00, 0xFF000000};
        MenuScreen s = new MenuScreen("T");
        s.setFooterData(d);
        Menu menu = new Menu("M");
        EmulatorHarness.onEvents(() -> s.showLayer(menu));
        String got = "";
        for (String name : new String[] {"borderColor", "highlightColor", "textColor", "selectedTextColor"}) {
            Field f = Menu.class.getDeclaredField(name);
            f.setAccessible(true);
            got += Integer.toHexString(f.getInt(menu)) + " ";
        }
        // The trailing space comes from the loop appending one after each value.
        assertEquals("ffff0000 ff00a000 ffffff00 ff000000 ", got);
    }

    @Test
    public void menuOpensAndDialogClosesOverThePanel() throws Exception {
        EmulatorHarness.start();
        MusicPlayer mp = MusicPlayer.getInstance();
        mp.getCurrentScreen().dismissPopup();
        mp.handleEvent(new Event(MenuBuilder.items[11]));
        assertTrue(EmulatorHarness.waitForPanel("Main", 5000));
        MenuScreen s = mp.getCurrentScreen();
        // An array holds the samples because the event-thread lambdas can only capture effectively
        // final locals.
        int[] seen = new int[3];
        EmulatorHarness.onEvents(() -> {
            seen[0] = pixel(s, null, 1, 1);
            Navigator.getInstance().keyPressed(-6);
            // Sampled right after the press, so the opening menu's frame at (1, 1) must still show
            // the panel behind it.
            seen[1] = pixel(s, running(), 1, 1);
        });
        EmulatorHarness.onEvents(() -> Navigator.getInstance().keyReleased(-6));
        assertEquals("the panel behind the opening menu", Integer.toHexString(seen[0]), Integer.toHexString(seen[1]));
        // The right soft key closes the menu, and the sleep lets its slide finish before the
        // dialog is tested.
        EmulatorHarness.key(-7, 0);
        Thread.sleep(500);

        MessageDialog d = new MessageDialog("Test", "", new String[0], 1);
        EmulatorHarness.onEvents(() -> {
            s.showPopup(d, false);
            s.hidePopup(true);
            // The point lies three pixels inside the dialog's top-right corner, so the closing
            // frame must show the dialog's background there.
            seen[2] = pixel(s, running(), d.getX() + d.getWidth() - 3, d.getY() + 3);
        });
        assertEquals("the closing dialog", Integer.toHexString(d.getBackgroundColor() & 0xFFFFFF),
                Integer.toHexString(seen[2]));
        Thread.sleep(500);

        MenuBar bar = s.getPage(); // a tap between the ends of the two labels' widths from the left edge
        javax.microedition.lcdui.Font f = javax.microedition.lcdui.Font.getDefaultFont();
        // The tap's x is 2 plus the mean of both widths: widths 40 and 20 give 32, inside the left
        // label's width only, so the left menu should open; widths 20 and 40 give 32, past the
        // left label, so it should not.
        int left = f.stringWidth(bar.getLeftItem().getLabel()), right = f.stringWidth(bar.getRightItem().getLabel());
        EmulatorHarness.onEvents(() -> {
            s.dispatchPointerPress(2 + (left + right) / 2, bar.getY() + bar.getHeight() / 2);
            s.dispatchPointerRelease(2 + (left + right) / 2, bar.getY() + bar.getHeight() / 2);
        });
        assertEquals("the left menu opens only on its label", left > right, bar.isFocused());
        // The menu is closed again if it opened, so the screen is left without it.
        if (bar.isFocused()) {
            EmulatorHarness.key(-7, 0);
        }
    }
}
