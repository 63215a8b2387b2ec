import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Renames a file in its folder.
 */
public class FileRenamer
{
    public FileRenamer()
    {
    }

    /** newName is a bare name without '/'. False when the file is missing or on any error. */
    public static boolean rename(String fileUrl, String newName)
    {
        FileConnection fc = null;
        boolean result = false;
        try {
            fc = (FileConnection) Connector.open(fileUrl, Connector.READ_WRITE);
            if (fc.exists()) {
                fc.rename(newName);
                result = true;
            }
        } catch (Exception e) {
        }
        try {
            fc.close();
        } catch (Exception e) {
        }
        return result;
    }
}
