// Stand-in for JSR-234 (AMMS) javax.microedition.amms.GlobalManager: the phone's global equalizer.
// It keeps a few named presets and the band levels; it changes no sound.
package javax.microedition.amms;

import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.media.Control;

/** The global audio controls of the phone: here only the equalizer. */
public class GlobalManager {
    private static final Equalizer EQUALIZER = new Equalizer();

    /** Returns the equalizer for "...EqualizerControl", null for any other control. */
    public static Control getControl(String controlType) {
        return controlType != null && controlType.endsWith("EqualizerControl") ? EQUALIZER : null;
    }

    /** Five bands, levels from -1200 to 1200 millibels, with named presets. */
    static final class Equalizer implements EqualizerControl {
        private static final String[] NAMES = {"Flat", "Rock", "Pop", "Jazz", "Classical", "Bass"};
        private static final int[][] PRESETS = {
            {0, 0, 0, 0, 0}, {400, 200, -200, 200, 400}, {-100, 200, 400, 200, -100},
            {300, 100, -100, 100, 300}, {400, 300, 0, 200, 300}, {600, 300, 0, 0, 0}};
        private final int[] levels = new int[5];
        boolean enabled;
        boolean enforced;

        public void setEnabled(boolean enable) {
            enabled = enable;
        }

        public String[] getPresetNames() {
            return NAMES.clone();
        }

        public void setEnforced(boolean enforced) {
            this.enforced = enforced;
        }

        public void setPreset(String preset) {
            for (int i = 0; i < NAMES.length; i++) {
                if (NAMES[i].equals(preset)) {
                    System.arraycopy(PRESETS[i], 0, levels, 0, levels.length);
                    return;
                }
            }
            throw new IllegalArgumentException(preset);
        }

        public int getNumberOfBands() {
            return levels.length;
        }

        public void setBandLevel(int level, int band) {
            levels[band] = level;
        }

        public int getBandLevel(int band) {
            return levels[band];
        }

        public int getMinBandLevel() {
            return -1200;
        }

        public int getMaxBandLevel() {
            return 1200;
        }
    }
}
