/*
 * Checks that player state saved at exit is restored on the next start by running the MIDlet
 * twice, each time in a fresh JVM with the same temporary user.home, so the emulator's memory card
 * and file-based record store carry over. The test builds the card, calls run for each phase and
 * compares what each printed. main is what each child JVM runs: it starts the headless emulator on
 * a daemon thread, scripts it, and reports values as "STATE key=value" lines on standard output,
 * which run collects into Properties. The first run prints before confirming exit, so those values
 * are what the second must show.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Start, exit and restore: two runs of the MIDlet, each in a JVM of its own (main below) on one memory card with
 * file RMS. The first run plays a track and exits through the menu; the second must show what was saved.
 */
public class RestoreTest {
    @Test
    public void secondStartRestoresTheStateAtExit() throws Exception {
        // The temporary directory becomes the child's home; the card's e and c roots live under
        // .microemulator/filesystem.
        File home = Files.createTempDirectory("card").toFile();
        File music = new File(home, ".microemulator/filesystem/e/Music");
        new File(home, ".microemulator/filesystem/c").mkdirs();
        EmulatorHarness.write(new File(music, "a.wav"), EmulatorHarness.wav(20000));
        EmulatorHarness.write(new File(music, "b.wav"), EmulatorHarness.wav(20000));
        // The mp3 carries title and artist tags, unlike the two WAV files.
        EmulatorHarness.write(new File(music, "Singer - Song.mp3"), EmulatorHarness.mp3(20000, "Song", "Singer"));
        Properties exit = run(home, "first");
        // The first start showed a dialog named SCANCONFIRM, and choosing Exit showed one named
        // EXIT.
        assertEquals("SCANCONFIRM", exit.getProperty("dialog"));
        assertEquals("EXIT", exit.getProperty("exitDialog"));
        Properties start = run(home, "second");
        assertEquals("List", start.getProperty("panel"));
        // Track, index, volume, mode and alarm flag must be the same after the restart as at exit.
        for (String k : new String[] {"track", "index", "volume", "mode", "alarm"}) {
            assertEquals(k, exit.getProperty(k), start.getProperty(k));
        }
        assertEquals("40", start.getProperty("volume"));
        assertEquals("2", start.getProperty("mode"));
        assertEquals(String.valueOf(Player.STARTED), start.getProperty("state")); // auto-play
        int saved = Integer.parseInt(exit.getProperty("pos"));
        int restored = Integer.parseInt(start.getProperty("pos"));
        // The saved position must exceed 1 s and the restored one lie within 3 s after it, e.g.
        // saved 1500 allows 1500 to 4499, since playback resumes and the second run may wait up to
        // 5 s.
        assertTrue(saved + " -> " + restored, saved > 1000 && restored >= saved && restored < saved + 3000);
    }

    /** Runs main in a new JVM on that card and returns the state it printed. */
    static Properties run(File home, String phase) throws Exception {
        // The child uses this JVM's java binary and class path, runs headless with CLDC 1.1 and
        // MIDP 2.0 properties, and starts RestoreTest.main with the phase.
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home, "-Djava.awt.headless=true", "-Dmicroedition.configuration=CLDC-1.1",
                "-Dmicroedition.profiles=MIDP-2.0", "-DLyric-Proxy=127.0.0.1:9", "-cp", System.getProperty("java.class.path"), "RestoreTest", phase);
        // With standard error merged, the one stream read below carries all output.
        pb.redirectErrorStream(true);
        Process p = pb.start();
        Properties state = new Properties();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = r.readLine()) != null; ) {
                if (line.startsWith("STATE ")) {
                    // The first six characters, "STATE ", are dropped; a later line with the same
                    // key replaces the earlier value.
                    state.load(new java.io.StringReader(line.substring(6)));
                }
            }
        }
        // Output is read to its end first, then the process gets up to 60 s to finish.
        assertTrue(phase + " run did not end", p.waitFor(60, TimeUnit.SECONDS));
        // printState writes pos last, so its presence shows the run reached printState.
        assertTrue(phase + " printed nothing: " + state, state.containsKey("pos"));
        return state;
    }

    /** One run: "first" scans, plays, sets volume, mode and panel, and exits; "second" prints the restored state. */
    public static void main(String[] args) throws Exception {
        // The emulator runs on its own thread so this one can script it; as a daemon it does not
        // keep the JVM alive.
        Thread t = new Thread(() -> org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "TTPod"}));
        t.setDaemon(true);
        t.start();
        boolean first = args[0].equals("first");
        if (!EmulatorHarness.waitForPanel(first ? "Main" : "List", 60000)) {
            // Exiting without output makes run fail on the missing pos.
            System.exit(1);
        }
        MusicPlayer mp = MusicPlayer.getInstance();
        Navigator nav = Navigator.getInstance();
        if (first) {
            Thread.sleep(300);
            print("dialog", ((Widget) mp.getCurrentScreen().getCurrent()).getName());
            Settings.askScanDetail = false;
            EmulatorHarness.key(-6, 0); // yes, scan
            // Polls up to 10 s until the three files are in the library and it is the playlist.
            for (int i = 0; i < 100 && (mp.getDbFile().size() < 3 || mp.getPlaylist() != mp.getDbFile()); i++) {
                Thread.sleep(100);
            }
            Thread.sleep(300);
            EmulatorHarness.key(-6, 0); // dismiss the scan result
            mp.selectTrack(1);
            EmulatorHarness.key('7', 0);
            EmulatorHarness.key('7', 0); // play mode 0 -> 1 -> 2
            EmulatorHarness.key(nav.getKeyCode(Canvas.DOWN), 0);
            EmulatorHarness.key(nav.getKeyCode(Canvas.DOWN), 0); // volume 60 -> 40
            mp.showPanel("List");
            Settings.autoPlay = true;
            Settings.confirmExit = true;
            Settings.alarmEnabled = true;
            // The alarm is set two hours ahead, 7,200,000 ms.
            Settings.alarmTime = System.currentTimeMillis() + 7200000L;
            // Lets the track play long enough for the saved position to pass 1 s.
            Thread.sleep(1500);
            mp.handleEvent(new Event(MenuBuilder.items[8])); // Exit
            Thread.sleep(300);
            print("exitDialog", ((Widget) mp.getCurrentScreen().getCurrent()).getName());
            // State is printed while the exit dialog is still open, so it shows the values about
            // to be saved.
            printState(mp);
            EmulatorHarness.key(-6, 0); // yes, exit
            Thread.sleep(2000);
        } else {
            // Waits up to 5 s for the restored track to start playing.
            for (int i = 0; i < 50 && mp.getPlayerState() != Player.STARTED; i++) {
                Thread.sleep(100);
            }
            print("panel", mp.getCurrentScreen().getName());
            print("state", String.valueOf(mp.getPlayerState()));
            printState(mp);
        }
        System.exit(0);
    }

    static void printState(MusicPlayer mp) {
        // fields[1] holds the file name, which names the track the same way in both runs.
        print("track", mp.getPlaylist().getCurrent().fields[1]);
        print("index", String.valueOf(mp.getPlaylist().getIndex()));
        print("volume", String.valueOf(Settings.volume));
        print("mode", String.valueOf(Settings.playMode));
        print("alarm", String.valueOf(Settings.alarmEnabled));
        print("pos", String.valueOf(Settings.positionMillis));
    }

    static void print(String key, String value) {
        System.out.println("STATE " + key + "=" + value);
    }
}
