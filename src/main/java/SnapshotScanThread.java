import java.util.Enumeration;

import javax.microedition.io.file.FileSystemRegistry;

/**
 * Background file-system scan worker thread.
 */
final class SnapshotScanThread extends Thread
{
    /**
     * Not final, unlike incremental, so the reference can be reassigned; every use goes through
     * MusicPlayer's static accessors.
     */
    private MusicPlayer browser;
    private final boolean incremental;

    SnapshotScanThread(MusicPlayer browser, boolean incremental)
    {
        this.browser = browser;
        this.incremental = incremental;
    }

    public final void run()
    {
        // A full scan starts from an empty list; an incremental scan adds to the current entries.
        if (!incremental)
            MusicPlayer.getDb(browser).beginUpdate();
        final Enumeration roots = FileSystemRegistry.listRoots();
        while (roots.hasMoreElements())
        {
            // listRoots yields bare root names, so each is turned into a file URL here.
            String root = "file:///" + (String) roots.nextElement();
            MusicPlayer.scan(browser, root, incremental);
        }
        MusicPlayer.getDb(browser).setLoaded(true);
        if (!incremental)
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
