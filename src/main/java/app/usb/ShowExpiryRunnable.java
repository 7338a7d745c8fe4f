package app.usb;

import android.widget.Toast;

import caltavia.com.pkmap.ui.MainActivity;

/**
 * Shows the days left of the demo period, from MainActivity.sessionCounter.
 */
public final class ShowExpiryRunnable implements Runnable {
    @Override
    public final void run() {
        Toast.makeText(MainActivity.getInstance().getApplicationContext(),
                "Demo: giorni rimanenti " + MainActivity.sessionCounter, Toast.LENGTH_LONG).show();
    }
}
