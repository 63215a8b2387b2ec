import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

/**
 * The list panel (skin widget "PlayList"): browses the home rows, the user playlists
 * ("playlist:///", files in Settings.rootPath + "playlist/"), the library by folder, album, artist
 * and genre, the memory card folders and the tracks of a list. Row 0 goes one level up and row
 * i + 1 shows entry i. Its context menus are MITM (tracks), MLST (playlists), FLST (folders) and
 * MLIB (home and library groups); their entries and its dialogs come back to handleEvent.
 */
public class ItemListener extends ItemList implements CommandListener, EventListener
{
    private static final String PLAYLISTS = "playlist:///";
    private static final String FILES = "file:///";
    /** The library grouped by the folder of fields[0], by album, artist and genre. */
    private static final String[] GROUPS = {"folder:///", "album:///", "artist:///", "genre:///"};
    private static final int[] GROUP_FIELDS = {0, 4, 3, 5};
    /** The home rows: playlists, memory card, then the library groups. */
    private static final String[] HOME = {PLAYLISTS, FILES, GROUPS[0], GROUPS[1], GROUPS[2], GROUPS[3]};
    private static final int[] HOME_TEXTS = {58, 61, 64, 65, 66, 67};
    /** The extension of a user playlist file. */
    private static final String EXT = ".lst";
    private static final int HOME_VIEW = 0, LISTS = 1, FOLDER = 2, GROUP = 3, TRACKS = 4;

    /** null is home. */
    private String location;
    /** The list whose tracks are shown, or null. */
    private FileTools list;
    /** The rows are built on the next layout. */
    private boolean stale = true;
    private MessageDialog dialog;
    private MessageDialog statusBar;
    /** The track the running task works on (ProgressDialogThread waits for null). */
    private volatile TrackEntry task;
    /** What the open TextBox is for: 1 rename, 2 search, 3 new playlist. */
    private int input;
    private String renaming;
    private String query = "";
    /** The entries "to playlist" adds. */
    private Vector targets;

    /** Cheap: the rows are built when the widget is first laid out. */
    public ItemListener(String name)
    {
        setName(name);
    }

    private static String playlistDir()
    {
        return Settings.rootPath + "playlist/";
    }

    private static boolean isListFile(String loc)
    {
        return loc != null && loc.startsWith(FILES) && !loc.endsWith("/");
    }

    private int kind()
    {
        String loc = location;
        if (loc == null) {
            return HOME_VIEW;
        }
        if (loc.equals(PLAYLISTS)) {
            return LISTS;
        }
        if (loc.startsWith(FILES)) {
            return loc.endsWith("/") ? FOLDER : TRACKS;
        }
        for (int g = 0; g < GROUPS.length; g++) {
            if (loc.equals(GROUPS[g])) {
                return GROUP;
            }
        }
        return TRACKS;
    }

    /** "" for home. */
    public String getLocation()
    {
        return location == null ? "" : location;
    }

    /** null goes home. The list left is saved; the rows are rebuilt and the context menu follows the view. */
    public void setLocation(String loc)
    {
        FileTools.close(list);
        location = loc;
        list = null;
        setMarkMode(0);
        clear();
        refreshList();
        showMenu();
    }

    public void goHome()
    {
        setLocation(null);
    }

    /** Empties the view; it is rebuilt at location loc ("" is home) when next laid out. */
    public void clear(String loc)
    {
        location = loc == null || loc.length() == 0 ? null : loc;
        list = null;
        clear();
        stale = true;
        setNeedsLayout(true);
    }

    /** The folder of the file rows ("" where rows are not files). */
    public String getBasePath()
    {
        int k = kind();
        return k == LISTS ? playlistDir() : k == FOLDER ? location : "";
    }

    public FileTools getPlaylist()
    {
        return list;
    }

    public Container getScreen()
    {
        return getContainer();
    }

    /**
     * The list kept in the file at loc, or null when loc is no list file. The player's library,
     * history and current list are returned as they are, so one file has one list.
     */
    public FileTools openList(String loc)
    {
        if (!isListFile(loc)) {
            return null;
        }
        MusicPlayer mp = MusicPlayer.getInstance();
        FileTools[] open = {mp.getDbFile(), mp.getHistoryFile(), mp.getPlaylist()};
        for (int i = 0; i < open.length; i++) {
            if (open[i] != null && loc.equals(open[i].getPath())) {
                return open[i];
            }
        }
        return new FileTools(loc);
    }

    protected void updateLayout()
    {
        if (stale) {
            refreshList();
            showMenu();
        }
    }

    public static void refreshList(ItemListener l)
    {
        l.refreshList();
    }

    /** Drops the rows; they are built again when the view is next laid out. */
    public static void releaseResources(ItemListener l)
    {
        l.clear(l.location);
    }

    /** Rebuilds the rows of the location, keeping the cursor row. */
    public void refreshList()
    {
        int pos = getCurrentIndex();
        clear();
        stale = false;
        String loc = location;
        int k = kind();
        MusicPlayer mp = MusicPlayer.getInstance();
        if (loc != null) {
            addItem(new ListRow(StringResources.strings[210], null, null, false, false));
        }
        try {
            if (k == HOME_VIEW) {
                for (int i = 0; i < HOME.length; i++) {
                    addItem(new ListRow(StringResources.strings[HOME_TEXTS[i]], null, HOME[i], false, false));
                }
            } else if (k == LISTS) {
                addItem(new ListRow(StringResources.strings[203], null, mp.getDbFile().getPath(), false, false));
                addItem(new ListRow(StringResources.strings[60], null, mp.getHistoryFile().getPath(), false, false));
                Vector names = playlistNames();
                for (int i = 0; i < names.size(); i++) {
                    String name = (String) names.elementAt(i);
                    ListRow row = new ListRow(name, null, name + EXT, true, false);
                    row.setMarkable(true);
                    addItem(row);
                }
                addItem(new ListRow(StringResources.strings[163], null, null, false, false));
            } else if (k == FOLDER) {
                Enumeration e;
                if (loc.equals(FILES)) {
                    e = FileSystemRegistry.listRoots();
                } else {
                    FileConnection fc = (FileConnection) Connector.open(loc, Connector.READ);
                    e = fc.list();
                    fc.close();
                }
                // Folders first, then the music files.
                Vector files = new Vector();
                while (e.hasMoreElements()) {
                    String name = (String) e.nextElement();
                    if (name.endsWith("/")) {
                        addItem(new ListRow(name, null, name, false, false));
                    } else if (isMusic(name)) {
                        files.addElement(new ListRow(name, null, name, true, true));
                    }
                }
                for (int i = 0; i < files.size(); i++) {
                    addItem((ListRow) files.elementAt(i));
                }
            } else if (k == GROUP) {
                int g = groupOf(loc);
                Vector names = groupNames(g);
                for (int i = 0; i < names.size(); i++) {
                    String name = (String) names.elementAt(i);
                    String text = name.equals(" ") ? StringResources.strings[111]
                                : g == 0 && name.startsWith(FILES) ? name.substring(FILES.length()) : name;
                    addItem(new ListRow(text, null, name, false, false));
                }
            } else {
                if (list == null) {
                    list = openTracks(loc);
                }
                for (int i = 0; i < list.size(); i++) {
                    addItem(row(list.get(i)));
                }
            }
        } catch (Exception e) {
            Logger.log("LIST ERROR:" + e.getMessage() + "----" + loc, false);
        }
        if (needsLayout()) {
            layout(); // the visible row count, which scrollTo needs on the first open
        }
        scrollTo(Math.min(pos, size() - 1));
        updateTextScroll();
        requestRepaint();
        if (list != null && list == mp.getPlaylist()) {
            setPlayState(list.getIndex(), mp.getPlayerState());
        }
    }

    private static ListRow row(TrackEntry e)
    {
        String title = e.fields[2];
        if (title == null || title.trim().length() == 0) {
            title = e.fields[1];
        }
        String sub = e.fields[3];
        if (e.fields[4] != null && e.fields[4].trim().length() > 0) {
            sub = sub == null ? e.fields[4] : sub + " / " + e.fields[4];
        }
        ListRow r = new ListRow(title, sub, e.fields[1], true, true);
        r.setLabel(StringDecoder.formatDuration(e.duration));
        return r;
    }

    /** The index of the group prefix loc starts with, or -1. */
    private static int groupOf(String loc)
    {
        for (int g = 0; g < GROUPS.length; g++) {
            if (loc.startsWith(GROUPS[g])) {
                return g;
            }
        }
        return -1;
    }

    /** The value an entry is grouped by (" " when unknown). */
    private static String groupValue(TrackEntry e, int g)
    {
        String v = e.fields[GROUP_FIELDS[g]];
        if (g == 0 && v != null) {
            v = v.substring(0, v.lastIndexOf('/') + 1);
        }
        // " " is never a trimmed value, and keeps the group's location apart from the groups' one.
        return v == null || v.trim().length() == 0 ? " " : v.trim();
    }

    /** The sorted distinct group values of the library. */
    private static Vector groupNames(int g)
    {
        FileTools db = MusicPlayer.getInstance().getDbFile();
        Hashtable seen = new Hashtable();
        Vector names = new Vector();
        for (int i = 0; i < db.size(); i++) {
            String v = groupValue(db.get(i), g);
            if (!seen.containsKey(v)) {
                seen.put(v, v);
                int j = names.size();
                while (j > 0 && ((String) names.elementAt(j - 1)).compareTo(v) > 0) {
                    j--;
                }
                names.insertElementAt(v, j);
            }
        }
        return names;
    }

    /** A list file, or the library entries of one group, kept in memory. */
    private FileTools openTracks(String loc)
    {
        int g = groupOf(loc);
        if (g < 0) {
            return openList(loc);
        }
        String value = loc.substring(GROUPS[g].length());
        FileTools db = MusicPlayer.getInstance().getDbFile();
        FileTools l = new FileTools(null);
        for (int i = 0; i < db.size(); i++) {
            if (groupValue(db.get(i), g).equals(value)) {
                l.add(db.get(i));
            }
        }
        return l;
    }

    /** The names (without extension) of the playlist files. */
    private static Vector playlistNames()
    {
        Vector names = new Vector();
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(playlistDir(), Connector.READ);
            if (fc.exists()) {
                for (Enumeration e = fc.list(); e.hasMoreElements();) {
                    String name = (String) e.nextElement();
                    if (name.endsWith(EXT)) {
                        names.addElement(name.substring(0, name.length() - EXT.length()));
                    }
                }
            }
        } catch (Exception e) {
        }
        try {
            fc.close();
        } catch (Exception e) {
        }
        return names;
    }

    /** The scan's test: the lower-case extension plus '|' is in fileTypes and not excluded. */
    private static boolean isMusic(String name)
    {
        int dot = name.lastIndexOf('.');
        if (dot <= 0) {
            return false;
        }
        String type = name.substring(dot).toLowerCase() + '|';
        return Settings.fileTypes.indexOf(type) > 0 && Settings.excludedTypes.indexOf(type) < 0;
    }

    /** Shows the context menu of the view and sends its entries here. */
    private void showMenu()
    {
        if (getContainer() instanceof MenuScreen) {
            int k = kind();
            Menu menu = MenuBuilder.getMenu(k == TRACKS ? "MITM" : k == LISTS ? "MLST" : k == FOLDER ? "FLST" : "MLIB");
            menu.setListener(this);
            ((MenuScreen) getContainer()).showLayer(menu);
        }
    }

    /**
     * Selects the row of that name (a row's file name, or its folder plus file name). null selects
     * the playing entry of the player's list, or that list in the playlists view, else the first
     * entry.
     */
    public void select(String name)
    {
        int r = -1;
        MusicPlayer mp = MusicPlayer.getInstance();
        if (name == null) {
            if (list != null && list == mp.getPlaylist()) {
                r = list.getIndex() + 1;
            } else if (PLAYLISTS.equals(location) && mp.getPlaylist() != null) {
                name = mp.getPlaylist().getPath();
            }
        }
        String base = getBasePath();
        for (int i = 0; r < 0 && name != null && i < size(); i++) {
            String fn = getItem(i).getFileName();
            if (fn != null && (name.equals(fn) || name.equals(base + fn))) {
                r = i;
            }
        }
        if (r < 0 || r >= size()) {
            r = location == null || size() < 2 ? 0 : 1;
        }
        scrollTo(r);
        updateTextScroll();
        requestRepaint();
    }

    /** Marks row index + 1 as playing (Player.STARTED), paused (PREFETCHED) or neither. */
    public void setPlayState(int index, int state)
    {
        ListRow r;
        TrackEntry e;
        if (list == null || list != MusicPlayer.getInstance().getPlaylist() || (r = getItem(index + 1)) == null
            || (e = list.get(index)) == null) {
            return;
        }
        String d = StringDecoder.formatDuration(e.duration);
        r.setLabel(state == Player.STARTED ? "> " + d : state == Player.PREFETCHED ? "|| " + d : d);
        requestRepaint();
    }

    /** Puts row index + 1 back after a task: playing when current is its index. */
    public void restorePlayState(int index, int current)
    {
        setPlayState(index, current == index ? MusicPlayer.getInstance().getPlayerState() : 0);
    }

    /** Keys handed over by the player: clear goes one level up, the arrows move and page. */
    public void handleKey(int keyCode)
    {
        if (keyCode == -8) {
            levelUp();
        } else if (keyCode != -205) {
            scroll(keyCode);
        }
    }

    public void onSelectionChanged(int previousIndex, int newIndex)
    {
    }

    /** A chosen row is opened, except that in mark mode a markable row only toggled its mark. */
    public void fireItemSelected(ListRow item)
    {
        if (getMarkMode() != 2 || !item.isMarkable()) {
            open(getCurrentIndex());
        }
    }

    private void open(int r)
    {
        ListRow item = getItem(r);
        if (item == null) {
            return;
        }
        String fn = item.getFileName();
        int k = kind();
        if (r == 0 && location != null) {
            levelUp();
        } else if (k == TRACKS) {
            play(list, r - 1);
        } else if (k == FOLDER) {
            if (item.isMusic()) {
                playFolder(r);
            } else {
                setLocation(location + fn);
            }
        } else if (k == LISTS) {
            if (fn == null) {
                targets = null;
                ask(3, StringResources.strings[163], "");
            } else {
                setLocation(item.isFile() ? playlistDir() + fn : fn);
            }
        } else {
            setLocation(k == HOME_VIEW ? fn : location + fn);
        }
    }

    /** Goes one level up and selects the row of the location left. */
    private void levelUp()
    {
        String loc = location;
        if (loc == null) {
            return;
        }
        String parent = null;
        if (isListFile(loc)) {
            parent = PLAYLISTS;
        } else if (loc.startsWith(FILES) && loc.length() > FILES.length()) {
            parent = loc.substring(0, loc.lastIndexOf('/', loc.length() - 2) + 1);
        } else {
            int g = groupOf(loc);
            if (g >= 0 && loc.length() > GROUPS[g].length()) {
                parent = GROUPS[g];
            }
        }
        setLocation(parent);
        select(parent == null || isListFile(loc) ? loc : loc.substring(parent.length()));
    }

    /** Plays entry i of l, making l the player's list first. */
    private static void play(FileTools l, int i)
    {
        MusicPlayer mp = MusicPlayer.getInstance();
        if (l == null || l.get(i) == null) {
            return;
        }
        if (mp.getPlaylist() != l) {
            mp.stopAll();
            mp.setPlaylist(l);
        }
        mp.selectTrack(i);
    }

    /** Plays the music files of the folder, from row r (or the first). */
    private void playFolder(int r)
    {
        FileTools db = MusicPlayer.getInstance().getDbFile();
        FileTools l = new FileTools(null);
        int start = 0;
        for (int i = 1; i < size(); i++) {
            ListRow item = getItem(i);
            if (item.isMusic()) {
                if (i == r) {
                    start = l.size();
                }
                String path = location + item.getFileName();
                TrackEntry e = db.find(path);
                if (e == null) {
                    e = new TrackEntry();
                    e.fields[0] = path;
                    e.fields[1] = item.getFileName();
                }
                l.add(e);
            }
        }
        play(l, start);
    }

    /** Menu entries and dialog answers. */
    public void handleEvent(Event event)
    {
        Object s = event.getSource();
        ChildItem[] it = MenuBuilder.items;
        if (s == dialog) {
            if (event.getType() == -1) {
                if ("DELETE".equals(dialog.getName()) && dialog.getSelected() == 1) {
                    delete();
                } else if ("DELSTAT".equals(dialog.getName()) && dialog.getSelected() == 2) {
                    // Cancel: the busy dialog stays open by itself.
                    setStatusBar(null);
                    ((MenuScreen) getScreen()).hidePopup(Settings.transitions);
                }
            }
        } else if (s == it[48]) {
            levelUp();
        } else if (s == it[95]) {
            if (kind() == FOLDER) {
                playFolder(getCurrentIndex());
            }
        } else if (s == it[54]) {
            addFiles();
        } else if (s == it[49]) {
            rename();
        } else if (s == it[55]) {
            chooseList();
        } else if (s == it[56]) {
            attributes();
        } else if (s == it[57]) {
            showPrompt("DELETE", StringResources.strings[201], new String[] {StringResources.strings[200]}, 3);
        } else if (s == it[58]) {
            deleteLyrics();
        } else if (s == it[59] || s == it[60]) {
            move(s == it[59] ? -1 : 1);
        } else if (s == it[61] || s == it[62] || s == it[63]) {
            if (list != null) {
                // Title, artist or album.
                list.sort(s == it[61] ? 2 : s == it[62] ? 3 : 4);
                FileTools.close(list);
                refreshList();
            }
        } else if (s == it[64] || s == it[65] || s == it[66]) {
            setMarkMode(2);
            for (int i = 0; i < size(); i++) {
                ListRow item = getItem(i);
                if (item.isMarkable() && (s != it[64] || i == getCurrentIndex())) {
                    item.setMarked(s == it[65] || !item.isMarked());
                }
            }
            requestRepaint();
        } else if (s == it[67]) {
            setMarkMode(0);
        } else if (s == it[52]) {
            ask(2, StringResources.strings[72], query);
        }
    }

    // dialogs

    private MessageDialog dialog()
    {
        if (dialog == null) {
            dialog = new MessageDialog(null, null, null, 1);
            dialog.setListener(this);
        }
        return dialog;
    }

    /** Shows the list's dialog with that name, title, lines and mode (see MessageDialog). */
    public void showPrompt(String name, String title, String[] lines, int mode)
    {
        MessageDialog d = dialog();
        d.setName(name);
        d.setTitle(title);
        d.setLines(lines);
        d.setMode(mode);
        if (getScreen() instanceof MenuScreen) {
            // A dialog already shown only changes its text.
            ((MenuScreen) getScreen()).showPopup(d, Settings.transitions);
            d.requestRepaint();
        }
    }

    /** The dialog that shows a running deletion; null once it is cancelled or done. */
    public MessageDialog getStatusBar()
    {
        return statusBar;
    }

    /** Sets the status dialog; null ends (or cancels) the deletion it shows. */
    public void setStatusBar(MessageDialog status)
    {
        statusBar = status;
    }

    private void ask(int what, String title, String text)
    {
        input = what;
        TextBox box = new TextBox(title, text, 128, TextField.ANY);
        box.addCommand(new Command(StringResources.strings[1], Command.OK, 1));
        box.addCommand(new Command(StringResources.strings[3], Command.CANCEL, 2));
        box.setCommandListener(this);
        Navigator.getInstance().show(box);
    }

    /** The TextBox and List answers; the progress alert only goes back. */
    public void commandAction(Command c, Displayable d)
    {
        Navigator.getInstance().goBack();
        if (d instanceof TextBox && c.getCommandType() == Command.OK) {
            String text = ((TextBox) d).getString().trim();
            if (text.length() == 0) {
                return;
            }
            if (input == 1) {
                renamed(text);
            } else if (input == 2) {
                search(text);
            } else if (input == 3) {
                newList(text);
            }
        } else if (d instanceof List && c == List.SELECT_COMMAND) {
            List choice = (List) d;
            int i = choice.getSelectedIndex();
            if (i == choice.size() - 1) {
                ask(3, StringResources.strings[163], "");
            } else if (i >= 0) {
                addTo(playlistDir() + choice.getString(i) + EXT);
            }
        }
    }

    // menu actions

    /** The entries of the marked rows, else of the cursor row. */
    private Vector targets()
    {
        Vector v = new Vector();
        if (list == null) {
            return v;
        }
        for (int i = 1; getMarkMode() == 2 && i < size(); i++) {
            if (getItem(i).isMarked() && list.get(i - 1) != null) {
                v.addElement(list.get(i - 1));
            }
        }
        if (v.size() == 0 && list.get(getCurrentIndex() - 1) != null) {
            v.addElement(list.get(getCurrentIndex() - 1));
        }
        return v;
    }

    /** Adds the marked music files, or the cursor row's file or folder, to the library. */
    private void addFiles()
    {
        if (kind() != FOLDER) {
            return;
        }
        Vector v = new Vector();
        for (int i = 1; getMarkMode() == 2 && i < size(); i++) {
            if (getItem(i).isMarked()) {
                v.addElement(location + getItem(i).getFileName());
            }
        }
        if (v.size() == 0) {
            String path = getCurrentIndex() > 0 ? location + getCurrentItem().getFileName() : location;
            if (!path.equals(FILES)) {
                v.addElement(path);
            }
        }
        if (v.size() > 0) {
            String[] paths = new String[v.size()];
            v.copyInto(paths);
            setMarkMode(0);
            MusicPlayer.getInstance().scanPaths(paths, true);
        }
    }

    /** Renames the playlist or the file or folder at the cursor. */
    private void rename()
    {
        ListRow item = getCurrentItem();
        String fn;
        int k = kind();
        if (item == null || (fn = item.getFileName()) == null || getCurrentIndex() == 0
            || !(k == FOLDER || k == LISTS && item.isFile())) {
            return;
        }
        renaming = fn;
        ask(1, StringResources.strings[69], fn.endsWith("/") ? fn.substring(0, fn.length() - 1)
                                          : k == LISTS ? fn.substring(0, fn.length() - EXT.length()) : fn);
    }

    private void renamed(String text)
    {
        String base = getBasePath();
        String name = kind() == LISTS ? text + EXT : text;
        if (FileRenamer.rename(base + renaming, name)) {
            // A library entry follows its file.
            FileTools db = MusicPlayer.getInstance().getDbFile();
            TrackEntry e = db.find(base + renaming);
            if (e != null) {
                e.fields[0] = base + name;
                e.fields[1] = name;
                db.setModified(true);
            }
            refreshList();
            select(renaming.endsWith("/") ? name + '/' : name);
        } else {
            showPrompt(null, StringResources.strings[113], new String[] {StringResources.strings[202]}, 1);
        }
    }

    /** Selects the next row whose text contains the query, ignoring case. */
    private void search(String text)
    {
        query = text;
        String q = text.toLowerCase();
        for (int n = 1; n <= size(); n++) {
            int i = (getCurrentIndex() + n) % size();
            String t = getItem(i).getText();
            if (t != null && t.toLowerCase().indexOf(q) >= 0) {
                scrollTo(i);
                updateTextScroll();
                requestRepaint();
                return;
            }
        }
    }

    /** Offers the playlists (and a new one) to add the marked or cursor entries to. */
    private void chooseList()
    {
        if ((targets = targets()).size() == 0) {
            return;
        }
        List choice = new List(StringResources.strings[75], List.IMPLICIT);
        Vector names = playlistNames();
        for (int i = 0; i < names.size(); i++) {
            choice.append((String) names.elementAt(i), null);
        }
        choice.append(StringResources.strings[163], null);
        choice.addCommand(new Command(StringResources.strings[3], Command.BACK, 1));
        choice.setCommandListener(this);
        Navigator.getInstance().show(choice);
    }

    private void addTo(String path)
    {
        FileTools l = openList(path);
        for (int i = 0; targets != null && i < targets.size(); i++) {
            l.add((TrackEntry) targets.elementAt(i));
        }
        l.setModified(true);
        FileTools.close(l);
        targets = null;
        setMarkMode(0);
        MusicPlayer.getInstance().setHint(StringResources.strings[204]);
    }

    /** Creates a playlist file, holding the entries chosen for "to playlist" if any. */
    private void newList(String name)
    {
        String path = playlistDir() + name + EXT;
        if (playlistNames().contains(name)) {
            showPrompt(null, StringResources.strings[113], new String[] {StringResources.strings[117]}, 1);
            return;
        }
        addTo(path);
        if (kind() == LISTS) {
            refreshList();
            select(name + EXT);
        }
    }

    /** Shows the tags, bit rate, sample rate and size of the cursor entry. */
    private void attributes()
    {
        TrackEntry e = list == null ? null : list.get(getCurrentIndex() - 1);
        if (e == null) {
            return;
        }
        if (e.bitRate <= -2 && e.fields[0].toLowerCase().endsWith(".mp3")) {
            TrackEntry scratch = new TrackEntry();
            scratch.fields[0] = e.fields[0];
            TagReader.read(scratch, Settings.readId3v1, false);
            e.bitRate = scratch.bitRate;
            e.sampleRate = scratch.sampleRate;
        }
        long size = -1;
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(e.fields[0], Connector.READ);
            size = fc.fileSize();
        } catch (Exception ex) {
        }
        try {
            fc.close();
        } catch (Exception ex) {
        }
        String[] s = StringResources.strings;
        dialog().setStyle(4);
        showPrompt(null, s[76], new String[] {
            s[164] + ": " + text(e.fields[2] != null && e.fields[2].trim().length() > 0 ? e.fields[2] : e.fields[1]),
            s[66] + ": " + text(e.fields[3]),
            s[65].trim() + ": " + text(e.fields[4]),
            s[67] + ": " + text(e.fields[5]),
            s[197] + (e.bitRate == 0 ? "VBR" : e.bitRate == -1 ? "BAD" : e.bitRate < -1 ? "-" : e.bitRate + " kbps"),
            s[198] + (e.sampleRate > 0 ? e.sampleRate / 1000 + "." + e.sampleRate % 1000 / 100 + " kHz" : "-"),
            s[146] + ": " + (size >= 0 ? (size + 1023) / 1024 + " KB" : "-")
        }, 1);
    }

    private static String text(String s)
    {
        return s == null ? "-" : s;
    }

    /** Deletes the .lrc files of the marked or cursor entries in the three lyric folders. */
    private void deleteLyrics()
    {
        Vector v = targets();
        for (int i = 0; i < v.size(); i++) {
            TrackEntry e = (TrackEntry) v.elementAt(i);
            String name = e.fields[1];
            if (name.lastIndexOf('.') > 0) {
                name = name.substring(0, name.lastIndexOf('.'));
            }
            String[] dirs = {Settings.lyricDir, Settings.rootPath + "lyric/",
                             e.fields[0].substring(0, e.fields[0].lastIndexOf('/') + 1)};
            for (int j = 0; j < dirs.length; j++) {
                deleteFile(dirs[j] + name + ".lrc");
            }
        }
        MusicPlayer.getInstance().setHint(StringResources.strings[191]);
    }

    /** Moves the cursor entry one place up (-1) or down (1) in its list. */
    private void move(int step)
    {
        int i = getCurrentIndex() - 1;
        int j = i + step;
        TrackEntry e;
        if (list == null || (e = list.get(i)) == null || list.get(j) == null) {
            return;
        }
        boolean playing = list.getIndex() == i;
        list.removeAt(i);
        list.insert(e, j);
        if (playing) {
            list.setIndex(j);
        }
        list.setModified(true);
        FileTools.close(list);
        refreshList();
        scrollTo(j + 1);
    }

    /** Deletes a file (stopping the player if it plays it); true on success. */
    private static boolean deleteFile(String url)
    {
        MusicPlayer mp = MusicPlayer.getInstance();
        if (mp.getCurrentTrack() != null && url.equals(mp.getCurrentTrack().fields[0])) {
            mp.stopAll();
        }
        FileConnection fc = null;
        boolean ok = false;
        try {
            fc = (FileConnection) Connector.open(url, Connector.READ_WRITE);
            fc.delete();
            ok = true;
        } catch (Exception e) {
        }
        try {
            fc.close();
        } catch (Exception e) {
        }
        return ok;
    }

    /** Removes a deleted track from the library, the history, the shown and the player's list. */
    private void drop(TrackEntry e)
    {
        MusicPlayer mp = MusicPlayer.getInstance();
        FileTools[] lists = {mp.getDbFile(), mp.getHistoryFile(), list, mp.getPlaylist()};
        for (int i = 0; e != null && i < lists.length; i++) {
            int at;
            if (lists[i] != null && (at = lists[i].findIndex(lists[i].find(e.fields[0]))) >= 0) {
                lists[i].removeAt(at);
                lists[i].setModified(true);
            }
        }
    }

    /** After the confirmation: tracks are deleted with the progress alert, files and playlists with the status dialog. */
    private void delete()
    {
        if (kind() == TRACKS) {
            deleteTracks();
        } else {
            showPrompt("DELSTAT", StringResources.strings[201], new String[] {StringResources.strings[192], ""}, 2);
            dialog.setBusy(true);
            setStatusBar(dialog);
            new SaveGameThread(this).start();
        }
    }

    /**
     * Deletes the files of the marked or cursor entries. The task is the cursor entry;
     * ProgressDialogThread shows the progress until ResultAlertThread reports the result.
     */
    private void deleteTracks()
    {
        final Vector v = targets();
        if (v.size() == 0) {
            return;
        }
        final TrackEntry t = list.get(getCurrentIndex() - 1) != null ? list.get(getCurrentIndex() - 1)
                           : (TrackEntry) v.elementAt(0);
        Progress.progress = 0;
        Progress.done = null;
        t.running = true;
        task = t;
        new ProgressDialogThread(this).start();
        new Thread() {
            public void run()
            {
                boolean ok = true;
                for (int i = 0; i < v.size(); i++) {
                    TrackEntry e = (TrackEntry) v.elementAt(i);
                    if (deleteFile(e.fields[0])) {
                        drop(e);
                    } else {
                        ok = false;
                    }
                    Progress.progress = (i + 1) * 100 / v.size();
                }
                FileTools.close(list);
                Progress.ok = ok;
                Progress.done = t;
                setMarkMode(0);
                refreshList();
                new ResultAlertThread(ItemListener.this).start();
            }
        }.start();
    }

    /**
     * Deletes the file at path (SaveGameThread; entry null means the library entry of path) and
     * removes its row. A file that cannot be deleted is unmarked instead, so the thread moves on.
     */
    public boolean deleteTrack(String path, TrackEntry entry)
    {
        String base = getBasePath();
        ListRow row = null;
        for (int i = 1; i < size(); i++) {
            if (path.equals(base + getItem(i).getFileName())) {
                row = getItem(i);
            }
        }
        if (!deleteFile(path)) {
            if (row != null) {
                row.setMarked(false);
            }
            return false;
        }
        drop(entry != null ? entry : MusicPlayer.getInstance().getDbFile().find(path));
        if (row != null) {
            int pos = getCurrentIndex();
            Vector keep = new Vector();
            for (Enumeration e = getItems(); e.hasMoreElements();) {
                Object o = e.nextElement();
                if (o != row) {
                    keep.addElement(o);
                }
            }
            clear();
            for (int i = 0; i < keep.size(); i++) {
                addItem((ListRow) keep.elementAt(i));
            }
            scrollTo(Math.min(pos, size() - 1));
            updateTextScroll();
            requestRepaint();
        }
        return true;
    }

    /** The track the running task works on, or null. */
    public TrackEntry getTask()
    {
        return task;
    }

    /** Sets the task's track; null ends the task. */
    public void setTask(TrackEntry track)
    {
        task = track;
    }
}
