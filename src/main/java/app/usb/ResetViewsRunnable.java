package app.usb;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import caltavia.com.pkmap.R;
import caltavia.com.pkmap.ui.MainActivity;

/**
 * Shows and enables the connect button and model image of each configured unit and binds its
 * connect listener. Units without a serial have null fields and are skipped.
 */
public final class ResetViewsRunnable implements Runnable {
    public final MainActivity activity;

    public ResetViewsRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        showButton(activity.connectMotorButton, activity.motorModelImage, R.drawable.connetti_motore,
                activity.connectMotorClickListener);
        showButton(activity.connectPedalButton, activity.pedalModelImage, R.drawable.connetti_pedale,
                activity.connectPedalClickListener);
        showButton(activity.connectScaricoButton, activity.scaricoModelImage, R.drawable.connetti_scarico,
                activity.connectScaricoClickListener);
    }

    public final void showButton(Button button, ImageView modelImage, int background,
                                 View.OnClickListener listener) {
        if (button == null) {
            return;
        }
        button.setBackground(activity.getDrawable(background));
        button.setVisibility(View.VISIBLE);
        button.setEnabled(true);
        button.setOnClickListener(listener);
        modelImage.setVisibility(View.VISIBLE);
    }
}
