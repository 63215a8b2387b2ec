/**
 * Scans each path into the library in turn and stops early once the scan is cancelled; library
 * updates are batched unless incremental.
 */
final class PathScanThread extends Thread
{
    private MusicPlayer owner;
    private final boolean incremental;
    private final String[] paths;

    PathScanThread( MusicPlayer owner, boolean incremental, String[] paths)
    {
        this.owner = owner;
        this.incremental = incremental;
        this.paths = paths;
    }

    public final void run()
    {
        if( !incremental)
            MusicPlayer.getDb( owner).beginUpdate();

        for( int i = 0; i < paths.length; i++)
        {
            MusicPlayer.scan( owner, paths[i], incremental);
            if( MusicPlayer.isScanCancelled( owner))
                break;
        }

        // The list is marked loaded, its path saved and the index reset even after an early stop.
        MusicPlayer.getDb( owner).setLoaded( true);

        if( !incremental)
            MusicPlayer.getDb( owner).endUpdate();

        MusicPlayer.getDialog(owner).setTitle(StringResources.strings[110]);
        MusicPlayer.getDialog(owner).setMode(1);
        Settings.lastFileName = MusicPlayer.getDb( owner).getPath();
        Settings.lastIndex = 0;

        MusicPlayer.reloadLibrary( owner);
        MusicPlayer.getDialog( owner).requestRepaint();
    }
}
