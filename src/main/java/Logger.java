import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class Logger implements CommandListener
{
    private static OutputStream logStream = null;
    private static FileConnection logFile = null;

    private Logger() {}

    public static void showError(Exception ex)
    {
        Alert alert = new Alert("Ошибка",
                                ex.toString() + "\r\n" + ex.getMessage(),
                                null,
                                AlertType.ERROR);
        // The alert stays until dismissed, and any command on it goes back.
        alert.setCommandListener(new Logger());
        alert.setTimeout(Alert.FOREVER);
        Navigator.getInstance().show(alert);
    }

    public final void commandAction(Command command, Displayable screen)
    {
        Navigator.getInstance().goBack();
    }

    /**
     * With consoleOnly set, the message goes to standard output only. Otherwise it is appended to
     * the log file with a millisecond timestamp, and any failure is ignored.
     */
    public static void log(String msg, boolean consoleOnly)
    {
        if(consoleOnly)
        {
            System.out.println(msg);
            return;
        }
        try
        {
            // A setup that failed half way (no stream) is tried again on the next call.
            if( logStream == null || logFile == null || !logFile.isOpen())
            {
                FileTools.ensureDirectory( Settings.rootPath + "log/");
                if( logFile != null)
                    logFile.close();

                logFile = ( FileConnection)Connector.open( Settings.rootPath + "log/LOG.txt");
                // The file is deleted and recreated whenever it is not open, so each opening
                // starts empty and the stream starts at offset 0.
                if( logFile.exists())
                    logFile.delete();
                logFile.create();
                logStream = logFile.openOutputStream( logFile.fileSize());
            }
            logStream.write(("[" + System.currentTimeMillis() + "]" + msg + "\r\n").getBytes());
        }
        catch(Exception e)
        {
        }
	}

}
