package app.usb;

import caltavia.com.pkmap.ui.MainActivity;

/**
 * Shows the active pedal channel's map on the pedal scale and its original flag.
 */
public final class ShowMapRunnable implements Runnable {
    public final MainActivity activity;

    public ShowMapRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        int channel = MainActivity.activeIndex;
        activity.setOriginaleState(CommunicationTask.originalFlags[channel]);
        // Level 0 is the original map; maps 1 to 7 are levels 2 to 8.
        activity.setPedalImageLevel(CommunicationTask.originalFlags[channel] == 1 ? 0 : MainActivity.slotCurrent[channel] + 1);
    }
}
