/*
 * A settings form that builds the items of one page, prefilled from Settings, and writes them back
 * on OK. The constructor switches on page to append the items and keep references to the ones it
 * needs; store() switches on the same page numbers and reads those references back before
 * Settings.save() runs. Both OK and Back end with Navigator.goBack(). Only the hot keys page
 * registers as item listener, so that a key already taken by another action can be refused.
 */
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

/**
 * One page of settings, opened from the Settings submenu: 0 General, 1 Lyrics, 2 Font, 3 Alarm,
 * 4 Hot keys, 5 Covers, 6 Scanner. OK writes the values to Settings and saves them.
 */
public final class InfoScreen extends Form implements CommandListener, ItemStateListener {
    /**
     * Indexed by page, and read before anything else in the constructor, so page must be 0 to 6;
     * page 6 reaches the default branches.
     */
    private static final int[] TITLES = {51, 19, 52, 53, 54, 55, 167};
    /** Labels of the keyMap actions, as strings indices. */
    private static final int[] KEY_LABELS = {21, 23, 24, 25, 8, 40, 42, 47, 45, 17, 18, 19, 20, 28, 29, 44, 46, 49};

    /**
     * Chooses both the items built and the fields store() assigns; the two switches must keep the
     * same cases.
     */
    private final int page;
    /**
     * Kept as a field because commandAction tells OK from Back by identity.
     */
    private final Command ok = new Command(StringResources.strings[1], Command.OK, 1);
    /**
     * These item fields stay null except those the page creates; store() reads only the ones its
     * own case built.
     */
    private ChoiceGroup flags;
    private ChoiceGroup choice;
    private TextField text;
    private TextField volumeStep;
    private TextField seekSeconds;
    private TextField backlightSeconds;
    private Gauge gauge;
    private DateField alarmTime;
    private DateField sleepTime;
    /**
     * One item per KEY_LABELS entry, in the same order as Settings.keyMap, so index i maps to
     * keyMap[i] in both directions.
     */
    private KeyCaptureItem[] keys;

    public InfoScreen(int page) {
        super(StringResources.strings[TITLES[page]]);
        this.page = page;
        String[] s = StringResources.strings;
        switch (page) {
            case 0:
                flags = checks(s[51], new String[] {s[145], s[135], s[173], s[154]},
                        new boolean[] {Settings.autoPlay, Settings.confirmExit, Settings.transitions, Settings.fadeEnabled});
                volumeStep = number(s[142], Settings.volumeStep);
                seekSeconds = number(s[128], Settings.seekSeconds);
                // The timeout is kept in milliseconds but edited in seconds; for example, 15000 is
                // shown as 15.
                backlightSeconds = number(s[46] + ", " + s[121], Settings.backlightTimeout / 1000);
                gauge = new Gauge(s[208], true, 100, Settings.lightLevel);
                append(gauge);
                text = text(s[132], Settings.rootPath);
                break;
            case 1:
                text = text(s[133], Settings.lyricDir);
                flags = checks(s[19], new String[] {s[175], s[136]},
                        new boolean[] {Settings.saveLyrics, Settings.firstResultOnly});
                choice = choice(s[157], new String[] {s[158], s[159]}, Settings.connectionMode);
                break;
            case 2:
                choice = choice(s[52], new String[] {s[122], s[123], s[124], s[125]}, Settings.listStyle);
                break;
            case 3:
                flags = checks(s[53], new String[] {s[193], s[140]},
                        new boolean[] {Settings.alarmEnabled, Settings.stopTimerEnabled});
                alarmTime = time(s[193], Settings.alarmTime);
                sleepTime = time(s[140], Settings.sleepTime);
                choice = choice(s[194], new String[] {s[130], s[131]}, Settings.exitAction);
                break;
            case 4:
                keys = new KeyCaptureItem[KEY_LABELS.length];
                for (int i = 0; i < keys.length; i++) {
                    keys[i] = new KeyCaptureItem(s[KEY_LABELS[i]]);
                    keys[i].setKeyCode(Settings.keyMap[i]);
                    append(keys[i]);
                }
                setItemStateListener(this);
                break;
            case 5:
                flags = checks(s[55], new String[] {s[170], s[176]},
                        new boolean[] {Settings.coverEnabled, Settings.readEmbeddedCover});
                // Row 0: no background (coverMode -1); rows 1..4: background layouts 0..3.
                choice = choice(s[177], new String[] {s[127], s[178], s[179], s[180], s[181]}, Settings.coverMode + 1);
                break;
            default:
                // Page 6, the scanner page.
                flags = checks(s[167], new String[] {s[97] + "ID3", s[185] + "ID3v1", s[184]},
                        new boolean[] {Settings.readTags, Settings.readId3v1, Settings.renameFiles});
                text = text(s[187], Settings.fileTypes);
                break;
        }
        addCommand(ok);
        addCommand(new Command(s[3], Command.BACK, 2));
        setCommandListener(this);
    }

    private ChoiceGroup checks(String label, String[] names, boolean[] values) {
        ChoiceGroup g = new ChoiceGroup(label, ChoiceGroup.MULTIPLE, names, null);
        g.setSelectedFlags(values);
        append(g);
        return g;
    }

    private ChoiceGroup choice(String label, String[] names, int selected) {
        ChoiceGroup g = new ChoiceGroup(label, ChoiceGroup.EXCLUSIVE, names, null);
        // An index outside the names leaves the group's default selection alone.
        if (selected >= 0 && selected < names.length) {
            g.setSelectedIndex(selected, true);
        }
        append(g);
        return g;
    }

    private TextField number(String label, int value) {
        // Numeric entry of up to 6 characters; store() parses it back with parse().
        TextField f = new TextField(label, String.valueOf(value), 6, TextField.NUMERIC);
        append(f);
        return f;
    }

    private TextField text(String label, String value) {
        TextField f = new TextField(label, value, 256, TextField.ANY);
        append(f);
        return f;
    }

    private DateField time(String label, long value) {
        DateField f = new DateField(label, DateField.TIME);
        // The stored time is milliseconds and goes straight into a Date, so the field shows its
        // time of day.
        f.setDate(new Date(value));
        append(f);
        return f;
    }

    /**
     * Empty or non-numeric text keeps the old value instead of failing.
     */
    private static int parse(TextField f, int old) {
        try {
            return Integer.parseInt(f.getString());
        } catch (NumberFormatException e) {
            return old;
        }
    }

    /** A key already used by another action is refused. */
    public void itemStateChanged(Item item) {
        if (!(item instanceof KeyCaptureItem)) {
            return;
        }
        KeyCaptureItem changed = (KeyCaptureItem) item;
        // A key code of 0 skips the check, so several actions may be left without a key.
        int code = stored(changed.getKeyCode());
        for (int i = 0; code != 0 && i < keys.length; i++) {
            if (keys[i] != changed && stored(keys[i].getKeyCode()) == code) {
                // The changed item gets its previous key back before the warning is shown, so the
                // duplicate is never stored.
                changed.revertKey();
                Navigator.getInstance().show(new Alert(StringResources.strings[113], StringResources.strings[188], null, AlertType.WARNING));
                return;
            }
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == ok) {
            store();
            try {
                // A failed save is only logged; the new values stay in Settings for this session.
                Settings.save();
            } catch (Exception e) {
                Logger.log("RMS ERROR:" + e.getMessage(), true);
            }
        }
        // Reached on OK and on Back alike; Back discards the edits because store() is not called.
        Navigator.getInstance().goBack();
    }

    private void store() {
        // f stays null on pages 2 and 4, which have no check boxes and never read it.
        boolean[] f = null;
        if (flags != null) {
            f = new boolean[flags.size()];
            flags.getSelectedFlags(f);
        }
        switch (page) {
            case 0:
                Settings.autoPlay = f[0];
                Settings.confirmExit = f[1];
                Settings.transitions = f[2];
                Settings.fadeEnabled = f[3];
                // Step is at least 1; text that does not parse keeps the old step.
                Settings.volumeStep = Math.max(1, parse(volumeStep, Settings.volumeStep));
                Settings.seekSeconds = parse(seekSeconds, Settings.seekSeconds);
                // Seconds back to milliseconds, at least 1 second: "0" gives 1000, "abc" keeps the
                // old timeout.
                Settings.backlightTimeout = Math.max(1, parse(backlightSeconds, Settings.backlightTimeout / 1000)) * 1000;
                Settings.lightLevel = gauge.getValue();
                // A folder path always gets its trailing slash.
                Settings.rootPath = slash(text.getString());
                break;
            case 1:
                Settings.lyricDir = slash(text.getString());
                Settings.saveLyrics = f[0];
                Settings.firstResultOnly = f[1];
                Settings.connectionMode = choice.getSelectedIndex();
                break;
            case 2:
                Settings.listStyle = choice.getSelectedIndex();
                break;
            case 3:
                Settings.alarmEnabled = f[0];
                Settings.stopTimerEnabled = f[1];
                if (alarmTime.getDate() != null) {
                    Settings.alarmTime = alarmTime.getDate().getTime();
                }
                if (sleepTime.getDate() != null) {
                    Settings.sleepTime = sleepTime.getDate().getTime();
                }
                Settings.exitAction = choice.getSelectedIndex();
                // -1 turns a timer off; otherwise the stored time is turned into seconds of the
                // day.
                MusicPlayer.getInstance().setAlarmTimes(Settings.alarmEnabled ? TTPod.secondsOfDay(Settings.alarmTime) : -1,
                        Settings.stopTimerEnabled ? TTPod.secondsOfDay(Settings.sleepTime) : -1);
                break;
            case 4:
                for (int i = 0; i < keys.length; i++) {
                    // Written in the stored form, the same one the duplicate check compares.
                    Settings.keyMap[i] = stored(keys[i].getKeyCode());
                }
                break;
            case 5:
                Settings.coverEnabled = f[0];
                Settings.readEmbeddedCover = f[1];
                // The reverse of the constructor's + 1: row 0 gives coverMode -1, row 3 gives 2.
                Settings.coverMode = choice.getSelectedIndex() - 1;
                break;
            default:
                Settings.readTags = f[0];
                Settings.readId3v1 = f[1];
                Settings.renameFiles = f[2];
                // Each type is looked up as ".ext|" at an index above 0.
                String types = text.getString();
                // For example ".mp3|.wma" becomes "|.mp3|.wma|", so ".wma|" is found at index 6
                // and ".mp3|" at 1; neither lookup can match at 0.
                Settings.fileTypes = (types.startsWith("|") ? "" : "|") + types + (types.endsWith("|") ? "" : "|");
                break;
        }
    }

    /** A key code in the form MusicPlayer compares: the low 16 bits, plus 0x10000 when held. */
    private static int stored(int k) {
        // For example, a held code 0x10035 is kept whole, while 0x20035 becomes 0x35.
        return k >> 16 == 1 ? k : k & 0xFFFF;
    }

    /** A folder URL ends with '/'. */
    private static String slash(String url) {
        return url.endsWith("/") ? url : url + "/";
    }
}
