import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the player MIDlet (TTPod) once per test JVM in MicroEmulator's headless launcher, in process, so that
 * tests reach the MIDlet's classes (MusicPlayer.getInstance(), Navigator.getInstance()) directly. The phone's
 * memory card (user.home) is a fresh temporary folder holding a made WAV and MP3 under file:///e/Music/.
 */
public final class EmulatorHarness {
    /** The phone's file system: file:///c/... is new File(fs, "c/..."), file:///e/... is new File(fs, "e/..."). */
    public static File fs;

    /** Starts the MIDlet (once) and waits until the Main panel is shown. */
    public static synchronized void start() throws Exception {
        if (fs != null) {
            return;
        }
        File home = Files.createTempDirectory("card").toFile();
        fs = new File(home, ".microemulator/filesystem");
        new File(fs, "c").mkdirs();
        write(new File(fs, "e/Music/tone.wav"), wav(3000));
        write(new File(fs, "e/Music/Singer - Song.mp3"), mp3(4000, "Song", "Singer"));
        System.setProperty("user.home", home.getPath());
        System.setProperty("java.awt.headless", "true");
        System.setProperty("microedition.configuration", "CLDC-1.1");
        System.setProperty("microedition.profiles", "MIDP-2.0");
        System.setProperty("microedition.amms.version", "1.0");
        System.setProperty("supports.mediacapabilities", "music");
        System.setProperty("Lyric-Proxy", "127.0.0.1:9");          // no test reaches the phone's fixed proxy
        // Headless calls startApp on the calling thread; a thread of its own keeps a hang from blocking the test.
        Thread t = new Thread(() -> org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "TTPod"}));
        t.setDaemon(true);
        t.start();
        if (!waitForPanel("Main", 60000)) {
            throw new IllegalStateException("the Main panel was not shown");
        }
    }

    /** Waits up to ms milliseconds until the panel with that name is the current screen. */
    public static boolean waitForPanel(String name, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (TTPod.getInstance() != null && MusicPlayer.getInstance().getCurrentScreen() != null
                    && name.equals(MusicPlayer.getInstance().getCurrentScreen().getName())) {
                return true;
            }
        }
        return false;
    }

    /** Runs r on the event thread, waits for it and throws what it threw. */
    public static void onEvents(Runnable r) throws Exception {
        Throwable[] err = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        Navigator.getDisplay().callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                err[0] = t;
            }
            done.countDown();
        });
        if (!done.await(10, TimeUnit.SECONDS) || err[0] != null) {
            throw new AssertionError("on the event thread", err[0]);
        }
    }

    /** Presses a phone key, holds it for that many repeats and releases it, through Navigator as the phone does. */
    public static void key(int raw, int repeats) throws Exception {
        Navigator nav = Navigator.getInstance();
        onEvents(() -> nav.keyPressed(raw));
        Thread.sleep(150);
        for (int i = 0; i < repeats; i++) {
            onEvents(() -> nav.keyRepeated(raw));
            Thread.sleep(150);
        }
        onEvents(() -> nav.keyReleased(raw));
        Thread.sleep(150);
    }

    public static byte[] readAll(java.io.InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) >= 0; ) {
            b.write(c);
        }
        in.close();
        return b.toByteArray();
    }

    public static void write(File f, byte[] data) throws IOException {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    /** A WAV file of the given length: 8 kHz, 8-bit mono, a square wave. */
    public static byte[] wav(int millis) {
        int n = millis * 8;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write('R'); b.write('I'); b.write('F'); b.write('F');
        le32(b, 36 + n);
        b.write('W'); b.write('A'); b.write('V'); b.write('E');
        b.write('f'); b.write('m'); b.write('t'); b.write(' ');
        le32(b, 16);
        le32(b, 1 | 1 << 16);     // PCM, 1 channel
        le32(b, 8000);            // sample rate
        le32(b, 8000);            // byte rate
        le32(b, 1 | 8 << 16);     // block align 1, 8 bits
        b.write('d'); b.write('a'); b.write('t'); b.write('a');
        le32(b, n);
        for (int i = 0; i < n; i++) {
            b.write((i / 10) % 2 == 0 ? 0x60 : 0xA0);
        }
        return b.toByteArray();
    }

    /**
     * An MP3 file of the given length (to 36 ms): MPEG-1 layer III frames of 128 kbit/s at 32 kHz (576 bytes,
     * 36 ms each, silent), after an ID3v2.3 tag with the title and artist when they are not null.
     */
    public static byte[] mp3(int millis, String title, String artist) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (title != null || artist != null) {
            ByteArrayOutputStream frames = new ByteArrayOutputStream();
            id3Frame(frames, "TIT2", title);
            id3Frame(frames, "TPE1", artist);
            int size = frames.size();
            b.write('I'); b.write('D'); b.write('3'); b.write(3); b.write(0); b.write(0);
            b.write(size >> 21 & 127); b.write(size >> 14 & 127); b.write(size >> 7 & 127); b.write(size & 127);
            b.write(frames.toByteArray(), 0, size);
        }
        for (int f = 0; f < millis / 36; f++) {
            b.write(0xFF); b.write(0xFB); b.write(0x98); b.write(0x00);
            b.write(new byte[572], 0, 572);
        }
        return b.toByteArray();
    }

    private static void id3Frame(ByteArrayOutputStream b, String id, String text) {
        if (text == null) {
            return;
        }
        byte[] t = text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        b.write(id.getBytes(), 0, 4);
        int size = t.length + 1;
        b.write(size >> 24); b.write(size >> 16); b.write(size >> 8); b.write(size);
        b.write(0); b.write(0); b.write(0);   // flags, ISO-8859-1
        b.write(t, 0, t.length);
    }

    private static void le32(ByteArrayOutputStream b, int v) {
        b.write(v); b.write(v >> 8); b.write(v >> 16); b.write(v >> 24);
    }
}
