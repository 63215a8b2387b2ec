// Stand-in for the phone's media engine, JSR-135 (MMAPI) javax.microedition.media.Manager. MicroEmulator's own
// Manager (microemu-midp) gives no player for file:// locators; this class has the same name and is found first
// on the class path (target/classes comes before the dependencies).
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

/** Creates silent players that take their duration from the media and keep time with the clock. */
public final class Manager {

    /** Reads the media at the locator (file://, http://...) through Connector. */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        InputStream in = Connector.openInputStream(locator);
        try {
            return createPlayer(in, null);
        } finally {
            in.close();
        }
    }

    /** Reads the whole stream; the type may be null, then the data decides. */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException("stream is null");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = stream.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return new ClockPlayer(out.toByteArray(), type);
    }
}
