import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;

/**
 * Finds a cover image for a track on its own thread: an image file in the song's folder, else the
 * picture embedded in its ID3 tag. state: 1 searching, 3 image ready, -1 none found.
 */
public final class CoverLoader extends Thread {
    private static final String[] NAMES = {"cover.jpg", "cover.png", "folder.jpg", "folder.png"};

    public final TrackEntry track;
    public volatile int state = 0;
    public Image image;
    private volatile boolean cancelled;

    public CoverLoader(TrackEntry track) {
        this.track = track;
    }

    public void run() {
        state = 1;
        String path = track.fields[0];
        String dir = path.substring(0, path.lastIndexOf('/') + 1);
        String base = path.substring(dir.length());
        if (base.lastIndexOf('.') > 0) {
            base = base.substring(0, base.lastIndexOf('.'));
        }
        Image found = load(dir + base + ".jpg");
        if (found == null) {
            found = load(dir + base + ".png");
        }
        for (int i = 0; found == null && i < NAMES.length && !cancelled; i++) {
            found = load(dir + NAMES[i]);
        }
        if (found == null && !cancelled && Settings.readEmbeddedCover) {
            TrackEntry scratch = new TrackEntry();
            scratch.fields[0] = path;
            TagReader.read(scratch, false, true);
            found = scratch.icon;
        }
        if (cancelled) {
            return;
        }
        image = found;
        state = found != null ? 3 : -1;
    }

    /** Stops the search; state never becomes 3 afterwards. */
    public void interrupt() {
        cancelled = true;
        state = 0;
        super.interrupt();
    }

    private Image load(String url) {
        if (cancelled) {
            return null;
        }
        InputStream in = null;
        try {
            in = Connector.openInputStream(url);
            return Image.createImage(in);
        } catch (Throwable t) {
            // Missing file, bad image, or out of memory.
            return null;
        } finally {
            try {
                in.close();
            } catch (Throwable t) {
            }
        }
    }
}
