package app.usb;

import java.util.Arrays;

import caltavia.com.pkmap.ui.MainActivity;

/**
 * Forgets the status of the unit that was connected: status bytes, slot roles and model.
 */
public final class ClearStatusRunnable implements Runnable {
    @Override
    public final void run() {
        Arrays.fill(MainActivity.statusBytes, (byte) 0);
        Arrays.fill(MainActivity.slotModes, 0);
        MainActivity.pendingSerial = "";
    }
}
