package app.usb;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import caltavia.com.pkmap.R;
import caltavia.com.pkmap.ui.MainActivity;

/**
 * Sets the main screen's background. On the connected screen (idle false) the model images and
 * the other units' connect buttons give way to the unit's controls; ResetViewsRunnable shows them
 * again.
 */
public final class SetBackgroundRunnable implements Runnable {
    public final MainActivity activity;
    public final Drawable background;
    public final boolean idle;

    public SetBackgroundRunnable(MainActivity activity, Drawable background, boolean idle) {
        this.activity = activity;
        this.background = background;
        this.idle = idle;
    }

    @Override
    public final void run() {
        activity.findViewById(R.id.drawer_layout).setBackground(background);
        if (idle) {
            return;
        }
        Button[] buttons = {activity.connectMotorButton, activity.connectPedalButton,
                activity.connectScaricoButton};
        ImageView[] images = {activity.motorModelImage, activity.pedalModelImage,
                activity.scaricoModelImage};
        for (int i = 0; i < buttons.length; i++) {
            // The connected unit's button stays, green, beside its controls.
            if (buttons[i] != null && i + 1 != MainActivity.connectTarget) {
                buttons[i].setVisibility(View.GONE);
            }
            if (images[i] != null) {
                images[i].setVisibility(View.GONE);
            }
        }
    }
}
