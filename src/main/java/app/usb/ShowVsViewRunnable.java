package app.usb;

import caltavia.com.pkmap.ui.MainActivity;

/**
 * The valve (VS) unit's screen: the three valve buttons, the valve state, booster and disconnect.
 */
public final class ShowVsViewRunnable implements Runnable {
    public final MainActivity activity;

    public ShowVsViewRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        RefreshViewsRunnable.showControls(activity, activity.closedValveButton, activity.halfValveButton,
                activity.openValveButton, activity.closedValveImage, activity.boosterButton,
                activity.disconnectButton);
    }
}
