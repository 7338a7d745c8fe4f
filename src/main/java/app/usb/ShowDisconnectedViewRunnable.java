package app.usb;

import caltavia.com.pkmap.ui.MainActivity;

/**
 * Back to the not connected screen: the drawer's scarico mappe item is hidden again.
 */
public final class ShowDisconnectedViewRunnable implements Runnable {
    public final MainActivity activity;

    public ShowDisconnectedViewRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.scaricoMenuItem.setVisible(false);
        activity.scaricoMenuItem.setEnabled(false);
    }
}
