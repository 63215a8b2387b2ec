// Stand-in for the phone's com.nokia.mid.ui.DeviceControl (Nokia UI API): the display backlight.
// The host has no backlight; the level is only kept.
package com.nokia.mid.ui;

/** The phone's light control: keeps the last level set for each light. */
public class DeviceControl {
    /** Last level (0..100) set for light 0, the display backlight. */
    public static int level = 100;

    public static void setLights(int num, int lightLevel) {
        if (num == 0) {
            level = lightLevel;
        }
    }
}
