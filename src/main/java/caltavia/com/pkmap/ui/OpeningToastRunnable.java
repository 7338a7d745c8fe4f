/*
 * Runnable that shows a fixed long toast through MainActivity.getInstance(), which requires
 * onCreate to have run; showOpeningToast posts it.
 */
package caltavia.com.pkmap.ui;

import android.widget.Toast;

public final class OpeningToastRunnable implements Runnable {
    @Override
    public final void run() {
        Toast.makeText(MainActivity.getInstance().getApplicationContext(),
                "Apertura Comunicazione", Toast.LENGTH_LONG).show();
    }
}
