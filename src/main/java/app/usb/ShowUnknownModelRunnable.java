/*
 * Shows a short toast saying the control unit's model is unknown, using MainActivity's application
 * context.
 */
package app.usb;

import android.widget.Toast;

import caltavia.com.pkmap.ui.MainActivity;

public final class ShowUnknownModelRunnable implements Runnable {
    @Override
    public final void run() {
        Toast.makeText(MainActivity.getInstance().getApplicationContext(), "Modello centralina sconosciuto", Toast.LENGTH_SHORT).show();
    }
}
