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
            MusicPlayer.getBrowser(browser).clear();
        final Enumeration rlist = FileSystemRegistry.listRoots();
        while (rlist.hasMoreElements())
        {
            // listRoots yields bare root names, so each is turned into a file URL here.
            String root = "file:///" + (String) rlist.nextElement();
            MusicPlayer.scanRoot(browser, root, shallow);
        }
        MusicPlayer.getBrowser(browser).setReady(true);
        if (!shallow)
            MusicPlayer.getBrowser(browser).refresh();
        FileTools.sortEntries(MusicPlayer.getBrowser(browser));
        MusicPlayer.getView(browser).setTitle(StringResources.strings[110]);
        MusicPlayer.getView(browser).setIndex(1);
        // The saved position becomes the scanned list's path, with the cursor reset to its first
        // entry.
        Settings.currentPath = MusicPlayer.getBrowser(browser).getPath();
        Settings.currentIndex = 0;
        MusicPlayer.showBrowser(browser);
        MusicPlayer.getView(browser).requestRepaint();
    }
}
