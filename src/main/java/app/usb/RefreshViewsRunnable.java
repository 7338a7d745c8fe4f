package app.usb;

import android.view.View;

import caltavia.com.pkmap.ui.MainActivity;

/**
 * The rail/turbo unit's screen: the C1 map steps and their scale, the original/modified button,
 * disconnect, and the log buttons on units that record.
 */
public final class RefreshViewsRunnable implements Runnable {
    public final MainActivity activity;

    public RefreshViewsRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        showControls(activity, activity.c1PlusButton, activity.c1MinusButton, activity.c1ImageView,
                activity.originalButton, activity.disconnectButton);
    }

    /**
     * Shows and enables the given controls; the log buttons follow bit 0x40 of the status.
     */
    public static void showControls(MainActivity activity, View... controls) {
        for (View control : controls) {
            control.setVisibility(View.VISIBLE);
            control.setEnabled(true);
        }
        activity.setLogControls((MainActivity.statusBytes[0] & 0x40) != 0);
    }
}
