/*
 * Stand-in for FMOD's Java audio device, which feeds FMOD's mixer to the Android audio output.
 * No device is opened here: start and stop are reported to the log (tag "fmod").
 */
package org.fmod;

import android.util.Log;

public class FMODAudioDevice {
    public void start() {
        Log.i("fmod", "start");
    }

    public void stop() {
        Log.i("fmod", "stop");
    }
}
