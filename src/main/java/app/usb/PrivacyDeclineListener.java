package app.usb;

import android.app.Dialog;
import android.view.View;

import caltavia.com.pkmap.ui.MainActivity;

/**
 * Closes the dialog and the screen, as the alert's cancel does.
 */
public final class PrivacyDeclineListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Dialog dialog;

    public PrivacyDeclineListener(MainActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
        activity.finish();
    }
}
