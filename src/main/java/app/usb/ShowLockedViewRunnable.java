package app.usb;

import caltavia.com.pkmap.ui.MainActivity;

/**
 * The pedal unit's screen: eco/sport steps, the pedal scale, learning, original and disconnect.
 */
public final class ShowLockedViewRunnable implements Runnable {
    public final MainActivity activity;

    public ShowLockedViewRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        RefreshViewsRunnable.showControls(activity, activity.ecoButton, activity.sportButton,
                activity.pedalImage, activity.learnButton, activity.originalButton, activity.disconnectButton);
    }
}
