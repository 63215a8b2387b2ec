/**
 * Loads each path into the player in turn and stops early once the player is stopped; view updates
 * are batched unless silent.
 */
final class ResourceLoader2 extends Thread
{
    private MusicPlayer owner;
    private final boolean silent;
    private final String[] paths;

    ResourceLoader2( MusicPlayer owner, boolean silent, String[] paths)
    {
        this.owner = owner;
        this.silent = silent;
        this.paths = paths;
    }

    public final void run()
    {
        if( !silent)
            MusicPlayer.getView( owner).beginUpdate();

        for( int i = 0; i < paths.length; i++)
        {
            MusicPlayer.loadPath( owner, paths[i], silent);
            if( MusicPlayer.isStopped( owner))
                break;
        }

        // The list is marked loaded, its size saved and the index reset even after an early stop.
        MusicPlayer.getView( owner).setLoaded( true);

        if( !silent)
            MusicPlayer.getView( owner).endUpdate();

        MusicPlayer.getScreen(owner).setText(StringResources.strings[110]);
        MusicPlayer.getScreen(owner).setMode(1);
        Settings.listSize = MusicPlayer.getView( owner).getSize();
        Settings.listIndex = 0;

        MusicPlayer.finishLoad( owner);
        MusicPlayer.getScreen( owner).requestRepaint();
    }
}
