import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Tells whether a file can be deleted.
 */
public class SaveFiles
{
    public SaveFiles()
    {
    }

    /** True for an existing writable file, or an empty writable directory; false on any error. */
    public static boolean canDelete(String fileUrl)
    {
        FileConnection fc = null;
        boolean result = false;
        try {
            fc = (FileConnection) Connector.open(fileUrl, Connector.READ);
            result = fc.exists() && fc.canWrite() && (!fc.isDirectory() || !fc.list().hasMoreElements());
        } catch (Exception e) {
        }
        try {
            fc.close();
        } catch (Exception e) {
        }
        return result;
    }
}
