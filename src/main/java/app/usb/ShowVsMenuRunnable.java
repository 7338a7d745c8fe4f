package app.usb;

import caltavia.com.pkmap.ui.MainActivity;

/**
 * Draws the valve buttons and the valve state as the unit last reported them.
 */
public final class ShowVsMenuRunnable implements Runnable {
    public final MainActivity activity;

    public ShowVsMenuRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.updateValveImages();
    }
}
