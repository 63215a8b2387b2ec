// Stand-in for JSR-234 (AMMS) javax.microedition.amms.control.EffectControl: the members the player calls.
package javax.microedition.amms.control;

import javax.microedition.media.Control;

/** An audio effect with named presets that can be switched on and enforced. */
public interface EffectControl extends Control {
    void setEnabled(boolean enable);

    String[] getPresetNames();

    void setEnforced(boolean enforced);

    void setPreset(String preset);
}
