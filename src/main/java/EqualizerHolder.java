import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.lcdui.Graphics;

/**
 * The equalizer panel: one bar per band of the device equalizer. In edit mode (the screen's
 * current widget) left/right pick a band and up/down change its level; fire or clear leaves it.
 * It serves the "EQ" menu: Edit, Reset, Load, Save and Delete of the stored band sets.
 * Model: colors[0][0] bar colour, colors[1][0] colour of the band being edited.
 */
public class EqualizerHolder extends BaseCanvas implements ModelHolder, EventListener
{
    /** The device equalizer, or null when the phone has none. */
    public static EqualizerControl control;

    private AnimationData model;
    private int band;
    private int barColor = 0xFF40A0FF;
    private int selectedColor = 0xFFFFFFFF;

    public EqualizerHolder(String name)
    {
        setName(name);
    }

    /** Sets the bands to the levels (millibels). */
    public static void applyPreset(int[] levels)
    {
        if (control != null)
        {
            int n = Math.min(levels.length, control.getNumberOfBands());
            for (int i = 0; i < n; i++)
            {
                control.setBandLevel(levels[i], i);
            }
        }
    }

    public AnimationData getModel()
    {
        return model;
    }

    public void setModel(AnimationData model)
    {
        this.model = model;
    }

    public void applyModel()
    {
        if (model.colors[0] != null)
        {
            barColor = model.colors[0][0];
        }
        if (model.colors[1] != null)
        {
            selectedColor = model.colors[1][0];
        }
        showMenu();
    }

    public void reset()
    {
        setImage(null);
    }

    /** Shows the EQ menu on the right soft key, with this widget as its listener. */
    private void showMenu()
    {
        if (control != null && getContainer() instanceof MenuScreen)
        {
            Menu menu = MenuBuilder.getMenu("EQ");
            menu.setListener(this);
            ((MenuScreen) getContainer()).showLayer(menu);
        }
    }

    private boolean isEditing()
    {
        return getContainer() != null && getContainer().getCurrent() == this;
    }

    public void handleEvent(Event event)
    {
        if (!(event.getSource() instanceof ChildItem) || control == null)
        {
            return;
        }
        ChildItem item = (ChildItem) event.getSource();
        Menu menu = item.getParent();
        int[][] sets = Settings.equalizerBands;
        if (item == MenuBuilder.items[80])
        {
            getContainer().setCurrent(isEditing() ? null : this);
        }
        else if (item == MenuBuilder.items[81])
        {
            // flat
            sets[0] = new int[control.getNumberOfBands()];
            applyPreset(sets[0]);
            Settings.equalizerPreset = 0;
        }
        else if (menu == MenuBuilder.items[82].getSubMenu())
        {
            // device presets first, then the stored sets named by their slot number
            int i = menu.getSelectedIndex();
            if (MenuBuilder.presetNames != null && i < MenuBuilder.presetNames.length)
            {
                control.setPreset(item.getName());
                Settings.equalizerPreset = i + 1;
                sets[0] = new int[control.getNumberOfBands()];
                for (int b = 0; b < sets[0].length; b++)
                {
                    sets[0][b] = control.getBandLevel(b);
                }
            }
            else
            {
                int slot = Integer.parseInt(item.getName());
                applyPreset(sets[slot + 1]);
                // a copy, so that editing the bands later leaves the stored set as saved
                sets[0] = new int[sets[slot + 1].length];
                System.arraycopy(sets[slot + 1], 0, sets[0], 0, sets[0].length);
                Settings.equalizerPreset = -(slot + 1);
            }
            for (int j = 0; j < menu.getCount(); j++)
            {
                menu.getItem(j).setSelected(menu.getItem(j) == item);
            }
        }
        else if (menu == MenuBuilder.items[83].getSubMenu())
        {
            int slot = menu.getSelectedIndex();
            sets[slot + 1] = new int[sets[0].length];
            System.arraycopy(sets[0], 0, sets[slot + 1], 0, sets[0].length);
            if (Settings.eqCustomPresets[slot] == null)
            {
                Settings.eqCustomPresets[slot] = "EQ " + (slot + 1);
            }
            Settings.equalizerPreset = -(slot + 1);
            rebuildMenu();
        }
        else if (menu == MenuBuilder.items[84].getSubMenu())
        {
            int slot = menu.getSelectedIndex();
            sets[slot + 1] = null;
            Settings.eqCustomPresets[slot] = null;
            if (Settings.equalizerPreset == -(slot + 1))
            {
                Settings.equalizerPreset = 0;
            }
            rebuildMenu();
        }
        requestRepaint();
    }

    /** The stored sets appear in the menus only after MenuBuilder rebuilds them; the EQ menu keeps this listener. */
    private void rebuildMenu()
    {
        MenuBuilder.reset();
        ((MenuScreen) getContainer()).buildMenu();
        ((MenuScreen) getContainer()).prepareLayers();
    }

    public void keyPressed(int keyCode)
    {
        int n = control != null ? control.getNumberOfBands() : 0;
        if (n == 0)
        {
            return;
        }
        if (keyCode == -203 || keyCode == -204)
        {
            band = (band + (keyCode == -204 ? 1 : n - 1)) % n;
        }
        else if (keyCode == -201 || keyCode == -202)
        {
            int min = control.getMinBandLevel();
            int max = control.getMaxBandLevel();
            int step = Math.max(1, (max - min) / 20);
            int level = control.getBandLevel(band) + (keyCode == -201 ? step : -step);
            level = Math.max(min, Math.min(max, level));
            control.setBandLevel(level, band);
            if (Settings.equalizerBands[0] == null || Settings.equalizerBands[0].length < n)
            {
                Settings.equalizerBands[0] = new int[n];
            }
            Settings.equalizerBands[0][band] = level;
            Settings.equalizerPreset = 0;
        }
        requestRepaint();
    }

    /** Fire or clear leaves edit mode on release, so the release does not reach the screen. */
    public void keyReleased(int keyCode)
    {
        if (keyCode == -205 || keyCode == -8)
        {
            getContainer().setCurrent(null);
            requestRepaint();
        }
    }

    protected void paintContent(Graphics g)
    {
        int n = control != null ? control.getNumberOfBands() : 0;
        if (n == 0)
        {
            return;
        }
        int min = control.getMinBandLevel();
        int range = Math.max(1, control.getMaxBandLevel() - min);
        int w = getWidth();
        int h = getHeight();
        int slot = w / n;
        boolean editing = isEditing();
        g.setColor(getForeground());
        g.drawLine(0, h / 2, w - 1, h / 2);
        for (int i = 0; i < n; i++)
        {
            int bar = (control.getBandLevel(i) - min) * h / range;
            g.setColor(editing && i == band ? selectedColor : barColor);
            g.fillRect(i * slot + slot / 4, h - bar, slot / 2, bar);
        }
    }
}
