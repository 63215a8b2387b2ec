import java.util.Enumeration;

import javax.microedition.io.file.FileSystemRegistry;

/**
 * Background file-system scan worker thread.
 */
final class SnapshotScanThread extends Thread
{
    /**
     * Not final, unlike shallow, so the reference can be reassigned; every use goes through
     * MusicPlayer's static accessors.
     */
    private MusicPlayer browser;
    private final boolean shallow;

    SnapshotScanThread(MusicPlayer browser, boolean shallow)
    {
        this.browser = browser;
        this.shallow = shallow;
    }

    public final void run()
    {
        // A full scan starts from an empty list; a shallow scan adds to the current entries.
        if (!shallow)
            MusicPlayer.getDb(browser).beginUpdate();
        final Enumeration rlist = FileSystemRegistry.listRoots();
        while (rlist.hasMoreElements())
        {
            // listRoots yields bare root names, so each is turned into a file URL here.
            String root = "file:///" + (String) rlist.nextElement();
            MusicPlayer.scan(browser, root, shallow);
        }
        MusicPlayer.getDb(browser).setLoaded(true);
        if (!shallow)
            MusicPlayer.getDb(browser).endUpdate();
        FileTools.sortEntries(MusicPlayer.getDb(browser));
        MusicPlayer.getDialog(browser).setTitle(StringResources.strings[110]);
        MusicPlayer.getDialog(browser).setMode(1);
        // The saved position becomes the scanned list's path, with the cursor reset to its first
        // entry.
        Settings.lastFileName = MusicPlayer.getDb(browser).getPath();
        Settings.lastIndex = 0;
        MusicPlayer.reloadLibrary(browser);
        MusicPlayer.getDialog(browser).requestRepaint();
    }
}
