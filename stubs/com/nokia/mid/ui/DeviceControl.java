// Stand-in for the Nokia UI API's DeviceControl (not served by any registry): the emulated
// phone has no backlight to switch.
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int light, int level) {
    }
}
