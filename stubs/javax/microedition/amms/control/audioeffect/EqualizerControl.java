// Stand-in for JSR-234 (AMMS) javax.microedition.amms.control.audioeffect.EqualizerControl: the members the player calls.
package javax.microedition.amms.control.audioeffect;

import javax.microedition.amms.control.EffectControl;

/** A band equalizer; levels are in millibels. */
public interface EqualizerControl extends EffectControl {
    int getNumberOfBands();

    void setBandLevel(int level, int band);

    int getBandLevel(int band);

    int getMinBandLevel();

    int getMaxBandLevel();
}
