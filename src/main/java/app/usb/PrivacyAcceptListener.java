package app.usb;

import android.app.Dialog;
import android.view.View;

import caltavia.com.pkmap.app.StartActivity;
import caltavia.com.pkmap.ui.MainActivity;

/**
 * Stores the privacy consent, closes the dialog and goes on as onResume does once it is given.
 */
public final class PrivacyAcceptListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Dialog dialog;

    public PrivacyAcceptListener(MainActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        StartActivity.getInstance().setValue("yes", "settings_privacy");
        dialog.dismiss();
        activity.onResume();
    }
}
