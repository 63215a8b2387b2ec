import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Folder picker for a library update: browse the memory card, then "Select" scans the highlighted
 * folder (or the open one, on the level-up row) with MusicPlayer.scanPaths.
 */
public final class SearchScreen extends List implements CommandListener {
    private final Command select = new Command(StringResources.strings[138], Command.OK, 1);
    private final Command cancel = new Command(StringResources.strings[3], Command.CANCEL, 2);
    /** Open folder URL ending in '/', or null for the list of roots. */
    private String dir;
    /** Folder URLs of the rows after the level-up row. */
    private final Vector folders = new Vector();

    public SearchScreen() {
        super(StringResources.strings[16], List.IMPLICIT);
        addCommand(select);
        addCommand(cancel);
        setCommandListener(this);
        open(null);
    }

    private void open(String url) {
        dir = url;
        deleteAll();
        folders.removeAllElements();
        try {
            Enumeration e;
            FileConnection fc = null;
            if (url == null) {
                e = FileSystemRegistry.listRoots();
            } else {
                append(StringResources.strings[210], null);
                fc = (FileConnection) Connector.open(url, Connector.READ);
                e = fc.list();
            }
            while (e.hasMoreElements()) {
                String name = (String) e.nextElement();
                if (name.endsWith("/")) {
                    append(name, null);
                    folders.addElement((url == null ? "file:///" : url) + name);
                }
            }
            if (fc != null) {
                fc.close();
            }
        } catch (Exception ex) {
            Logger.log("LIST ERROR:" + ex.getMessage(), false);
        }
    }

    /** The folder of a row, or null for the level-up row. */
    private String folderAt(int index) {
        int i = dir == null ? index : index - 1;
        return i >= 0 && i < folders.size() ? (String) folders.elementAt(i) : null;
    }

    public void commandAction(Command c, Displayable d) {
        int index = getSelectedIndex();
        String folder = folderAt(index);
        if (c == List.SELECT_COMMAND) {
            if (folder != null) {
                open(folder);
            } else if (dir != null) {
                // Level up; a root goes back to the list of roots.
                int cut = dir.lastIndexOf('/', dir.length() - 2);
                open(cut > 7 ? dir.substring(0, cut + 1) : null);
            }
        } else if (c == select) {
            if (folder == null) {
                folder = dir;
            }
            if (folder != null) {
                Navigator.getInstance().goBack();
                MusicPlayer.getInstance().scanPaths(new String[] {folder}, true);
            }
        } else {
            Navigator.getInstance().goBack();
        }
    }
}
