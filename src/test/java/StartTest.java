import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The MIDlet starts in the headless emulator and shows the Main panel. */
public class StartTest {
    @Test
    public void showsMainPanel() throws Exception {
        EmulatorHarness.start();
        assertEquals("Main", MusicPlayer.getInstance().getCurrentScreen().getName());
    }
}
